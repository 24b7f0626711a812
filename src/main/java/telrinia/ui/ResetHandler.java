package telrinia.ui;

import telrinia.popup.PopupListener;

/**
 * Choice 0 triggers a sync; anything else does nothing.
 */
final class ResetHandler implements PopupListener {
    private final MainScreen app;

    ResetHandler(MainScreen app) {
        this.app = app;
    }

    public final void onChoice(byte choiceId, boolean dismissed) {
        if (choiceId == 0) {
            MainScreen.triggerSync(app);
        }
    }
}
