package telrinia.bluetooth;

import java.util.Enumeration;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Upon receiving a service, connect to peer over a stream,
 * attach the reader and writer for this connection, and
 * add to our list of peers.
 *
 */

final class ServiceDiscoveryListener implements DiscoveryListener {
        private final BluetoothManager manager;

        ServiceDiscoveryListener(BluetoothManager m) {
                this.manager = m;
        }


        /**
         * Inquiry callbacks are unused; this listener only handles service searches.
         */
        public final void deviceDiscovered(RemoteDevice device,
                        DeviceClass deviceClass) {
        }

        public final void inquiryCompleted(int status) {
        }

        public final void servicesDiscovered(int transID, ServiceRecord[] rr) {
                try {
                        BluetoothManager.log("ONE servicesDiscovered");
                        for (int i = 0; i < rr.length; i++) {
                                // All records from one search share the transID and map to the
                                // same peer. The peer is null if that transID is not in
                                // discoveredPeers. ServiceSearchTask stores the transID in
                                // its peer under the lock and holds the lock until it waits.
                                PeerConnection np;
                                synchronized (manager.lock) {
                                        np = manager.findPeerByTransId(transID);
                                }
                                manager.recordPeers.put(rr[i], np); // map records to peers
                                BluetoothManager.log("---svcRec" + i);
                        }
                } catch (Throwable e) {
                        e.printStackTrace();
                }
        }

        public final void serviceSearchCompleted(int transID, int respCode) {
                BluetoothManager.log("in serviceSearchCompleted()");
                Enumeration klist = manager.recordPeers.keys();
                while (klist.hasMoreElements()) {
                        try {
                                ServiceRecord rec = (ServiceRecord) klist.nextElement();
                                // AUTHENTICATE_ENCRYPT matches the server's URL options. false
                                // means this device does not have to be master.
                                String url = rec.getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
                                BluetoothManager.log(">>>got URL=" + url);
                               
                                
                                StreamConnection con = (StreamConnection) Connector.open(url);
                                PeerConnection np = (PeerConnection)manager.recordPeers.get(rec);
                                // The stream is opened before this check; the peer is started and
                                // added only if a peer was matched.
                                if (np != null) {
                                        np.connection = con;
                                        Thread th = new Thread(np.writer);
                                        th.start();
                                        Thread th2 = new Thread(np.reader);
                                        th2.start();
                                        manager.peers.addElement(np);
                                        // send local name to server
                                        np.enqueue(0, manager.localName);
                                }

                        } catch (Throwable e) {
                                BluetoothManager.log("exception in serviceSearchCompleted for loop");
                                e.printStackTrace();
                        }
                }
                // Cleared so that records from this search are not connected again by the next
                // one.
                manager.recordPeers.clear();
                // Wakes ServiceSearchTask so it can start the next device. This runs even if a
                // connection failed, so the task is never left waiting.
                synchronized (manager.lock) {
                        manager.lock.notifyAll();
                }
        }
}
