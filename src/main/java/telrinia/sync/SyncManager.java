/*
 * Links phones over Bluetooth serial streams into a chain. In server mode, run publishes a service
 * and accepts one peer, acceptedPeer, which sendRight uses. In client mode, it runs a device
 * inquiry, searches each device for the service, connects outgoingPeer, which sendLeft uses, and
 * announces itself with 'A'. Both sides derive the service UUID from the current settlement name,
 * so a client finds only a server whose name gives the same UUID. The discovery callbacks set
 * volatile flags that the worker thread polls once a second.
 */
package telrinia.sync;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import telrinia.SettlementState;

public final class SyncManager extends Worker implements Runnable,
		DiscoveryListener {
	private static UUID serviceUuid;
	private LocalDevice localDevice;
	private DiscoveryAgent discoveryAgent;
	StreamConnectionNotifier notifier;
	EventListener listener;
	PeerConnection acceptedPeer;
	PeerConnection outgoingPeer;
	int peerId;
	private boolean serverMode;
	boolean stopped;
	private boolean clientMode;
	private boolean clientStarted;
	String name;
	private Vector devices;
	private RemoteDevice foundDevice;
	private String foundUrl;
	private volatile boolean inquiryDone;
	private volatile boolean serviceFound;
	private volatile boolean searching;

	public SyncManager() {
		localDevice = null;
		discoveryAgent = null;
		notifier = null;
		listener = null;
		acceptedPeer = null;
		outgoingPeer = null;
		peerId = 999;
		serverMode = false;
		stopped = false;
		clientMode = false;
		clientStarted = false;
		name = "";
		devices = new Vector();
		foundDevice = null;
		foundUrl = "";
		inquiryDone = false;
		serviceFound = false;
		searching = false;
	}

	/**
	 * Does nothing when both modes are requested; with neither mode, the thread it starts returns
	 * at once. Failures are logged, not thrown.
	 */
	public final void start(int id, String nodeName, EventListener evtListener,
			boolean server, boolean client) {
		if (server && client)
			return;
		try {
			peerId = id;
			name = nodeName;
			listener = evtListener;
			serverMode = server;
			clientMode = client;
			localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();

			String currentSetlmtName = SettlementState.getInstance()
					.getCurrentName();
			// The name fills the leading characters and the 42-character suffix fills the rest up
			// to 32. A four-character name keeps 28 suffix characters, and a name of 32 or more
			// keeps none.
			String completeUuidStr = new StringBuffer().append(
					currentSetlmtName).append(
					"10AB30CAAA6A70BC90A7B011AABBCCAA2A3A4A2B3B").toString();
			completeUuidStr = completeUuidStr.substring(0, 32); // truncate to 32 hex digits
			serviceUuid = new UUID(completeUuidStr, false);

			Thread thread = new Thread(this);
			thread.start();
			return;
		} catch (Throwable throwable) {
			logMessage(new StringBuffer().append(
					"Throwable in init() ").append(throwable.toString()).toString());
			throwable.printStackTrace();
		}
	}

	/**
	 * Sends on the link this phone opened; nothing is sent before that link exists, and errors are
	 * only logged.
	 */
	public final void sendLeft(String text) {
		logMessage(new StringBuffer().append(
				"sendLeft ").append(text).toString());
		try {
			if (outgoingPeer != null)
				outgoingPeer.send('B', text);
		} catch (Throwable throwable) {
			logMessage(new StringBuffer().append(
					"Throwable in sendLeft() ").append(throwable.toString()).toString());
			throwable.printStackTrace();
		}
	}

	/**
	 * Sends on the link accepted from another phone, with the same handling.
	 */
	public final void sendRight(String text) {
		logMessage(new StringBuffer().append(
				"sendRight ").append(text).toString());
		try {
			if (acceptedPeer != null)
				acceptedPeer.send('B', text);
		} catch (Throwable throwable) {
			logMessage(new StringBuffer().append(
					"Throwable in sendRight() ").append(throwable.toString()).toString());
			throwable.printStackTrace();
		}
	}

	/**
	 * Takes the chain id this mobile now sends with, for its own packets and its outgoing peer's.
	 */
	public final void setChainId(int chainId) {
		// The accepted peer keeps the id it was created with.
		peerId = chainId;
		if (outgoingPeer != null)
			outgoingPeer.peerId = chainId;
	}

	/**
	 * Ends the links: 'C' to each peer, stops them and closes the notifier.
	 */
	public final void shutDown() {
		// Each peer gets 'C' queued before its close is called.
		stopped = true;
		try {
			if (outgoingPeer != null) {
				outgoingPeer.send('C', "end");
				outgoingPeer.close();
			}
			if (acceptedPeer != null) {
				acceptedPeer.send('C', "end");
				acceptedPeer.close();
			}
			if (notifier != null)
				notifier.close();
		} catch (Throwable throwable) {
			logMessage(new StringBuffer().append(
					"Throwable in shutDown() ").append(throwable.toString()).toString());
		}
	}

	public final void sendBoth(String text) {
		logMessage(new StringBuffer().append(
				"sendLeftRight ").append(text).toString());
		sendLeft(text);
		sendRight(text);
	}

	public final void run() {
		if (!serverMode && !stopped) {
			// clientStarted limits each instance to one connection attempt.
			if (clientMode && !clientStarted) {
				clientStarted = true;
				try {
					findDevices();
					Thread.sleep(500L);
					String serviceUrl = findService();
					// An empty URL means no device offered the service.
					if (serviceUrl.equals("")) {
						logMessage("No service found");
						listener.onMessage("No mobile found.\n\nPls ensure one of the mobiles shows \nCONNECT NEXT MOBILE\n\nNote: Sync should be initialised by main mobile first.");
						return;
					}
					
					logMessage(new StringBuffer().append(
							"got url=").append(serviceUrl).append(
							" trying to connect to it").toString());
					StreamConnection streamConnection = (StreamConnection) Connector
							.open(serviceUrl);
					if (streamConnection == null) {
						logMessage("connection is null");
						listener.onMessage("Could not connect to remote mobile.\n\nPls retry afresh, ie restart TelriNia in all mobiles and Sync.");
						return;
					}
					try {
						// foundDevice is the device whose record gave the URL; the 'A' packet
						// carries this phone's name, and the peer answers with its own name in
						// 'D'.
						outgoingPeer = new PeerConnection(this, foundDevice,
								streamConnection, name, peerId);
						outgoingPeer.send('A', name);
					} catch (Throwable peerError) {
						logMessage(new StringBuffer().append(
								"Throwable creating kuntham ").append(peerError.toString()).toString());
					}
					return;
				} catch (Throwable throwable) {
					logMessage(new StringBuffer().append(
							"Throwable in CLIENT'S run() ").append(throwable.toString()).toString());
					throwable.printStackTrace();
					// Only the connection status is examined further, by logging the name of its
					// constant.
					if (throwable instanceof BluetoothConnectionException) {
						int coz = ((BluetoothConnectionException) throwable)
								.getStatus();
						logMessage(new StringBuffer().append(
								"coz=").append(coz).toString());
						if (coz == BluetoothConnectionException.FAILED_NOINFO)
							logMessage("FAILED_NOINFO");
						if (coz == BluetoothConnectionException.TIMEOUT)
							logMessage("TIMEOUT");
						if (coz == BluetoothConnectionException.UNACCEPTABLE_PARAMS)
							logMessage("UNACCEPTABLE_PARAMS");
						if (coz == BluetoothConnectionException.UNKNOWN_PSM)
							logMessage("UNKNOWN_PSM");
						if (coz == BluetoothConnectionException.SECURITY_BLOCK)
							logMessage("SECURITY_BLOCK");
						if (coz == BluetoothConnectionException.NO_RESOURCES)
							logMessage("NO_RESOURCES");
					}
					return;
				}
			}
			return;
		}
		stopped = false;
		StreamConnection clientConnection = null;
		try {
			// The phone is made discoverable so that client inquiries can see it.
			localDevice.setDiscoverable(DiscoveryAgent.GIAC);
			logMessage(new StringBuffer().append(
					"local bt adrs=").append(localDevice.getBluetoothAddress()).toString());
			logMessage(new StringBuffer().append(
					"local bt name=").append(localDevice.getFriendlyName()).toString());
			String url = new StringBuffer().append("btspp://localhost:").append(
					serviceUuid.toString()).append(";").append("name=TelriNia").append(
					";").append("authorize=false").toString();
			notifier = (StreamConnectionNotifier) Connector.open(url);
			logMessage(new StringBuffer().append(
					"Opened ").append(url).toString());
			logMessage("");
			localDevice.getRecord(notifier);
		} catch (Throwable publishError) {
			publishError.printStackTrace();
			logMessage("Throwable in publishing a URL thru Connector.open");
		}
		try {

			/*
			 * wait for a sub mobile to connect; the user is told what to do
			 */
			LogCanvas.instance.addLine(" ");
			// The prompt depends on whether this phone is the server, and it is shown even with
			// verbose logging off.
			if(SettlementState.getInstance().isServer()){
				LogCanvas.instance.addLine("*Connect a subMobile*");
			} else {
				LogCanvas.instance.addLine("*Connect next subMobile*");
			}
			// Blocks until one phone connects; each run accepts only one.
			clientConnection = notifier.acceptAndOpen();
			LogCanvas.instance.addLine("Sync in Progress..");
			RemoteDevice remotedevice = RemoteDevice
					.getRemoteDevice(clientConnection);
			acceptedPeer = new PeerConnection(this, remotedevice,
					clientConnection, name, peerId);
			boolean discoverable = false;
			int i = 0;
			// Repeats until the call succeeds and the mode reads back as not discoverable, and
			// gives up with a message after the eighth try.
			while (!discoverable || localDevice.getDiscoverable() != DiscoveryAgent.NOT_DISCOVERABLE) {
				i++;
				discoverable = localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
				if (i > 7) {
					listener.onMessage("Error: An Essential permission was denied by User or Device");
					break;
				}
			}
			logMessage(new StringBuffer().append(
					"NOT_DISCOVERABLE=").append(discoverable).toString());
		} catch (Throwable acceptError) {
			logMessage(new StringBuffer().append(
					"Throwable with new client -- ").append(acceptError.toString()).toString());
			acceptError.printStackTrace();
			if (clientConnection != null)
				try {
					clientConnection.close();
					return;
				} catch (IOException e) {
					return;
				}
			return;
		}
	}

	/**
	 * Writes only in verbose mode, through the shared LogCanvas.
	 */
	public static void logMessage(String s) {
		if (SettlementState.verbose) {
			LogCanvas.instance.addLine(s);
		}
	}

	/**
	 * Starts a general inquiry and polls each second until inquiryCompleted sets the flag. devices
	 * is not cleared, and deviceDiscovered skips repeats. Returns how many devices are known, or 0
	 * if the inquiry fails to start.
	 */
	private int findDevices() {
		inquiryDone = false;
		int cnt = 0;
		try {
			logMessage(new StringBuffer().append(
					"local bt adrs=").append(localDevice.getBluetoothAddress()).toString());
			logMessage(new StringBuffer().append(
					"local bt name=").append(localDevice.getFriendlyName()).toString());
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
			logMessage("> called startInquiry()");
			while (!inquiryDone) {
				Thread.yield();
				Thread.sleep(1000L);
			}
			cnt = devices.size();
			logMessage(new StringBuffer().append(
					"deviceCount=").append(cnt).toString());
		} catch (Throwable throwable) {
			logMessage("Throwable in findDevices()");
			throwable.printStackTrace();
		}
		return cnt;
	}

	/**
	 * Searches the devices one at a time in discovery order and stops at the first that returns a
	 * record, keeping it in foundDevice. Returns its URL, or an empty string when none matches or
	 * on error.
	 */
	private String findService() {
		serviceFound = false;
		String serviceUrl = "";
		RemoteDevice remotedevice = null;
		try {
			int i = 0;
			while (i < devices.size()) {
				remotedevice = (RemoteDevice) devices.elementAt(i);
				searching = true;
				discoveryAgent.searchServices(null,
						new UUID[] { serviceUuid }, remotedevice, this);
				while (searching) {
					Thread.sleep(1000L);
				}
				if (serviceFound) {
					serviceUrl = foundUrl;
					break;
				}
				i++;
			}
		} catch (Throwable throwable) {
			logMessage("Throwable in findDevices()");
			throwable.printStackTrace();
			return "";
		}
		if (serviceFound) {
			foundDevice = remotedevice;
			return serviceUrl;
		} else {
			return "";
		}
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceclass) {
		try {
			if (!devices.contains(device)) {
				devices.addElement(device);
			}
		} catch (Throwable throwable) {
			logMessage("Throwable in deviceDiscovered()");
			throwable.printStackTrace();
		}
	}

	public final void inquiryCompleted(int discType) {
		logMessage(new StringBuffer().append(
				"inquiryCompleted transID=").append(discType).toString());
		inquiryDone = true;
	}

	/**
	 * Takes the first record's URL, without authentication or encryption, and clears searching so
	 * findService stops waiting before the search completes.
	 */
	public final void servicesDiscovered(int transID, ServiceRecord records[]) {
		try {
			if (records != null && records.length > 0) {
				String connURL = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				foundUrl = connURL;
				serviceFound = true;
				searching = false;
			}
		} catch (Throwable throwable) {
			logMessage("Throwable in servicesDiscovered()");
			throwable.printStackTrace();
		}
	}

	/**
	 * Ends the wait whether or not a record came, so a device without the service moves the search
	 * on to the next device.
	 */
	public final void serviceSearchCompleted(int transID, int respCode) {
		searching = false;
	}
}
