package telrinia.bluetooth;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Each frame is an int kind followed by a UTF string, as OutputWriter writes it.
 */
public final class InputReader implements Runnable {
    public PeerConnection owner;

    // This flag indicates that the new thread should stop
    private volatile boolean stopped = false;

    /**
     * Takes effect only after the current blocking read returns.
     */
    public final void stop() {
      stopped = true;
    }

    // This method is called to start the new thread.
    // It loops until stopped, reading messages as they arrive
    // and passing them to the listener
    public final void run() {
        DataInputStream dis = null;
        try {
            dis = owner.connection.openDataInputStream();

            while (!stopped) {
                int typ = dis.readInt();
                if (typ == 1) {
                    String mesg = dis.readUTF();
                    Message msg = new Message(1, owner.remoteName, mesg);
                    owner.listener.onMessage("received", owner, msg);
                } else if (typ == 0) {  // remote name passed from client
                    String rname = dis.readUTF();
                    owner.remoteName = rname;
                    // Answers a client's kind 0 with this side's name as kind 4, then reports
                    // "join".
                    owner.enqueue(4, owner.localName);
                    owner.listener.onMessage("join", owner, null);
                } else if (typ == 3) {  // end request from client
                    // Acknowledges "end" with kind 5, then drops this peer from the manager.
                    owner.enqueue(5, "end");
                    owner.listener.onMessage("leave", owner, null);
                    owner.manager.removePeer(owner);
                    stop();
                } else if (typ == 4) {  // local name sent back by server, in response to ours
                    String rname = dis.readUTF();
                    owner.remoteName = rname;
                } else {  // kind 5, the end reply, or another kind: its text is not used
                    dis.readUTF();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // The link dropped: the peer is gone, as after its end request.
            owner.listener.onMessage("leave", owner, null);
            owner.manager.removePeer(owner);
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (IOException e) {
            }
        }
    }
}
