package telrinia.ui;

import telrinia.AppUi;
import telrinia.RecordStorage;
import telrinia.SettlementCalculator;
import telrinia.SettlementState;
import telrinia.popup.PopupListener;

/**
 * Closes the book but carries the current balances into the new one.
 */
final class CarryOverHandler implements PopupListener {
    private final MainScreen app;

    CarryOverHandler(MainScreen app) {
        this.app = app;
    }

    public final void onChoice(byte choiceId, boolean dismissed) {
        if (choiceId == 0) {
            // Balances must be read before clear() empties the calculator, or nothing would be
            // left to carry forward.
            float[] deficits = SettlementCalculator.getInstance().computeBalances();
            RecordStorage.getInstance().rotateHistoryStore();
            RecordStorage.getInstance().savePool(deficits);
            SettlementCalculator.getInstance().clear();
            SettlementState.getInstance().resetDays();
            AppUi.showFatalMessage("Success\n\nAccount is closed now.\n\n A new Account book is opened\n\nCurrent results have been carried Fwd to new book");
            app.bookList.refresh();
        }
    }
}
