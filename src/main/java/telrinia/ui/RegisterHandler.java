package telrinia.ui;

import telrinia.popup.PopupListener;

/**
 * Choice 0 opens the registration page.
 */
final class RegisterHandler implements PopupListener {
    RegisterHandler(MainScreen mainscreen) {
    }

    public final void onChoice(byte choiceId, boolean dismissed) {
        if (choiceId == 0) {
            MainScreen.getInstance().showPage("regPage");
        }
    }
}
