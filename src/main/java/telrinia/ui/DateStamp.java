package telrinia.ui;

import java.util.Date;

/**
 * Records a chosen date as a short label and a day number.
 */
final class DateStamp implements InputCallback {
    DateStamp(MainScreen mainscreen) {
    }

    public final void onText(String text) {
    }

    public final void onDate(Date date) {
        MainScreen.entryDate = date.toString();
        // Date.toString() starts with weekday, month and day, so 11 characters keep "EEE MMM dd ".
        if (MainScreen.entryDate.length() > 11) {
            MainScreen.entryDate = MainScreen.entryDate.substring(0, 11);
        }
        // Whole days since the epoch, at 86,400,000 ms per day.
        MainScreen.entryDay = date.getTime() / 86400000L;
    }
}
