package telrinia.ui;

import java.util.Date;

import telrinia.AppUi;
import telrinia.SettlementState;
import telrinia.TextUtils;

/**
 * Checks a typed licence key. Every attempt counts, including a correct one, and the fifth failure
 * closes the app.
 */
final class KeyVerifier implements InputCallback {
    private final MainScreen app;

    KeyVerifier(MainScreen mainscreen) {
        app = mainscreen;
    }

    public final void onDate(Date date) {
    }

    public final void onText(String text) {
        MainScreen.pendingNote = text;
        // Incremented before the check, so the fifth wrong key reaches the limit below.
        MainScreen.counter++;
        try {
            // Keys for this week and next are both accepted, so a key made just before the week
            // changes still works.
            String currentKey = TextUtils.decodeWithKey(SettlementState.getInstance().getCodeSuffix(), TextUtils.getSegment(TextUtils.currentWeekNumber()));
            String nextKey = TextUtils.decodeWithKey(SettlementState.getInstance().getCodeSuffix(), TextUtils.getSegment(TextUtils.currentWeekNumber() + 1));
            if (currentKey.equalsIgnoreCase(MainScreen.pendingNote) || nextKey.equalsIgnoreCase(MainScreen.pendingNote)) {
                SettlementState.getInstance().markBuyLetHimUse();
                MainScreen.getInstance().updateLicenceItems();
                app.showPage("mainPage");
                app.screenManager.refreshView();
                AppUi.showMessage(app.registrationThanks);
            } else if (MainScreen.counter >= 5) {
                String message = "Number of attempts exceeded max limit.\nTelriNia will close now";
                AppUi.showAlert(message.toCharArray(), null, 5, 0, 0, null, false);
                TextUtils.sleep(5000L);
                AppUi.exitApp();
            } else {
                AppUi.showMessage("Wrong key");
            }
        } catch (Throwable e) {
            AppUi.showMessage(app.errorMessage);
        }
    }
}
