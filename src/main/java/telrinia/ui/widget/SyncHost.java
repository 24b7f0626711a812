package telrinia.ui.widget;

/**
 * What the screen answers to a Bluetooth sync: the end-of-sync options and its outcome.
 */
public interface SyncHost {
	void showSyncOptions();

	void showSyncFinished(String result);

	void showSyncError(String message);
}
