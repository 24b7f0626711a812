package telrinia.ui;

import javax.microedition.lcdui.Canvas;

import telrinia.popup.PollPopup;

/**
 * Canvas that holds one PollPopup, null until set.
 */
public abstract class CommandCanvas extends Canvas {
    private PollPopup popup;

    public final PollPopup getPopup() {
        return popup;
    }

    public final void setPopup(PollPopup popup) {
        this.popup = popup;
    }
}
