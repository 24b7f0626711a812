/*
 * Handles one Bluetooth stream link to a peer. send queues a packet tagged with peerId and
 * notifies the sender thread, while takeMessage hands packets out first in, first out and returns
 * null when the queue is empty. A StreamReader started at construction handles incoming data, and
 * close only asks both workers to stop.
 */
package telrinia.sync;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.StreamConnection;

import telrinia.SettlementState;

public final class PeerConnection {
	StreamConnection connection;
	private String name;
	int peerId = 999;
	private SenderThread sender;
	private StreamReader reader;
	String localName;
	String remoteName;
	EventListener listener;
	private Vector messages;
    
	public PeerConnection(SyncManager manager, RemoteDevice remoteDevice, StreamConnection streamConnection, String nodeName, int id) {
		messages = new Vector();
		connection = streamConnection;
		name = nodeName;
		peerId = id;
		try {
			// The name lookup may fail; the link still works and is labelled "Unknown".
			remoteName = remoteDevice.getFriendlyName(false);
		}
		catch(IOException e) {
			remoteName = "Unknown";
			log(new StringBuffer().append("getFriendlyName oombi. IGNORABLE error ").append(e.toString()).toString());
		}
		// These fields must be set before the reader is created, since its thread uses the
		// listener and the names at once.
		localName = manager.name;
		listener = manager.listener;
		sender = new SenderThread(this, name);
		reader = new StreamReader(this, name);
		log("new node is created");
	}

	private static void log(String s) {
		if (SettlementState.verbose) LogCanvas.instance.addLine(s);
	}

	public final synchronized void close() {
		sender.stop();
		reader.stop();
	}

	public final synchronized void send(char c, String s) {
		messages.addElement(new Packet(c, s, peerId));
		log(new StringBuffer().append("putString()  ").append(peerId).append(" ").append(c).append(" ").append(s).toString());
		synchronized (sender) {
			sender.notify();
		}
	}

	public final synchronized Packet takeMessage() {
		if (messages.size() > 0) {
			Packet packet = (Packet) messages.firstElement();
			messages.removeElementAt(0);
			return packet;
		} else {
			return null;
		}
	}

	public final synchronized boolean hasMessages() {
		if (messages.size() > 0)
			return true;
		return false;
	}
}
