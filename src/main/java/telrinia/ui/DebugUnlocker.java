package telrinia.ui;

import java.util.Date;

import telrinia.AppUi;
import telrinia.SettlementState;
import telrinia.TextUtils;

/**
 * Saves the entered description, and a matching phrase turns on verbose mode.
 */
final class DebugUnlocker implements InputCallback {
    DebugUnlocker(MainScreen mainscreen) {
    }

    public final void onDate(Date date) {
    }

    public final void onText(String text) {
        MainScreen.entryDescription = TextUtils.stripSymbols(text);
        // Compared after symbols are stripped, ignoring case. Nothing here turns verbose off
        // again.
        if (MainScreen.entryDescription.equalsIgnoreCase("DEBUG_PASSPHRASE")) {
            SettlementState.verbose = true;
            AppUi.showMessage("DEBUG_MODE activated !!!");
        }
    }
}
