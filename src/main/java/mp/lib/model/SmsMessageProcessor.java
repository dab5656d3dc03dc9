/*
 * Payment processor that sends a Payment as an SMS and listens for incoming SMS and sent-status
 * broadcasts. start() registers both receivers on the application context, and stop() unregisters
 * them, so start() must run before a payment is processed. processPayment hands the work to a
 * ValidationThread, which validates and saves the message, calls sendMessage and then polls the
 * purchase status. The static match helpers test incoming SMS text against a Payment's failure and
 * confirmation strings.
 */
package mp.lib.model;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.Map;

import mobilepay.Statistics;
import mp.lib.Logger;
import mp.lib.SmsSender;

/**
 * Sends SMS messages to their destinations and waits for
 * delivery reports.
 * <p/>
 * <p>
 * At the highest level processor sends a {@link Payment} and
 * expects to receive a delivery report or a failure.
 * </p>
 * <p/>
 * <p>
 * In order to successfully work, the processor should
 * be registered and unregistered.
 * </p>
 */
public class SmsMessageProcessor extends BasePaymentProcessor {

    // intent listeners
    private BroadcastReceiver     smsReceiver      = null;
    private BroadcastReceiver     deliveryReceiver = null;

    volatile boolean              active;

    @Override
    public void processPayment(Payment message, Map extra) {
        super.processPayment(message, extra);
        Logger.internal.debug("SmsMessageProcessor send");

        // validate and send the message on a background thread
        secondaryThread = new ValidationThread(this, message);
        // The call returns at once; later failures are reported through the processor's listener
        // from the thread.
        secondaryThread.start();
    }

    @Override
    public void stop() {
        Logger.internal.debug("SmsMessageProcessor unRegisterReceiver");
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is only logged here.
        try {
            if (smsReceiver != null) {
                context.getApplicationContext().unregisterReceiver(smsReceiver);
            }
            if (deliveryReceiver != null) {
                context.getApplicationContext().unregisterReceiver(deliveryReceiver);
            }
        } catch (IllegalArgumentException ex) {
            Logger.internal.warn("SmsMessageProcessor unRegisterReceiver", ex);
        }
        // Both fields are cleared even after an exception, so a later start() registers fresh
        // receivers.
        smsReceiver = null;
        deliveryReceiver = null;
    }

    @Override
    public void start() {
        Logger.internal.debug("SmsMessageProcessorProcessor RegisterReceiver");
        // A repeated start() while either receiver exists only warns, so receivers are never
        // registered twice.
        if (smsReceiver != null || deliveryReceiver != null) {
            Logger.internal.warn("Repeated call of SmsMessageProcessorProcessor.RegisterReceiver()");
        } else {
            smsReceiver = new SmsReceiver(this);
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // A priority of 999 puts this receiver ahead of lower-priority receivers for the
            // ordered SMS broadcast.
            filter.setPriority(999);
            context.getApplicationContext().registerReceiver(smsReceiver, filter);
            deliveryReceiver = new SentStatusReceiver(this);
            // This action matches the intent built in sendMessage, so sent-status broadcasts reach
            // this receiver.
            context.getApplicationContext().registerReceiver(deliveryReceiver, new IntentFilter("com.fortumo.android.intent.MESSAGE_DELIVERY"));
        }
    }

    protected void sendMessage(Payment message) {
        // The SMS text can differ per operator, so the current operator code selects it.
        String operatorCode = Statistics.getOperatorCode(context);
        String text = message.getText(operatorCode);
        Intent sentIntent = new Intent("com.fortumo.android.intent.MESSAGE_DELIVERY");
        sentIntent.putExtra("com.fortumo.android.extra.MESSAGE_ID", message.getMessageId());
        // With request code 0 and FLAG_UPDATE_CURRENT every send reuses one PendingIntent, and its
        // message id extra is replaced by the latest one.
        PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // No delivery intent is passed, so only the sent status is reported back.
        SmsSender.sendSms(message.getRecipient(), text, sentPendingIntent, null);
    }

    @Override
    public void onStatusUpdate(String messageId, String tag) {
        // NOP
    }

    /**
     * contains() is a plain substring test, not a regex; the pattern is checked only when it is
     * non-empty.
     */
    public static boolean matchesFailure(String message, Payment operation) {
        return message.contains(operation.getFailureText())
                || (!TextUtils.isEmpty(operation.getFailurePattern()) && message.contains(operation.getFailurePattern()));
    }

    public static boolean matchesConfirmation(String message, Payment operation) {
        return message.contains(operation.getConfirmationText())
                || (!TextUtils.isEmpty(operation.getConfirmationPattern()) && message.contains(operation.getConfirmationPattern()));
    }
}
