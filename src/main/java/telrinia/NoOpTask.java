package telrinia;

import telrinia.popup.PopupListener;

/**
 * Wizard page 4: the last step's Next. The wizard ends and the setup page under it takes over.
 */
final class NoOpTask implements PopupListener {
	NoOpTask(PageFactory factory) {
	}

	public final void onChoice(byte choice, boolean timedOut) {
		// nothing more to show
	}
}
