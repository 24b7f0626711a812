package telrinia;

import java.util.Vector;

/**
 * The group's saved state, as RecordStorage.loadState fills it: the profile, the names, the
 * licence and the trial counters. Everything is static; the instance only serves callers that
 * reach it through getInstance.
 */
public final class SettlementState {

	// The original values of these six are hidden in the source and are not recovered here.
	public static final String combinedName = "";
	public static final String partThree = "";
	public static final String firstLookupKey = "";
	public static final String secondLookupKey = "";
	public static final String thirdLookupKey = "";
	public static final String fourthLookupKey = "";

	/** Entries a book may take while the copy is unregistered. */
	private static final int TRIAL_ENTRY_LIMIT = 30;

	/** "tryLetHimTry" while on trial, "buyLetHimUse" once registered */
	public static String lastAction = "tryLetHimTry";
	/** "server" on the main mobile, "client" on a sub mobile */
	public static String role = "";
	/** TDL: 1 when the compatibility test passed at setup */
	public static int compatibilityCode = 0;
	/** TSL: entries added since the current book was opened */
	public static int tslCount = 0;
	/** LKD: entries added on this mobile, ever */
	public static int lkdCount = 0;
	/** PplCount: how many people share the bills */
	public static int peopleCount = 0;
	/** MyName: this mobile's user */
	public static String keyName = "";
	public static String[] names = null;
	/** ClosedAccntCount: closed books, which is also the current history store's index */
	public static int closedBookCount = 0;
	/** Profile: the group's profile id */
	public static String currentName = "";
	/** PoolInUse: the book holds carried-forward balances */
	public static boolean poolInUse = false;
	/** Pool: the carried-forward balances, one for each name */
	static float[] pool = new float[0];
	/** AvailNames: names not yet exported to a sub mobile */
	public static String[] availableNames = null;
	/** Set while a Bluetooth session (export, import, sync or chat) runs. */
	public static boolean bluetoothBusy = false;
	public static boolean verbose = false;

	private static SettlementState instance = null;

	public static SettlementState getInstance() {
		if (instance == null) {
			instance = new SettlementState();
		}
		return instance;
	}

	private SettlementState() {
	}

	public static String getKeyName() {
		return keyName;
	}

	public static String getCurrentName() {
		return currentName;
	}

	public static String getName(int index) {
		return names[index];
	}

	public static int getPeopleCount() {
		return peopleCount;
	}

	public static int getAvailableNameCount() {
		return availableNames == null ? 0 : availableNames.length;
	}

	public static int getClosedBookCount() {
		return closedBookCount;
	}

	public static int getLkdCount() {
		return lkdCount;
	}

	/** This mobile's user's index in names, -1 before a profile exists. */
	public static int indexOfCurrent() {
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(keyName)) {
				return i;
			}
		}
		return -1;
	}

	public static Vector toVector() {
		Vector vector = new Vector();
		for (int i = 0; names != null && i < names.length; i++) {
			vector.addElement(names[i]);
		}
		return vector;
	}

	public static String joinNames(char delim) {
		return names == null ? "" : TextUtils.join(names, delim);
	}

	public static String joinAvailableNames(char delim) {
		return availableNames == null ? "" : TextUtils.join(availableNames, delim);
	}

	/** The names whose flag is set, each followed by the delimiter. */
	public static String joinSelected(boolean[] flags, char delim) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < flags.length && i < names.length; i++) {
			if (flags[i]) {
				sb.append(names[i]).append(delim);
			}
		}
		return sb.toString();
	}

	/** The indices whose flag is set, e.g. "0;2;". */
	public static String joinSelectedIndices(boolean[] flags, char delim) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				sb.append(i).append(delim);
			}
		}
		return sb.toString();
	}

	/** "0;2;" back to flags, one for each name. */
	public static boolean[] parseSelectedIndices(String indices) {
		boolean[] flags = new boolean[names.length];
		String[] parts = TextUtils.split(indices, ';');
		for (int i = 0; parts != null && i < parts.length; i++) {
			flags[Integer.parseInt(parts[i])] = true;
		}
		return flags;
	}

	public static boolean isServer() {
		return "server".equals(role);
	}

	public static boolean isBuyLetHimUse() {
		return "buyLetHimUse".equals(lastAction);
	}

	/** Registers this copy and saves it (record 2, encrypted with the user's name). */
	public static void markBuyLetHimUse() {
		lastAction = "buyLetHimUse";
		RecordStorage.getInstance().writeRecord(2, "L=" + TextUtils.encrypt(lastAction, keyName));
	}

	/** Bluetooth export, import and sync need a mobile that passed the compatibility test. */
	public static boolean isShareEnabled() {
		return compatibilityCode == 1 || Platform.compatibilityResult.equalsIgnoreCase("YES");
	}

	public static boolean isPoolInUse() {
		return poolInUse;
	}

	/** True while no sub mobile has imported the profile yet. */
	public static boolean hasNoSubMobile() {
		return getAvailableNameCount() >= peopleCount - 1;
	}

	public static String getCodeSuffix() {
		return Platform.getImei();
	}

	public static void setAvailableNames(String[] extras) {
		availableNames = extras;
	}

	/** "1.5,-1.5," as saved under Pool. */
	public static void parsePool(String saved) {
		String[] parts = TextUtils.split(saved, ',');
		float[] parsed = new float[parts == null ? 0 : parts.length];
		for (int i = 0; i < parsed.length; i++) {
			parsed[i] = Float.parseFloat(parts[i]);
		}
		pool = parsed;
	}

	public static void setPool(float[] carried) {
		pool = carried;
	}

	/** Counts one more entry, in this book (TSL, record 7) and ever (LKD, record 8). */
	public static void incrementCounters() {
		tslCount++;
		lkdCount++;
		RecordStorage.getInstance().writeRecord(7, "TSL=" + tslCount);
		RecordStorage.getInstance().writeRecord(8, "LKD=" + lkdCount);
	}

	public static boolean isDaysThresholdReached() {
		return !isBuyLetHimUse() && tslCount >= TRIAL_ENTRY_LIMIT;
	}

	public static boolean needsReminder() {
		return isDaysThresholdReached();
	}

	/** A new book starts the trial count again. */
	public static void resetDays() {
		tslCount = 0;
		RecordStorage.getInstance().writeRecord(7, "TSL=0");
	}
}
