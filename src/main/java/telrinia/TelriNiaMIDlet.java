package telrinia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application's start: hands the MIDlet and its display to AppUi once.
 */
public final class TelriNiaMIDlet extends MIDlet {

	private static TelriNiaMIDlet instance = null;

	private boolean started = false;

	public TelriNiaMIDlet() {
		instance = this;
	}

	public static TelriNiaMIDlet getInstance() {
		return instance;
	}

	protected final void startApp() {
		// startApp comes again after every pause; the app is set up only the first time.
		if (!started) {
			started = true;
			AppUi.start(this, Display.getDisplay(this));
		}
	}

	protected final void pauseApp() {
		// Nothing is held that a pause should release.
	}

	protected final void destroyApp(boolean unconditional) {
		PlayerPool.releaseAll();
	}
}
