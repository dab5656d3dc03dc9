/*
 * Sends one plain text SMS through the default SmsManager, logging the recipient first. The two
 * intents report sending and delivery.
 */
package mp.lib;

import android.app.PendingIntent;
import android.telephony.SmsManager;

public class SmsSender {
    public static void sendSms(String to, String text, PendingIntent sent, PendingIntent delivered) {
        Logger.internal.debug("sending SMS to " + to);
        SmsManager.getDefault().sendTextMessage(to, null, text, sent, delivered);
    }
}
