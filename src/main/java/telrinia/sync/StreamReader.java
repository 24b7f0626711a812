/*
 * Reads frames of an int sequence, a char op and a UTF string from the peer's connection and turns
 * them into events. 'B' carries data as a "received" event. 'A' opens a link: it is answered with
 * 'D' and the local name, then "join". 'C' ends the link: it is answered with 'E', then "leave".
 * 'D' gives the peer's name, and 'E' is only logged. Any error also reports "leave".
 */
package telrinia.sync;

import java.io.DataInputStream;
import java.io.IOException;

import telrinia.SettlementState;

public final class StreamReader extends Worker implements Runnable {
	private PeerConnection owner;
	private String name;
	private volatile boolean stopped;

	public StreamReader(PeerConnection outer, String name) {
		this.name = "";
		stopped = false;
		this.owner = outer;
		this.name = name;
		// The thread starts inside the constructor, so the owner must already hold its connection,
		// names and listener.
		Thread thread = new Thread(this);
		thread.start();
		log(new StringBuffer().append("A reader thread is created . My Name=")
				.append(this.name).toString());
	}

	/**
	 * The flag is checked only between frames, so a blocked read continues until data arrives or
	 * the stream fails.
	 */
	public final void stop() {
		stopped = true;
	}

	public final void run() {
		DataInputStream input = null;
		try {
			input = owner.connection.openDataInputStream();
			while (!stopped) {
				int sequence = input.readInt();
				char op = input.readChar();
				String text = input.readUTF();
				log(new StringBuffer().append("ReadED\t").append(sequence).append(
						"\t").append(op).append("\t").append(text).toString());
				Packet packet;
				packet = new Packet('B', owner.remoteName, text, sequence);
				if (op == 'B') {
					owner.listener.onEvent("received", new Integer(sequence), packet);
				} else if (op == 'A') {
					owner.remoteName = text;
					owner.send('D', owner.localName);
					owner.listener.onEvent("join", owner, null);
				} else if (op == 'C') {
					owner.send('E', "end");
					owner.listener.onEvent("leave", owner, null);
					stopped = true;
				} else if (op == 'D') {
					owner.remoteName = text;
				} else if (op == 'E') {
					log(new StringBuffer()
							.append("readED in TERMINATE_ACK from ").append(
									owner.remoteName).toString());
				}
			}
			return;
		} catch (Throwable exception) {
			log(new StringBuffer().append("reader run --").append(
					exception.toString()).toString());
			exception.printStackTrace();
			// The link dropped: the peer is gone, as after its end request.
			owner.listener.onEvent("leave", owner, null);
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
			}
		}
	}

	private static void log(String s) {
		if (SettlementState.verbose) {
			LogCanvas.instance.addLine(s);
		}
	}

}
