/*
 * Handles the device-inquiry callbacks started by BluetoothManager.startInquiry. Each device found
 * becomes an unconnected PeerConnection in discoveredPeers, and when the inquiry ends a
 * ServiceSearchTask is scheduled 500 ms later on the manager's timer to check each one for the
 * service. The service callbacks are left empty, because ServiceDiscoveryListener handles those.
 */
package telrinia.bluetooth;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class InquiryListener implements DiscoveryListener {
        private final BluetoothManager manager;

        InquiryListener(BluetoothManager m) {
                this.manager = m;
        }

        public final void deviceDiscovered(RemoteDevice device,
                        DeviceClass deviceClass) {
                try {
                        // The connection is null until a service record for this device is found
                        // and opened.
                        PeerConnection np = new PeerConnection(manager, device, null);
                        manager.discoveredPeers.addElement(np);

                } catch (Throwable e) {
                        e.printStackTrace();
                }
        }

        public final void inquiryCompleted(int trID) {
                BluetoothManager.log("inquiryCompleted transID=" + trID);
                BluetoothManager.log("Nodes discovered=" + manager.discoveredPeers.size());
                manager.timer.schedule(new ServiceSearchTask(manager), 500);
        }

        public final void servicesDiscovered(int transId, ServiceRecord[] records) {
        }

        public final void serviceSearchCompleted(int transId, int respCode) {
        }

}
