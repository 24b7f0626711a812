package telrinia;

import java.util.Date;
import java.util.Vector;

public final class TextUtils {

	/**
	 * To hide constructor
	 */
	private TextUtils() {}

            /**
             * Encrypts given data
             */
	public static String encrypt(String strOriginal, String key)
	{
			return TextUtils.transform(strOriginal, key, 1);
	}

            /**
             * Decrypts given data
             */
	public static String decrypt(String strEncrypt, String key)
	{
			return TextUtils.transform(strEncrypt, key, 2);
	}

	private static boolean initialized = false;

	// Digraph substitution on a 16x4 table built from the unique key chars followed by the
	// remaining pool chars. Mode 1 encrypts, mode 2 decrypts; the same key is needed for both.
	private static String transform(String strOriginal, String key, int mode)
	{
		StringBuffer strEncBuffer = new StringBuffer();
		String strUnique = "";
		int i,j,m,p;
		char[][] dict=new char[16][4];
		StringBuffer strDict = new StringBuffer();
		String strPool = "j3bqa4z56PL7MOKNIJBQAed,cvfgh;yturplmZ8WSXEDCVF9GHYTURwsx0o1kn2i";
		int rows= 16;
		int columns=4;
             
		try
		{
		for(i=0;i<key.length()-1;i++)
		{
			int yes=0;
			for(j=i+1;j<key.length();j++)
			{
				if(key.charAt(i)==key.charAt(j)) yes=1;
			}
			if(yes==0)
				strUnique+=key.charAt(i);
		}
		strUnique+=key.charAt(key.length()-1);
		
		new StringBuffer().append("uniq=").append(strUnique).toString();

		p=0;m=0;
		for(j=0;j<=strUnique.length()-1;j++)
		{
			dict[p][m++]=strUnique.charAt(j);
			strDict.append(strUnique.charAt(j));

			if(m>=columns){
				m=0;p++;
			}
		}
		
		for(j=0;j<=strPool.length()-1;j++)
		{
			if(key.indexOf(strPool.charAt(j))<0)
			{
				dict[p][m++]=strPool.charAt(j);
				strDict.append(strPool.charAt(j));
			}

			if(m>=columns){
				m=0;p++;
			}
		}

		strUnique = strDict.toString();
		if(mode==1){
		strEncBuffer = new StringBuffer();

		for(j=0;j<=strOriginal.length()-2;j+=2)
		{
			char c=strOriginal.charAt(j),d=strOriginal.charAt(j+1);
			int a=strUnique.indexOf(c)/columns;
			int b=strUnique.indexOf(c)%columns;			
			int a1=strUnique.indexOf(d)/columns;
			int b1=strUnique.indexOf(d)%columns;			
		
			if(b==b1)
			{	
				strEncBuffer.append(dict[(a+1)%rows][b]);
				strEncBuffer.append(dict[(a1+1)%rows][b1]);
			}
			else if(a==a1)
			{	
				strEncBuffer.append(dict[a][(b+1)%columns]);
				strEncBuffer.append(dict[a1][(b1+1)%columns]);
			}
			else
			{	
				strEncBuffer.append(dict[a][b1]);
				strEncBuffer.append(dict[a1][b]);
			}
		}


		if(strOriginal.length()%2!=0)
			strEncBuffer.append(strOriginal.charAt(strOriginal.length()-1));

		} else if(mode==2){
		strEncBuffer = new StringBuffer();

		for(j=0;j<=strOriginal.length()-2;j+=2)
		{
			char c=strOriginal.charAt(j),d=strOriginal.charAt(j+1);

			int a=strUnique.indexOf(c)/columns;
			int b=strUnique.indexOf(c)%columns;			
			int a1=strUnique.indexOf(d)/columns;
			int b1=strUnique.indexOf(d)%columns;			
		
			if(b==b1)
			{	
				strEncBuffer.append(dict[(a+rows-1)%rows][b]);
				strEncBuffer.append(dict[(a1+rows-1)%rows][b1]);
			}
			else if(a==a1)
			{	
				strEncBuffer.append(dict[a][(b+columns-1)%columns]);
				strEncBuffer.append(dict[a1][(b1+columns-1)%columns]);
			}
			else
			{	
				strEncBuffer.append(dict[a][b1]);
				strEncBuffer.append(dict[a1][b]);
			}
		}

		if(strOriginal.length()%2!=0)
			strEncBuffer.append(strOriginal.charAt(strOriginal.length()-1));
		}

		} catch(Throwable ex)
		{
			ex.printStackTrace();
		}

		return strEncBuffer.toString();
	}

