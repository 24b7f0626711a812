package telrinia;

import telrinia.popup.PollPopup;
import telrinia.popup.PopupListener;

/**
 * Wizard page 1: after the welcome, shows step 1 (turn Bluetooth on).
 */
final class ShowHelpTask implements PopupListener {
	private final PageFactory factory;

	ShowHelpTask(PageFactory factory) {
		this.factory = factory;
	}

	public final void onChoice(byte choice, boolean timedOut) {
		AppUi.showAlert(Resources.wizardStep1Text.toCharArray(), PollPopup.nextLabels, 0, 0, 0, factory.createPage(2), false);
	}
}
