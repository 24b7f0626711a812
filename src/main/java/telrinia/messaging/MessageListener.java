package telrinia.messaging;

/**
 * Receives what a Bluetooth peer connection reports: id is "join", "received" or "leave", from is
 * the peer connection and payload the message, when there is one.
 */
public interface MessageListener {
	void onMessage(String id, Object from, Object payload);
}
