package telrinia.ui;

import java.util.Date;

import telrinia.TextUtils;

/**
 * Stores the entered text as the profile id, symbols stripped.
 */
final class TitleLoader implements InputCallback {
    TitleLoader(MainScreen mainscreen) {
    }

    public final void onDate(Date date) {
    }

    public final void onText(String text) {
        MainScreen.profileId = TextUtils.stripSymbols(text);
    }
}
