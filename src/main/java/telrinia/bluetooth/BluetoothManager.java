package telrinia.bluetooth;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import telrinia.SettlementState;
import telrinia.messaging.MessageListener;

// If this device is the server, each time another device wants to connect, make
// a new Connection; keep a Vector of references to these objects.
public
final class BluetoothManager implements Runnable
{
  /**
   * The server registers this UUID and clients search for it, so both sides must use the same
   * value.
   */
  private static final UUID serviceUuid = new UUID("102030405060708090A0B0C0D0E0F010", false);
  private LocalDevice localDevice = null;
  DiscoveryAgent discoveryAgent = null;
  private StreamConnectionNotifier notifier;
  MessageListener listener = null;
  private boolean stopped = false;
  String localName = "";
  Vector peers = new Vector();
  Vector discoveredPeers= new Vector();
  /**
   * Maps each ServiceRecord to its peer. Filled by servicesDiscovered and drained and cleared by
   * serviceSearchCompleted.
   */
  Hashtable recordPeers = new Hashtable();
  /**
   * Used to keep service searches one at a time; see ServiceSearchTask.
   */
  Object lock = new Object();
  Timer timer = new Timer();


  // Set up the local device; the service for other devices to discover
  // is only started if we are the server.
  public final void init(String name, MessageListener ml, boolean isServer) {
    try {
      localName = name;
      listener = ml;
      localDevice = LocalDevice.getLocalDevice();
      localDevice.setDiscoverable(DiscoveryAgent.GIAC);
      discoveryAgent = localDevice.getDiscoveryAgent();
      // The accept loop gets its own thread because acceptAndOpen blocks.
      if (isServer) {
        // Start up the service server in a thread
        Thread t = new Thread(this);
        t.start();
      }
    } catch (Throwable e) {
      log("Throwable in init() " + e.toString());
      e.printStackTrace();
    }
  }

  // shutDown on this device
  public final void stop() {
    // This will ensure that the loop in run() stops next time round
    stopped = true;
    try {
      if (notifier != null) notifier.close();
      PeerConnection ps = null;
      for (int ii = 0; ii < peers.size(); ii++) {
        ps = (PeerConnection) peers.elementAt(ii);
        // Send shutDown message
        ps.enqueue(3, "end");
        ps.writer.stop();
        ps.reader.stop();
      }
    } catch (Throwable e) {
      log("exception-bluent disconnect > " + e.toString());
    }
  }

  public final void startInquiry() {

    try {
      log("calling agent.startInquiry(DiscoveryAgent.GIAC, new Listener1())");
      // init leaves no agent when the radio is off or the local device cannot be had.
      if (discoveryAgent != null) discoveryAgent.startInquiry(DiscoveryAgent.GIAC, new InquiryListener(this));
    } catch (BluetoothStateException e) {
      e.printStackTrace();
    }
  }

  private PeerConnection findPeer(RemoteDevice d) {
    for(int i = 0; i < peers.size(); i++) {
      PeerConnection pc = (PeerConnection) peers.elementAt(i);
      if (pc.device.equals(d)) {
        return pc;
      }
    }
    return null;
  }
 
 /**
  * Only peers still in discoveredPeers can be found, so this works only while a service search is
  * running.
  */
 public final PeerConnection findPeerByTransId(int id) {
   for (int i = 0; i < discoveredPeers.size(); i++) {
     PeerConnection pc = (PeerConnection) discoveredPeers.elementAt(i);
     if (pc.transId == id) {
       return pc;
     }
   }
   return null;
 }
  // Broadcast a message to all peers connected
  public final void sendToAll(String mesg) {
    for(int i = 0; i < peers.size(); i++) {
      PeerConnection pc = (PeerConnection) peers.elementAt(i);
      // Kind 1 is a text message; the receiving InputReader reports it as "received".
      pc.enqueue(1, mesg);
    }
  }

  public final void removePeer(PeerConnection peer) {
    peer.reader.stop();
    peer.writer.stop();
    peers.removeElement(peer);
  }

  // ***** This is the run method used in the server *****
  public final void run() {
    StreamConnection conn = null;

    try {
      localDevice.setDiscoverable(DiscoveryAgent.GIAC);
      // Clients connect with AUTHENTICATE_ENCRYPT, which matches the authenticate and encrypt
      // settings here.
      String url = "btspp://localhost:" + serviceUuid.toString() + ";name=TelriNia" + ";authenticate=true;encrypt=true" + ";authorize=false";
      notifier = (StreamConnectionNotifier)Connector.open(url);
      log("Opened " + url);
      localDevice.getRecord(notifier);
    } catch (Throwable e) {
      e.printStackTrace();
      log("Throwable in Connector.open");
    }

    while (!stopped) {
      try {
        try {
          StatusCanvas.instance.addLine("***READY***");
          StatusCanvas.instance.addLine("***Now you can connect sub mobile(s)");

          // Blocks until a client connects.
          conn = notifier.acceptAndOpen();

          log("Somebody connected as client");
          RemoteDevice clientDevice = RemoteDevice.getRemoteDevice(conn);
          // One connection per remote device; a second connection from the same device is closed,
          // not added.
          PeerConnection pc = findPeer(clientDevice);
          if (pc != null) {
            log("duplicate client");
            conn.close();
            continue;
          } else {
            pc = new PeerConnection(this, clientDevice, conn);
            Thread th = new Thread(pc.writer);
            th.start();
            Thread th2 = new Thread(pc.reader);
            th2.start();
            // The reader and writer threads are already running before the peer becomes visible to
            // sendToAll.
            peers.addElement(pc);   // reader and writer are set in pc constructor
          }

        } catch (Throwable e) {
          // Any failure with a client ends the accept loop, so no further clients are accepted.
          stopped = true;
          log("Throwable with new client -- " + e.toString());
          e.printStackTrace();
          try {
            if (conn != null) {
              conn.close();
            }
          } catch (IOException e2) {
          }
        }

      } finally {
      }

    } // while : outer
  }

  public static void log(String m) {
    if (SettlementState.verbose) {
      StatusCanvas.instance.addLine(m);
    }
  }

  static UUID getServiceUuid() {
    return serviceUuid;
  }

}
