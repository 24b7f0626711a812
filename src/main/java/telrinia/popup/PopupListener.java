/*
 * Receives a popup's result: either a choice index or the popup id, and whether the timer ran out.
 */
package telrinia.popup;

public interface PopupListener {
	public void onChoice(byte choice, boolean timedOut);
}
