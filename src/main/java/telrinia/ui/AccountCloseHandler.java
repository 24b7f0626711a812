package telrinia.ui;

import telrinia.AppUi;
import telrinia.RecordStorage;
import telrinia.SettlementCalculator;
import telrinia.SettlementState;
import telrinia.popup.PopupListener;

/**
 * Closes the account book on choice 0, without carrying balances into the new book.
 */
final class AccountCloseHandler implements PopupListener {
    private final MainScreen app;

    AccountCloseHandler(MainScreen app) {
        this.app = app;
    }

    public final void onChoice(byte choiceId, boolean dismissed) {
        // Only choice 0 confirms; other choices and dismissal leave the book as it is.
        if (choiceId == 0) {
            SettlementCalculator.getInstance().clear();
            RecordStorage.getInstance().rotateHistoryStore();
            SettlementState.getInstance().resetDays();
            AppUi.showMessage("\n\nAccount is closed now.\n\n A new Account book is opened\n\n");
            app.bookList.refresh();
        }
    }
}
