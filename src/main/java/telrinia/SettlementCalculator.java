package telrinia;

import java.util.Vector;

/**
 * The open account book in memory: its entries, each person's balance and the settlement.
 */
public final class SettlementCalculator {

	private static SettlementCalculator instance = null;

	private Vector entries = new Vector();

	public static SettlementCalculator getInstance() {
		if (instance == null) {
			instance = new SettlementCalculator();
		}
		return instance;
	}

	private SettlementCalculator() {
	}

	public final void clear() {
		entries.removeAllElements();
	}

	public final int size() {
		return entries.size();
	}

	public final Record elementAt(int index) {
		return (Record) entries.elementAt(index);
	}

	/** A new entry: kept here and appended to the history store. */
	public final void addEntry(long eventId, int writerIndex, String date, String title, int payerIndex,
			boolean[] participants, String amount, long day) {
		restoreEntry(eventId, writerIndex, date, title, payerIndex, participants, amount, day);
		RecordStorage.getInstance().appendHistory(eventId, date, title, payerIndex, participants, amount,
				false, writerIndex, day);
	}

	/** An entry read back from the history store, kept in memory only. */
	public final void restoreEntry(long eventId, int writerIndex, String date, String title, int payerIndex,
			boolean[] participants, String amount, long day) {
		entries.addElement(new Record(eventId, writerIndex, date, title, payerIndex, participants, amount, true, day));
	}

	/**
	 * Deletes the flagged entries. The history store is rewritten: its earlier discarded lines,
	 * then every entry, the deleted ones marked discarded so that a sync removes them elsewhere too.
	 */
	public final void deleteEntries(boolean[] flags) {
		RecordStorage storage = RecordStorage.getInstance();
		String[] lines = TextUtils.split(storage.exportHistory(), '|');
		storage.clearHistory();
		for (int i = 0; lines != null && i < lines.length; i++) {
			String[] f = TextUtils.split(lines[i], ',');
			if (f[5].equals("Y")) {
				storage.appendHistory(Long.parseLong(f[0]), f[6], f[7], Integer.parseInt(f[2]),
						SettlementState.parseSelectedIndices(f[3]), f[4], true, Integer.parseInt(f[1]),
						Long.parseLong(f[8]));
			}
		}
		Vector kept = new Vector();
		for (int i = 0; i < entries.size(); i++) {
			Record r = (Record) entries.elementAt(i);
			boolean deleted = i < flags.length && flags[i];
			if (!deleted) {
				kept.addElement(r);
			}
			storage.appendHistoryFloat(r.eventId, r.date, r.title, r.payerIndex, r.participants, r.amount, deleted,
					r.writerIndex, r.creationTime);
		}
		entries = kept;
	}

	/** Per person: what they paid less their equal shares, plus any carried-forward balance. */
	public final float[] computeBalances() {
		int count = SettlementState.names == null ? 0 : SettlementState.names.length;
		float[] balances = new float[count];
		for (int i = 0; i < entries.size(); i++) {
			Record r = (Record) entries.elementAt(i);
			int sharers = 0;
			for (int j = 0; j < r.participants.length && j < count; j++) {
				if (r.participants[j]) {
					sharers++;
				}
			}
			if (sharers == 0 || r.payerIndex < 0 || r.payerIndex >= count) {
				continue;
			}
			balances[r.payerIndex] += r.amount;
			for (int j = 0; j < r.participants.length && j < count; j++) {
				if (r.participants[j]) {
					balances[j] -= r.amount / sharers;
				}
			}
		}
		for (int i = 0; SettlementState.poolInUse && i < count && i < SettlementState.pool.length; i++) {
			balances[i] += SettlementState.pool[i];
		}
		return balances;
	}

	/** The balances, then who pays whom: the largest debt goes to the largest credit first. */
	public final String buildSettlement(String prefix) {
		float[] balances = computeBalances();
		StringBuffer sb = new StringBuffer(prefix);
		sb.append("Balances\n");
		for (int i = 0; i < balances.length; i++) {
			sb.append(SettlementState.names[i]).append(" = ").append(format(balances[i])).append('\n');
		}
		sb.append("\nSettlement\n");
		boolean settled = true;
		for (int step = 0; step < balances.length; step++) {
			int creditor = 0;
			int debtor = 0;
			for (int i = 0; i < balances.length; i++) {
				if (balances[i] > balances[creditor]) {
					creditor = i;
				}
				if (balances[i] < balances[debtor]) {
					debtor = i;
				}
			}
			float amount = Math.min(balances[creditor], -balances[debtor]);
			if (amount < 0.005f) {
				break;
			}
			sb.append(SettlementState.names[debtor]).append(" pays ").append(SettlementState.names[creditor])
					.append(' ').append(format(amount)).append('\n');
			balances[creditor] -= amount;
			balances[debtor] += amount;
			settled = false;
		}
		if (settled) {
			sb.append("Nobody owes anything\n");
		}
		return sb.toString();
	}

	/** Two decimals, e.g. -3.333 gives "-3.33". */
	private static String format(float value) {
		long cents = (long) Math.floor(Math.abs(value) * 100 + 0.5);
		String sign = value < 0 && cents > 0 ? "-" : "";
		long rest = cents % 100;
		return sign + cents / 100 + (rest < 10 ? ".0" : ".") + rest;
	}
}
