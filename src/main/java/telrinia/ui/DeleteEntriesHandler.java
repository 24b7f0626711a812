package telrinia.ui;

import telrinia.AppUi;
import telrinia.SettlementCalculator;
import telrinia.popup.PopupListener;

/**
 * Deletes the flagged entries once confirmed. The count is used only in the message.
 */
final class DeleteEntriesHandler implements PopupListener {
    private boolean[] selected;
    private int count;
    private final MainScreen app;

    public DeleteEntriesHandler(MainScreen app, boolean[] delIndices, int length) {
        this.app = app;
        // Flags match entries by index and are handed over as given.
        this.selected = delIndices;
        this.count = length;
    }

    public final void onChoice(byte choiceId, boolean dismissed) {
        if (choiceId == 0) {
            SettlementCalculator.getInstance().deleteEntries(selected);
            AppUi.showMessage(new StringBuffer().append("\n\nThose ").append(count).append(" Selected Entries were deleted.").toString());
            app.bookList.refresh();
        }
    }
}
