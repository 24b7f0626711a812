// Stand-in for the phone's SMS stack (JSR-120), written for this project.
// MicroEmulator's Connector.open("sms://...") loads org.microemu.cldc.sms.Connection
// and calls openConnection(name, mode, timeouts) on it (ConnectionImplementation).
// send() does not reach any phone: it writes one line per message,
//   address TAB text
// (backslash, tab, CR and LF in either field written as \\ \t \r \n)
// to the file named by the system property telrinia.sms.outbox (appended, UTF-8),
// or to standard output when that property is unset.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	/** system property naming the outbox file */
	public static final String OUTBOX_PROPERTY = "telrinia.sms.outbox";

	public javax.microedition.io.Connection openConnection( String name, int mode, boolean timeouts ) throws IOException {
		return this;
	}

	public Message newMessage( String type ){
		if( !TEXT_MESSAGE.equals( type ) ){
			throw new IllegalArgumentException( "unsupported message type: " + type );
		}
		return new Text();
	}

	public void send( Message msg ) throws IOException {
		String address = msg.getAddress();
		String number = "";
		if( address != null && address.startsWith( "sms://" ) ){
			int colon = address.indexOf( ':', 6 );
			number = colon < 0 ? address.substring( 6 ) : address.substring( 6, colon );
		}
		if( number.length() == 0 ){
			throw new IOException( "no phone number to send to: " + address );
		}
		String line = escape( address ) + "\t" + escape( ((TextMessage)msg).getPayloadText() );
		String outbox = System.getProperty( OUTBOX_PROPERTY );
		if( outbox == null ){
			System.out.println( line );
			return;
		}
		Writer out = new OutputStreamWriter( new FileOutputStream( outbox, true ), "UTF-8" );
		try{
			out.write( line + "\n" );
		}finally{
			out.close();
		}
	}

	public void close() throws IOException {
	}

	private static String escape( String s ){
		if( s == null ){
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < s.length(); i++ ){
			char c = s.charAt( i );
			switch( c ){
			case '\\': sb.append( "\\\\" ); break;
			case '\t': sb.append( "\\t" ); break;
			case '\r': sb.append( "\\r" ); break;
			case '\n': sb.append( "\\n" ); break;
			default: sb.append( c );
			}
		}
		return sb.toString();
	}

	/** the message made by newMessage(TEXT_MESSAGE) */
	private static class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress(){
			return address;
		}

		public void setAddress( String address ){
			this.address = address;
		}

		public String getPayloadText(){
			return text;
		}

		public void setPayloadText( String text ){
			this.text = text;
		}
	}
}
