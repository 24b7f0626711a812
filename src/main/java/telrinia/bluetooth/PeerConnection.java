/*
 * Holds one remote device's link, its reader and writer, and a FIFO outbox of outgoing messages
 * that the writer drains. enqueue appends and wakes the writer, dequeue removes the oldest message
 * or returns null, and all three outbox methods synchronize on this object. The local name and
 * listener are copied from the manager at construction, so init must have run first.
 */
package telrinia.bluetooth;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.StreamConnection;

import telrinia.messaging.MessageListener;

public final class PeerConnection {
          RemoteDevice device;
          StreamConnection connection;
          /**
           * Stays -1 until ServiceSearchTask stores the search's transaction id here.
           */
          int transId = -1;

    // The thread that sends data to this Peer
    OutputWriter writer;
    // The thread that accepts data from this Peer
    InputReader reader;

    String localName;
    String remoteName;
    MessageListener listener;

    BluetoothManager manager;

    private Vector outbox = new Vector();

    public PeerConnection(BluetoothManager m, RemoteDevice rd,
            StreamConnection sc)  {
        this.manager = m;
        this.device = rd;
        try {
            // false means a cached name may be used instead of asking the device; on IOException
            // the name is "Unknown", until a name message from the peer replaces it.
            remoteName = rd.getFriendlyName(false);
        } catch (IOException e) {
            remoteName = "Unknown";
        }
        localName = manager.localName;
        this.listener = manager.listener;
        this.connection = sc;
        writer = new OutputWriter();
        writer.owner = this;
        reader = new InputReader();
        reader.owner = this;
    }

    public final synchronized void enqueue(int kind, String mesg) {
        outbox.addElement(new Message(kind, mesg));
         // wake the writer
        synchronized (writer) {
            writer.notify();
        }
    }

    public final synchronized Message dequeue() {
        if (outbox.size() > 0) {
            Message ans = (Message) outbox.firstElement();
            outbox.removeElementAt(0);
            return ans;
        } else {
            return null;
        }
    }

    public final synchronized boolean hasPending() {
        if (outbox.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

}
