package telrinia.ui;

import java.util.Date;

import telrinia.AppUi;
import telrinia.TextUtils;

/**
 * Parses a comma-separated name list. It shows a numbered preview, then keeps the names as a
 * semicolon-separated string.
 */
final class OtherNamesHandler implements InputCallback {
    OtherNamesHandler(MainScreen mainscreen) {
    }

    public final void onDate(Date date) {
    }

    public final void onText(String text) {
        MainScreen.otherNamesText = text;
        // A trailing comma makes the comma count equal the name count: "a,b" becomes "a,b," and
        // gives 2.
        if (!text.endsWith(",")) {
            text = text + ',';
        }
        int numNames = TextUtils.countChar(text, ',');
        MainScreen.nameList = TextUtils.split(text, ',');
        // Room for about ten characters plus a separator per name.
        MainScreen.otherNames = new StringBuffer(numNames * 10 + numNames);
        MainScreen.shortNamesOk = true;
        for (int n = 0; n < numNames; n++) {
            String name = TextUtils.stripSymbols(MainScreen.nameList[n]);
            MainScreen.otherNames.append("" + (n + 1) + ". " + name + "\n");
            if (name.length() > 8) {
                MainScreen.shortNamesOk = false;
            }
        }
        if (!MainScreen.shortNamesOk) {
            AppUi.showMessage("Pls use only 8 letters per name");
        } else {
            AppUi.showFatalMessage("Entered names are\n\n" + MainScreen.otherNames.toString() + "\nPls correct if needed.");
        }
        // Rebuilt even when a name is over 8 letters, so long names are still stored.
        MainScreen.otherNames = new StringBuffer(numNames * 10 + numNames);
        for (int k = 0; k < numNames; k++) {
            MainScreen.otherNames.append(TextUtils.stripSymbols(MainScreen.nameList[k]) + ";");
        }
    }
}
