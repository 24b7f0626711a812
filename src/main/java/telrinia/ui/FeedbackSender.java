package telrinia.ui;

import java.util.Date;

import telrinia.AppUi;
import telrinia.SettlementState;
import telrinia.TextUtils;
import telrinia.sms.SmsSendListener;
import telrinia.sms.SmsSender;

/**
 * Sends typed feedback by SMS and reports the outcome.
 */
final class FeedbackSender implements InputCallback, SmsSendListener {
    FeedbackSender(MainScreen mainscreen) {
    }

    public final void onDate(Date date) {
    }

    public final void onText(String text) {
        try {
            // In verbose mode the first line of the text gives the destination. Otherwise a fixed
            // lookup key is used.
            if (SettlementState.verbose) {
                // first line holds "address:port"
                String[] lines = TextUtils.split(text + '\n', '\n');
                String[] parts = TextUtils.split(lines[0] + ':', ':');
                String address = parts[0];
                String port = parts[1];
                // The whole text, first line included, is sent after "feedbk=".
                SmsSender.getInstance(this).sendOnPort(address, port, "feedbk=" + text);
            } else {
                String address = SettlementState.firstLookupKey;
                SmsSender.getInstance(this).send(address, "feedbk=" + text);
            }
        } catch (Throwable e) {
            AppUi.showMessage("Oops.. Error " + e.toString());
        }
    }

    /**
     * False is reported to the user as a permission refusal.
     */
    public final void onSendResult(boolean sent) {
        if (sent) {
            AppUi.showMessage("Thanks\nfor the feedback !!!");
        } else {
            AppUi.showMessage("Sending Failed. \nPermission denied by user\n");
        }
    }
}
