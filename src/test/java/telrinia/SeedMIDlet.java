package telrinia;

import javax.microedition.midlet.MIDlet;

/**
 * Test code: sets a phone up behind the expiry, as the first run would. It runs the wizard's
 * compatibility test, then saves the profile as "Create Profile" (main) or an import (sub) does.
 * System properties: seed.name, seed.names ("Ann;Bob;Cindy;"), seed.role (server/client).
 */
public final class SeedMIDlet extends MIDlet {
	protected void startApp() {
		new DiscoverableTask(PageFactory.getInstance()).run();
		boolean server = !"client".equals(System.getProperty("seed.role"));
		RecordStorage.getInstance().saveState(System.getProperty("seed.profile", "1765900000000"),
				System.getProperty("seed.name"), System.getProperty("seed.names"), server);
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
