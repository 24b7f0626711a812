package telrinia.bluetooth;

import java.io.DataOutputStream;
import java.io.IOException;

public final class OutputWriter implements Runnable {
    public PeerConnection owner;

    // This flag indicates that the new thread should stop
    private volatile boolean stopped = false;

    public final void stop() {
      stopped = true;
    }

    public final void run() {
        Message msg;
        DataOutputStream dos = null;

        try {
            // The data output stream used to send data
            dos = owner.connection.openDataOutputStream();

            while (!stopped) {
                // Waits only when the outbox is empty. enqueue's notify wakes it early, and the 5
                // s timeout bounds how long a stop() goes unseen.
                if (! owner.hasPending()) {
                    synchronized (this) {
                        wait(5000);   // check every 5 seconds
                    }
                }

                // Send the next pending message
                msg = owner.dequeue();
                if (msg != null) {
                    // The kind is written before the text; InputReader reads them in that order.
                    dos.writeInt(msg.kind);
                    dos.writeUTF(msg.text);
                    dos.flush();
                }

                // After sending "end" the writer stops, so anything queued after it is never sent.
                if (msg != null && msg.kind == 3) {       // 3 => shutDown
                    stopped = true;
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (dos != null) dos.close();
            } catch (IOException e) {
            }
        }
    }
}
