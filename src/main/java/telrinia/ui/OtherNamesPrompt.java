package telrinia.ui;

import telrinia.AppUi;
import telrinia.popup.PopupListener;

/**
 * Opens on any choice, including dismissal. The box is prefilled with the names entered last time.
 */
final class OtherNamesPrompt implements PopupListener {
    private final MainScreen app;

    OtherNamesPrompt(MainScreen app) {
        this.app = app;
    }

    public final void onChoice(byte choiceId, boolean dismissed) {
        AppUi.showInputBox("Comma seperated other names", MainScreen.otherNamesText.toCharArray(), 160, 0,
            new OtherNamesHandler(app));
    }
}
