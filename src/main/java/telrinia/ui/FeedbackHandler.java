package telrinia.ui;

import telrinia.AppUi;
import telrinia.popup.PopupListener;

final class FeedbackHandler implements PopupListener {
    private final MainScreen app;

    FeedbackHandler(MainScreen mainscreen) {
        app = mainscreen;
    }

    /**
     * Only choice 0 opens the feedback box.
     */
    public final void onChoice(byte choiceId, boolean dismissed) {
        if (choiceId != 0) {
            return;
        }
        try {
            AppUi.showInputBox("FeedBack", "".toCharArray(), 150, 0, new FeedbackSender(app));
        } catch (Throwable e) {
            AppUi.showFatalMessage("Oops.. Error\n\n" + e.toString());
        }
    }
}
