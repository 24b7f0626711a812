/*
 * Whatever button closed the previous popup, shows step 2's text with the Next labels and passes
 * the factory's page 3 as what follows it.
 */
package telrinia;

import telrinia.popup.PollPopup;
import telrinia.popup.PopupListener;

/**
 * Wizard page 2: shows step 2, which announces the compatibility test.
 */
final class ShowMessageTask implements PopupListener {
	private final PageFactory factory;

	ShowMessageTask(PageFactory factory) {
		this.factory = factory;
	}

	public final void onChoice(byte choice, boolean timedOut) {
		AppUi.showAlert(Resources.wizardStep2Text.toCharArray(), PollPopup.nextLabels, 0, 0, 0, factory.createPage(3), false);
	}
}
