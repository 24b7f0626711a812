/*
 * A central store for UI text and images. Label ids index labelChars, messages are public statics
 * built once at class load (partly from SettlementState fields), and images are loaded lazily from
 * the resource root and cached. Label ids come from idCounter, which static blocks and field
 * initializers advance in textual order. The two skip blocks move it past unnamed entries so each
 * constant lands on its matching slot. Image and icon ids carry offsets of 100 and 1000, which the
 * getters subtract before indexing their name arrays.
 */
package telrinia;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Resources {
	//----------------------------------------------------------------------------------
	private static int idCounter = 0;
	static {
		// skip the ids that are not declared here
		idCounter += 23;
	}
	/**
	 * This reads 23 only because the block above runs first, so moving a declaration shifts every
	 * id after it.
	 */
	public static final int LABEL_OK = idCounter++;
	
	public static final int LABEL_CANCEL = idCounter++;
	/**
	 * Back is 25 and Help 26, and idCounter is left at 27 for the next skip.
	 */
	public static final int LABEL_BACK = idCounter++;
	public static final int LABEL_HELP = idCounter++;
	//======================================================================
	static {
		// skip the ids that are not declared here
		idCounter += 22;
	}
	/**
	 * idCounter is 27 here, plus the 22 skipped, so this is 49 and the three below are 50, 51 and
	 * 52: the popup choices "YES", "NO", "CANCEL" and "OK".
	 */
	public static final int CHOICE_YES = idCounter++;
	public static final int CHOICE_NO = idCounter++;
	public static final int CHOICE_CANCEL = idCounter++;
	public static final int CHOICE_OK = idCounter++;
	//======================================================================
	// messages come next
	public static String freeLicenceMessage = "To get a free licence\nplease visit\n" + 
		SettlementState.combinedName + "/free\n\nand enter this code there:\n" + "" ;
	/**
	 * Like freeLicenceMessage, these are non-final public statics that any code can replace. Parts
	 * taken from SettlementState hold the values those fields had when this class was initialized.
	 */
	public static String donationRequestMessage = "Hey hi, we are delighted to see that you are using TelriNia regularly.\n" +
		"would you donate some money, no matter how small it is?\n\n" ;
	public static String developmentEffortMessage = "It took 200+ human days for design, coding and testing TelriNia.\n" +
		"There are 12 thousand lines of code, and 61 files -all from scratch\n" +
		"Yet we gave it to you for FREE. Now isn't it your turn! ?\n\n" ;
	public static String donationDetailsMessage = "Pls donate to make TelriNia even better\n" +
		"Our Account details:\n\nBank: ICICI\nName: " + SettlementState.fourthLookupKey + 
		"\nA/C: " + SettlementState.secondLookupKey + "\nIFSC code: " + SettlementState.thirdLookupKey + 
		"\n\nAre you a programmer? Visit " + SettlementState.combinedName + " for more info on code& review contribution\n";

		
	public static String aboutMessage = "TelriNia(TM) v1.2\nbeta\n" +
		"© ®\nAll Rights Reserved.\n" +
		"\nUsing this tool you can easily manage and settle common expenses among a group of people.\n" +
		"And, yes you can sync the data to other mobiles via bluetooth\n" +
		"\nThere is a bluetooth chat too!!\n\n" +
		SettlementState.combinedName + "\n\n" +
		"© ® " + SettlementState.partThree + "\nMarch 2009\n";
	
	/**
	 * AppUi.checkLicense shows the register text with yes/no labels and the continue text as a
	 * plain message.
	 */
	public static String trialRegisterMessage = "This is a trial version. Please register TelriNia(TM)\n" +
		"It is FREE!\n\nWould you like to register now?";
	public static String trialContinueMessage = "This is a trial version. Please register TelriNia(TM)\n" +
		"You can continue evaluating\nTelriNia(TM) with limited features\n\n";
	public static String addEntryRegisterMessage = "In order to add more entries please register\nTelriNia(TM)\n" +
		"It is FREE!\n\nWould you like to register now?";
	public static String addEntryMainDeviceMessage = "In order to add more entries please register\nTelriNia(TM)\n" +
		"It is FREE!\n\nYou can register using the main mobile in your group.";
	public static String incompatibleHandsetMessage = "Sorry, Your handset is not compatible with TelriNia(TM).\n\nVisit\n" +
		SettlementState.combinedName + "\nfor details\n";
	public static String noBluetoothSyncMessage = "Sorry, TelriNia cannot do this on your mobile device.\nYour mobile is not compatible to bluetooth export/import and sync";
	public static String bluetoothOffMessage = "Bluetooth is found to be OFF. \nPlease turn it ON from the settings of your mobile and try again\n\n" +
		"TelriNia will close now";
	/**
	 * AppUi.start shows this on a first run. The step texts below number the wizard 1 to 3, and
	 * step 3 has a full and a partial variant.
	 */
	public static String welcomeMessage = "\nCongratz for choosing TelriNia !!! \n\n" +
		"Welcome\n\n\nA wizard will guide you to configure TelriNia\n";

	public static String wizardStep1Text = "Step 1 of 3\n\n" +
		"Please ensure from the settings of your mobile that bluetooth is turned ON\n" +
		"IMP: bluetooth should be ON in order to configure TelriNia properly\n\n" +
		"Click on next when ready";
	public static String wizardStep2Text = "Step 2 of 3\nCompatibility test\n\nPlease say YES to all the permission questions that might come.\n\nClick on next to start the test";
	public static String wizardStep3Text = "Step 3 of 3\n\nGreat !!!\n" + 
		"Your mobile is fully compatible. Next screen has two options.\n\n" +
		"1. Make your mobile the 'Main' mobile by choosing 'create profile'. \nThere can be only 1 main mobile in a group\n\n" +
		"OR\n\n2. If a 'Main' mobile is already configured with TelriNia, Import profile from that mobile\n\n";
	
	public static String wizardStep3PartialText = "Step 3 of 3\n\n" + 
		"Your mobile is partially compatible.\n\n" +
		"Bluetooth export/import and Sync are not possible.\n" +
		"You can use all other features including chat";
	
	public static String entryLimitMessage = "Entry successfully added.\n\n" +
			" But Number of entries exceeded GUI-stable limit.\n" +"We advice to close or close&carryFwd the account book, for better performance on your device.\n\n";
	//----------------------------------------------------------------------------------
	
	
	private static char[][] labelChars = {
		
/*0*/"TelriNia".toCharArray(), "BLUETOOTH".toCharArray(), "PHONEGAME".toCharArray(),
"SETTINGS".toCharArray(), "RULES".toCharArray(), "DEVICES".toCharArray(),
/*6*/"...".toCharArray(), "via bluetooth".toCharArray(), "on phone".toCharArray(), "Settings".toCharArray(),
"About".toCharArray(), "Quit".toCharArray(), "Setup server".toCharArray(), "Connect as client".toCharArray(),
"Scores".toCharArray(), "resume".toCharArray(), "New".toCharArray(), "Rules".toCharArray(),
/*18*/"Max5".toCharArray(), "Even out".toCharArray(), "Preferred color".toCharArray(),
"Audio".toCharArray(), "Vibration".toCharArray(),"Ok".toCharArray(),"Cancel".toCharArray(),
"Back".toCharArray(), "Help".toCharArray(), "Undo".toCharArray(), "Quit".toCharArray(), "Refresh".toCharArray(),

/*30*/"xx".toCharArray(), "xx".toCharArray(), "xx".toCharArray(), "xx".toCharArray(), "xx".toCharArray(), "xx".toCharArray(),
"Unknown".toCharArray(), " ".toCharArray(), "xxx".toCharArray(), "xx".toCharArray(), "DONE?".toCharArray(), "xxx".toCharArray(),
"xxx xxx".toCharArray(), "xxx xxx!".toCharArray(), "xxx xxx!".toCharArray(), "xxx".toCharArray(), "xxx".toCharArray(), "xxx".toCharArray(),
/*48*/"xxx".toCharArray(), "YES".toCharArray(), "NO".toCharArray(), "CANCEL".toCharArray(),

/*52*/"OK".toCharArray(), "OK".toCharArray(), "OK".toCharArray(), "OK".toCharArray(), "OK".toCharArray(), "OK".toCharArray(), "OK".toCharArray(), "OK".toCharArray(),
"OK".toCharArray(), "xx".toCharArray(), "xx".toCharArray(), "OK".toCharArray(), "OK".toCharArray(), "OK".toCharArray(), "OK".toCharArray(),
"OK".toCharArray(), "xx".toCharArray(), "xx".toCharArray(), "OK".toCharArray(),

/*71*/"...".toCharArray(), "Message".toCharArray(), "xx".toCharArray(), "...".toCharArray(), "...".toCharArray(),
"...".toCharArray(), "...".toCharArray(), "....".toCharArray(),

/*79*/"xx".toCharArray()
};
	/**
	 * Returns the table's own array rather than a copy, so writing into it changes that label for
	 * every caller. Valid ids run from 0 to 79.
	 */
	public static char[] getLabelChars(int id) {
		return labelChars[id];
	}
	
	/**
	 * Builds a new String on each call; AppUi uses it for the Ok and Cancel command labels.
	 */
	public static String getLabel(int id) {
		return new String(labelChars[id]);
	}

	/**
	 * Keyed by the id after the offset is removed. Only successful loads are stored, so a failed
	 * image returns null and is tried again on the next call. Both getters are synchronized, so
	 * the check and the insert happen as one step.
	 */
	private static Hashtable imageCache = new Hashtable();

	// image ids start at 100
	public static
	synchronized
	Image getImage(int id) {
		// For example, getImage(105) uses index 5, "audio_on.png". Ids below 100 or above 112 fail
		// inside the try and return null.
		id = id - 100;
		Integer key = new Integer(id);
		Image image = (Image)imageCache.get(key);
		
		if (image == null) {
			try {
				image = Image.createImage("/" + imageFileNames[id]);
				imageCache.put(key, image);
			} catch (Throwable error) {
				error.printStackTrace();
			}
		}
		return image;
	}
	
	private static Hashtable iconCache = new Hashtable();
	
	// icon ids start at 1000
	public static
	synchronized
	Image getIcon(int id) {
		// Same scheme with offset 1000 and ".png" appended: getIcon(1007) loads "/i_date.png". Ids
		// outside 1000 to 1031 print a stack trace and return null.
		id = id - 1000;
		Image image = null;
		Integer key = new Integer(id);
		try {
			if (((image = (Image)(iconCache).get(key)) == null)) {
				image = Image.createImage("/" + (iconNames[id]) + ".png");
				(iconCache).put(key, image);
			}
		} catch (Throwable error) {
		error.printStackTrace();		
		}
		return image;
	}
	
	//-------------------------------------------------------------------------------

	private static String [] imageFileNames = {
		"background.png",
		"enabled.png",
		"enabled.png",
		"white.png",
		"black.png",
		"audio_on.png",
		"audio_off.png",
		"vibra_on.png",
		"vibra_off.png",
		"enabled.png",
		"blank.png",
		"bt1.png",
		"bt2.png",
	};
	
	
	/**
	 * Base names without extension; a name's position plus 1000 is its icon id.
	 */
	private static String [] iconNames = {
		"i_addEntry","i_accountBook","i_calculate",
		"i_bt", "i_register", "i_about", "i_exit",
		"i_date", "i_sp", "i_sh", "i_descrip", "i_amount","i_done",
		"i_view","i_delete","i_close", "i_closeFwd", "i_viewClosed",
		"i_sync","i_chat","i_export","i_request","i_enterKey","i_help",
		"i_import","i_create","i_mainPageIcon","i_wiz",
		"i_about1","i_sysInfo","i_feedback","i_help1"
	};

}
