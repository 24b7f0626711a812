package telrinia;

/**
 * Hands the date picked in the date form to the waiting callback, off the event thread.
 */
final class SendDataTask implements Runnable {
	private final AppUi app;

	SendDataTask(AppUi app) {
		this.app = app;
	}

	public final void run() {
		AppUi.callback.onDate(app.spendingDate);
	}
}
