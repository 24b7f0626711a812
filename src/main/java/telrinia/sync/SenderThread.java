/*
 * Sends a peer connection's queued packets on a thread of its own, writing each one to the
 * connection's data output stream. The constructor starts the thread at once. run takes messages
 * until stop is called or a packet of type 'C' has been written, and waits up to five seconds on
 * this object's monitor whenever the queue is empty. The stream is closed when the loop ends or
 * anything is thrown.
 */
package telrinia.sync;

import java.io.DataOutputStream;
import java.io.IOException;

import telrinia.SettlementState;

public final class SenderThread extends Worker implements Runnable {
    private PeerConnection connection;
    private String name = "";
    /**
     * Volatile because stop is called on another thread while the loop reads this on every pass.
     */
    private volatile boolean stopped = false;

    public SenderThread(PeerConnection peerConnection, String name) {
        this.connection = peerConnection;
        this.name = name;
        Thread t = new Thread(this);
        t.start();
        SenderThread.logDebug("A Sender thread is created . My Name=" + name);
    }

    public final void stop() {
        this.stopped = true;
    }

    public final void run() {
        DataOutputStream output = null;
        try {
            output = this.connection.connection.openDataOutputStream();
            Packet pkt = null;
            while (!this.stopped) {
                if (!this.connection.hasMessages()) {
                    // wait until a message is queued
                    synchronized (this) {
                        // Returns after five seconds or on a notify of this object; takeMessage
                        // may still give null, which the null checks below skip.
                        this.wait(5 * 1000);
                    }
                }
                pkt = this.connection.takeMessage();
                if (pkt != null) {
                    SenderThread.logDebug("\t\t\t\t\t\tsending " + pkt.sequence + " " + pkt.type + " " + pkt.body);
                    // Wire format per packet: 4-byte sequence, 2-byte type char, then the body as
                    // a length-prefixed modified UTF-8 string; a body over 65535 encoded bytes
                    // makes writeUTF throw, which ends the thread through the catch.
                    output.writeInt(pkt.sequence);
                    output.writeChar(pkt.type);
                    output.writeUTF(pkt.body);
                    output.flush();
                }
                if (pkt != null) {
                    // A 'C' packet is written and flushed before the loop stops, so it is always
                    // the last one sent.
                    if (pkt.type == 'C') {
                        this.stop();
                    }
                }
            }
            return;
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                if (output != null) output.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Write log message to log canvas
     *
     * @param msg
     */
    private static void logDebug(String msg) {
        if (SettlementState.verbose) {
            LogCanvas.instance.addLine(msg);
        }
        return;
    }
}
