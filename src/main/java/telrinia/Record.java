package telrinia;

public final class Record {

	// values
	public long createdTime;
	public int index;
	public String label;
	public String note;
	public int kind;
	public boolean[] flags;
	public float ratio;
	
	public long modifiedTime;

	public
	Record(final long createdTime,
			final int index,
			final String label,
			final String note,
			final int kind,
			final boolean[] flags,
			final String ratio,
			final boolean open,
			final long mTime) {

		this.createdTime = createdTime;
		this.index = index;
		this.label = label;
		this.note = note;
		this.kind = kind;
		// The caller's array is stored, not a copy.
		this.flags = flags;
		// Throws NumberFormatException for non-numeric text and NullPointerException for null.
		this.ratio = Float.parseFloat(ratio);
		this.modifiedTime = mTime;
	}
	
}
