package telrinia;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import telrinia.popup.PollPopup;
import telrinia.popup.PopupListener;

/**
 * Wizard page 3: the compatibility test. The mobile passes when its Bluetooth device can be made
 * discoverable; Platform.compatibilityResult then holds "YES", which saveState keeps as TDL=1.
 */
final class DiscoverableTask implements PopupListener, Runnable {
	private final PageFactory factory;

	DiscoverableTask(PageFactory factory) {
		this.factory = factory;
	}

	public final void onChoice(byte choice, boolean timedOut) {
		// The test runs on its own thread, so the screen is painted while it waits.
		new Thread(this, "CompatibilityTest").start();
	}

	public final void run() {
		String text;
		try {
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			Platform.compatibilityResult = "YES";
			text = Resources.wizardStep3Text;
		} catch (BluetoothStateException e) {
			// The radio is off: the user is told to turn it on, and the app closes.
			AppUi.showAlert(Resources.bluetoothOffMessage.toCharArray(), null, 6, 0, 0, null, false);
			TextUtils.sleep(7 * 1000);
			AppUi.exitApp();
			return;
		} catch (Throwable t) {
			text = Resources.wizardStep3PartialText;
		}
		AppUi.showAlert(text.toCharArray(), PollPopup.nextLabels, 0, 0, 0, factory.createPage(4), false);
	}
}
