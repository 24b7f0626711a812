package telrinia.ui;

import java.util.Date;

/**
 * Result sink for input boxes. Implementations leave the unused method empty.
 */
public interface InputCallback {
    void onText(String text);

    void onDate(Date date);
}
