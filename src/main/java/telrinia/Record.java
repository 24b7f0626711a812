/*
 * A plain holder for one recorded entry, with public mutable fields and no checks. amount is
 * parsed from text, so "12.50" becomes 12.5f, and text that Float.parseFloat rejects makes the
 * constructor throw. The participants array is kept by reference, so later changes by the caller
 * show through.
 */
package telrinia;

public final class Record {

	// values
	public long eventId;
	public int writerIndex;
	public String date;
	public String title;
	public int payerIndex;
	public boolean[] participants;
	public float amount;
	
	public long creationTime;

	public
	Record(final long eventId,
			final int writerIndex,
			final String date,
			final String title,
			final int payerIndex,
			final boolean[] participants,
			final String amount,
			final boolean open,
			final long creationTime) {

		this.eventId = eventId;
		this.writerIndex = writerIndex;
		this.date = date;
		this.title = title;
		this.payerIndex = payerIndex;
		this.participants = participants;
		this.amount = Float.parseFloat(amount);
		this.creationTime = creationTime;
	}
	
}
