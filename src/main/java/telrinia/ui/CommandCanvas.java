package telrinia.ui;

import javax.microedition.lcdui.Canvas;

import telrinia.popup.PollPopup;

/**
 * Canvas that holds one PollPopup, null until set.
 */
public abstract class CommandCanvas extends Canvas {
    private PollPopup listener;

    public final PollPopup getListener() {
        return listener;
    }

    public final void setListener(PollPopup popup) {
        listener = popup;
    }
}
