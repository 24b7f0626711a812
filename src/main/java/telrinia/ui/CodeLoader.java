package telrinia.ui;

import java.util.Date;

/**
 * Stores the entered text as the amount, unstripped.
 */
final class CodeLoader implements InputCallback {
    CodeLoader(MainScreen mainscreen) {
    }

    public final void onDate(Date date) {
    }

    public final void onText(String text) {
        MainScreen.entryAmount = text;
    }
}
