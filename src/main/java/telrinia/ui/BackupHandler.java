package telrinia.ui;

import telrinia.Platform;
import telrinia.SettlementState;
import telrinia.bluetooth.ExportSession;
import telrinia.popup.PopupListener;

/**
 * Choice 0 sets the enabled flag and then starts an import session.
 */
final class BackupHandler implements PopupListener {
    BackupHandler(MainScreen mainscreen) {
    }

    public final void onChoice(byte choiceId, boolean dismissed) {
        if (choiceId == 0) {
            SettlementState.bluetoothBusy = true;
            new ExportSession(ExportSession.MODE_IMPORT, Platform.getDisplay(), MainScreen.getInstance());
        }
    }
}