	/**
	 * Simple function which splits on the delimiter(s).
	 * delimiter have to be 1 char. if nubmer of chars in 
	 * a delimiter are more than 1 then this function 
	 * won't work properly.
	 * @param String input str 
	 * @param char one char delimiter 
	 * @return an array of Strings 
	 */
	public static String[] split(String input,final char delim){

		if(input == null || input.equals(""))
			return null;

		final int n=input.length();
		int cnt = TextUtils.countChar(input, delim);
                
		// if no delimiters are there then returns null
		if(cnt==0)
		{
			return null;
		}

		int i=0,old=0;
		String ret[]=new String[cnt];

		int k=-1;

		// if given input is no chars then returns null
		// there should be atleast 2 chars
		if(n<2)
			return null;

		if(cnt <= 0)
		{
			return null;
		}


		for (i = 0; i < n; i++)
		{
			if(input.charAt(i) == delim ) 
			{
				k++;
				ret[k] = input.substring(old, i);
				//i gives current position else previous
				old = i + 1;
			} 
		}
		return ret;
	}

	/**
	 * temp function; always splits on '|'
	 * @param input
	 * @return
	 */
	public static Vector splitVector(String input,final char delim) {

		if (input == null || input.equals(""))
			return new Vector();

		final int n = input.length();
		int cnt = TextUtils.countChar(input, '|');

		// if no delimiters are there then returns null
		if (cnt == 0) {
			return null;
		}

		int i = 0, old = 0;
		Vector ret = new Vector(cnt);

		// if given input is no chars then returns an empty vector
		// there should be atleast 2 chars
		if (n < 2)
			return ret;

		if (cnt <= 0) {
			return ret;
		}

		for (i = 0; i < n; i++) {
			if (input.charAt(i) == '|') {
				ret.addElement(input.substring(old, i));
				// i gives current position else previous
				old = i + 1;
			}
		}

		return ret;
	}

	public static String getKey(final String param) {
		final int len = param.length();
		final int pos = param.indexOf('=');

		if (len < 3) {
			return "";
		}

		if (pos == -1) {
			return "";
		}

		return param.substring(0, pos);
	}

	public static String getValue(final String param) {
		final int len = param.length();
		final int pos = param.indexOf('=');

		if (len < 3) {
			return "";
		}

		if (pos == -1) {
			return "";
		}

		return param.substring(pos + 1, len);
	}

	/**
	 * In some cases the symbols might cause problem so stripping all those
	 * characters at one place is useful.
	 * 
	 * @param inpStr
	 */
	public static String stripSymbols(final String inpStr) {
		final StringBuffer output = new StringBuffer(50);
		int i = 0;
		char ch;

		for (; i < inpStr.length(); i++) {
			ch = inpStr.charAt(i);

			if(ch != '~' && ch != '`' && ch != '!' && ch != '@'
					&& ch != '#' && ch != '$' && ch != '%' 
					&& ch != '^' && ch != '&' && ch != ' ' 
					&& ch != '*' && ch != '(' && ch != ')' 
					&& ch != '-' && ch != '_' && ch != '+' 
					&& ch != '=' && ch != '{' && ch != '}' 
					&& ch != '[' && ch != ']' && ch != '|' 
					&& ch != '\\' && ch != ';' && ch != ':' 
					&& ch != '"' && ch != '\''  && ch != '<' 
					&& ch != '>' && ch != ',' && ch != '.' 
					&& ch != '/' && ch != '?' && ch != '\n' 
					&& ch != '\t')
				output.append(ch);
		}

		return output.toString();
	}

	/**
	 * Given a delimitter count is done & returned
	 * @param str
	 * @param c
	 * @return
	 */
	public static int countChar(final String str, final char c){

		final int len=str.length();
		int numberOfChars = 0;

		int i = 0;
		for(i=0;i<len;i++){
			if(str.charAt(i) == c ) 
			{
				numberOfChars++;
			}
		}

		return numberOfChars;
	}


	public static void sleep(final long milliSecs)
	{
		try
		{
			Thread.sleep(milliSecs);
		}catch(Throwable tsleep)
		{
			if (tsleep instanceof InterruptedException) Thread.currentThread().interrupt();
		}

		return;
	}




	/**
	 * 
	 * @param input
	 * @param delim
	 * @return
	 */
	public static String join(final String[] input, char delim)
	{
		final StringBuffer strRet = new StringBuffer(100);
		for(int i = 0; i < input.length; i++)
		{
			strRet.append(new StringBuffer().append(input[i]).append(delim).toString());
		}

		return strRet.toString();
	}

