/*
 * Callback for the sync layer's named link events and its messages for the user.
 */
package telrinia.sync;

public interface EventListener {

	abstract void onEvent(String eventName, Object param1, Object param2);

	abstract void onMessage(String msg);
}
