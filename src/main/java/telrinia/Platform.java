/*
 * Holds the MIDlet and Display that AppUi.start passes to init; getMidlet and getDisplay return
 * null before that call. Device checks load known classes by name and cache what they find:
 * hasBluetooth keeps a three-way flag, and getImei keeps its first non-empty answer. getImei reads
 * a vendor property picked by detectPhoneType and, if that yields nothing, builds a 15-character
 * substitute from the stored names. vibrate and flashBacklight return at once and run their
 * pattern on a new thread.
 */
package telrinia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Platform {
	
	private static Display display;
	private static MIDlet midlet;
	
	/**
	 * 0 means not yet checked, 1 present and -1 absent, so the class probe runs only on the first
	 * call.
	 */
	private static int bluetoothState = 0;
	
	public static String compatibilityResult = "";
	/**
	 * Empty means not yet computed; any non-empty value is returned without probing again.
	 */
	private static String cachedImei = "";
	
	public static
	void init(
			MIDlet midlet,
			Display display) {

		Platform.midlet = midlet;
		Platform.display = display;

	}
	
	public static
	MIDlet getMidlet() {
		return Platform.midlet;
	}
	
	public static
	Display getDisplay() {
		return Platform.display;
	}
	
	public static
	boolean hasBluetooth() {
		if (bluetoothState == 0) {
			//check it once, the result is cached.
			try {
				Class.forName("javax.bluetooth.LocalDevice");
				bluetoothState = 1;
			} catch (Throwable t) {
				bluetoothState = -1;
			}
		}
		if (bluetoothState == 1) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static
	void vibrate(final int duration, final int iPauseTime, final int times) {
		
		(new Thread (  new VibrateTask(times, duration, iPauseTime  ), "Bzzzer" ) ).start();
	}
	
	
	public static void flashBacklight(final int times, final int duration, final int iPauseTime) {
		(new Thread ( new FlashTask(times, duration, iPauseTime), "FlashLight" )).start();
    }
	
	public static String getImei() {
		if (!cachedImei.equals("")) {
			return cachedImei;
		}

		String result = "";

		try {
			// Each phone type has its own property names, and some types try several in turn until
			// one is non-null. A lookup that throws leaves the result empty.
			switch (detectPhoneType()) {
			case 3: // Samsung
				result = System.getProperty("com.samsung.imei");
				break;
			case 2: // Sony Ericsson
				result = System.getProperty("com.sonyericsson.imei");
				break;
			case 4: // Siemens
				result = System.getProperty("com.siemens.IMEI");
				break;
			case 1: // Nokia
				result = System.getProperty("com.nokia.IMEI");
				if (result == null) {
					result = System.getProperty("phone.imei");
				}
				if (result == null) {
					result = System.getProperty("com.nokia.mid.imei");
				}
				break;
			case 5: // Motorola
				result = System.getProperty("com.motorola.IMEI");
				if (result == null) {
					result = System.getProperty("IMEI");
				}
				break;
			case 0: // generic
				result = System.getProperty("IMEI");
				break;
			default:
				break;
			}
		} catch (Throwable throwable) {
			result = "";
		}
		
		// Up to the first 10 characters of each name are interleaved, one from each per index. Key
		// "AB", names "CD" and current "E" give "ACEBD" if stripping leaves them unchanged. At 5
		// characters it is prefixed with the first 10 of the padding text, "thisistoen", to make
		// 15, and longer results are cut to 15.
		if (result == null || result.equals("")) {
			//so make a 15 character IMEI from the key name, the joined names and the current name
			String keyName = TextUtils.stripSymbols(
					SettlementState.getInstance().getKeyName());
			String joinedNames = TextUtils.stripSymbols(
					SettlementState.getInstance().
					joinNames(','));
			String currentName = TextUtils.stripSymbols(SettlementState.getInstance().getCurrentName());
			StringBuffer intermediateImei = new StringBuffer(20);
			for (int index = 0; index < 10; index++) {
				if (index < keyName.length()) {
					intermediateImei.append(keyName.charAt(index));
				}
				if (index < joinedNames.length()) {
					intermediateImei.append(joinedNames.charAt(index));
				}
				if (index < currentName.length()) {
					intermediateImei.append(currentName.charAt(index));
				}
			}
			String intermediateImeiStr = intermediateImei.toString();
			if (intermediateImeiStr.length() < 15) {
				result = "thisistoensurefifteencharsmin".substring(0, 15 - intermediateImeiStr.length()) + intermediateImeiStr;
			}
			else {
				result = intermediateImeiStr.substring(0, 15);
			}
		}
		
		cachedImei = TextUtils.stripSymbols(result);
		
		return cachedImei;
	}
	
	// 0 generic, 1 Nokia, 2 Sony Ericsson, 3 Samsung, 4 Siemens, 5 Motorola
	private static int detectPhoneType() {
		// The platform string is checked first, and any failure there falls through to the class
		// probes.
		try {
			String s = System.getProperty("microedition.platform");
			if (s != null && s.indexOf("Nokia") != -1) {
				return 1;
			}
			if (s.indexOf("SonyEricsson") != -1) {
				return 2;
			}
		} catch (Throwable t) {
		}
		
		// Classes are probed in a fixed order and the first one that loads decides the type. Four
		// different classes map to 5, and if none loads the result is 0.
		try {//Detect Siemens.
			Class.forName("com.siemens.mp.game.Light");
			return 4;
		} catch (Throwable t) {
			try {
				//Detect Samsung.
				Class.forName("com.samsung.util.Vibration");
				return 3;
			} catch (Throwable t1) {
				try {//Detect Motorola.
					Class.forName("com.motorola.multimedia.Vibrator");
					return 5;
				} catch (Throwable throwable) {
					try {//Detect Motorola.
						Class.forName("com.motorola.graphics.j3d.Effect3D");
						return 5;
					} catch (Throwable throwable1) {
						try {//Detect Motorola.
							Class.forName("com.motorola.multimedia.Lighting");
							return 5;
						} catch (Throwable throwable2) {
							try {//Detect Motorola.
								Class.forName("com.motorola.multimedia.FunLight");
								return 5;
							} catch (Throwable throwable3) {
								return 0;
							}
						}
					}
				}
			}
		}
	}
	
	private Platform() {
	}
}
