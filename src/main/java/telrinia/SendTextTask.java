package telrinia;

/**
 * Hands the text typed in the input box to the waiting callback, off the event thread.
 */
final class SendTextTask implements Runnable {
	private final String text;

	SendTextTask(AppUi app, String text) {
		this.text = text;
	}

	public final void run() {
		AppUi.callback.onText(text);
	}
}
