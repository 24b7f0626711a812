package telrinia.bluetooth;

/**
 * One frame between peers: its kind (see PeerConnection.enqueue), who sent it and its text.
 */
public final class Message {
	public final int kind;
	public final String sender;
	public final String text;

	public Message(int kind, String text) {
		this(kind, "", text);
	}

	public Message(int kind, String sender, String text) {
		this.kind = kind;
		this.sender = sender;
		this.text = text;
	}
}
