package telrinia.ui;

import java.util.Date;

import telrinia.TextUtils;

/**
 * Stores the entered text as the user name, symbols stripped.
 */
final class ValueLoader implements InputCallback {
    ValueLoader(MainScreen mainscreen) {
    }

    public final void onDate(Date date) {
    }

    public final void onText(String text) {
        MainScreen.userName = TextUtils.stripSymbols(text);
    }
}