	/**
	 * Ease-of-use alias for split
	 * @param line
	 * @param delim
	 * @return
	 */
	public static String[] splitOn(final String line, final char delim)
	{
			return TextUtils.split(line, delim);
	}

	/**
	 * Removes an entry from a list in which each entry is followed by paramDelim.
	 * @param commaSepStr
	 * @param paramDelim
	 * @param strEntry
	 */
	public static String removeEntry(final String commaSepStr, final char paramDelim, final String strEntry)
	{
		final String[] entries = TextUtils.split(commaSepStr, paramDelim);
		final StringBuffer strNewList = new StringBuffer(100);
		if (entries == null) return commaSepStr;

		for(int i = 0; i < entries.length; i++)
		{
			if(!(strEntry.equals(entries[i]))){
				strNewList.append(new StringBuffer().append(entries[i]).append(paramDelim).toString());
			}
		}

		return strNewList.toString();
	}

	/**
	 * Decodes filestub with the given key.
	 * @param filestub
	 * @return
	 */

	public static String decodeWithKey(String filestub, String key)
	{
		String matrix = "";
		
		String enc = "gh;yturplmZ8WSXEDCVF9GHYTURwsx0o1kn2ij3bqa4z56PL7MOKNIJBQAed,cvf"; 

		matrix = "NIJBQAed,cvf9GHYTURwsx0o1kn2ij3rplmZ8WSXbqa4z56gh;ytuEDCVFKPL7MO";
		
		String disp = "";
			
		StringBuffer strBufDisp = new StringBuffer(100);
		char dec, fin_enc;
		char last_wrno;
		if(filestub.length()<6)
			return "null";

		last_wrno = filestub.charAt(5);
		for (int index = 0; index < key.length(); index ++)
		{
			dec = (char)(matrix.charAt(((enc.indexOf(filestub.charAt(index)) + (enc.indexOf(key.charAt(index)))))%matrix.length()));

			if (dec == ';')
				fin_enc = 's';
			else if (dec == ',')
				fin_enc = 'c';
			else if (dec == 's' || dec == 'u' || dec == 'n' || dec == 'i' || dec == 'l' || dec == '.' || dec == 'p')
				fin_enc = last_wrno;
			else
				fin_enc = dec;

			disp = disp + fin_enc;
		}

		disp = disp.toUpperCase();		
		return disp;
	}

	public static int currentWeekNumber()
	{
		int weeknumber = 0;

		Date tempDate = new Date();
		
		long diff = (tempDate.getTime() - 388800000);

		int diffHrs = (int) (diff/ (1000*60*60));

		int diffDays = diffHrs/24;

		int diffWeeks = ( int) diffDays/7;

		weeknumber=diffWeeks - 2085;

		return weeknumber;
	}
	
	
    public static String getSegment(int index) {
        String segment = "";
        String s=   "BKO;uua3UIPCwrK62Nxups9UW650HhekMQbqsSYZnD;6HVkaOautPUBBPw50r2" +
                    "ui,OanjPf;TWv,O7wwDJNHWfgEGTcnn4M2Yxa70t36kCeDbes1rnEutBX" +
                    "uWLUcdgn2lbQAHNU17o9Otkz8;oZZGVCN7AkcKHA3yjshMqLiiGCnd3" +
                    "N7mWfjHrL5QHzxJ6VRpVj,FBE3WkLCc;DVTfn1bOkYRa7wrbLk9eD4Ai" +
                    "ktjE2rIXiZ6T,dmb23be,HMHoLxXOW1qZyoppVVCIKAo,OTdarjitN4q" +
                    "iiXCndlKPt8fjUp55B9qwB5DRZV3fFJE3r04WfgEGTcnn4M2Yxa70t36" +
                    "kCeDbes1rnEutBXuWLUcdgn2lbQAHNU17o9Otkz8;oZZGVCN7AkcKHA" +
                    "3yjshMqLiiGCnd3N7mWfjHrL5QHzxJ6VRpVj,FBE3WkLCc;DVTfn1bO" +
                    "kYRa7wrbLk9eD4AiktjE2rIXiZ6T,dmb23be,HMHoLxXOW1qZyoppVVC" +
                    "IKAo";
        String key = "robin";
        String decoded = transform(s, key, 2);
        int start = index * 5;
        int end = start + 5;
        segment = decoded.substring(start, end);
        return segment;
        
    }
}
