package telrinia.bluetooth;

import java.util.TimerTask;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.UUID;

/**
 *
 * After the client inquiry is complete, this
 * timertask will perform a service search on it,
 * and add to peers, all peers who have our service
 *
 */
final class ServiceSearchTask extends TimerTask {
    private final BluetoothManager manager;

    ServiceSearchTask(BluetoothManager m) {
        this.manager = m;
    }

    /**
     * Searches one device at a time. Each search waits on manager.lock until
     * serviceSearchCompleted notifies, and only then is the next search started.
     */
    public final void run()  {
        ServiceDiscoveryListener svcListener = new ServiceDiscoveryListener(manager);
        for (int j = 0; j < manager.discoveredPeers.size(); j++) {
            PeerConnection np = (PeerConnection) manager.discoveredPeers.elementAt(j);
            try {
                synchronized (manager.lock) {
                    // transId is stored so that servicesDiscovered can map the returned records back
                    // to this peer. The search starts under the lock, so serviceSearchCompleted
                    // cannot notify before the wait below.
                    np.transId = manager.discoveryAgent.searchServices(null, new UUID[]{ BluetoothManager.getServiceUuid()} , np.device, svcListener);
                    try {
                        manager.lock.wait();
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }
            } catch (BluetoothStateException e) {
                e.printStackTrace();
            }
        }

        // We are done
        manager.discoveredPeers.removeAllElements();
        BluetoothManager.log("Service search complete");
        BluetoothManager.log("Server count=" + manager.peers.size());
    }
}
