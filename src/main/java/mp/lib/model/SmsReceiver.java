/*
 * Matches incoming SMS messages against pending payments. It snapshots the shared pending list,
 * then checks each message part against every payment still at status 1. A confirmation marks it
 * 2; a reply containing the opt-in keyword is stored; a failure text marks it 3 and locks and
 * refreshes that service's XML. Confirmation and failure both remove the payment from the list and
 * release the processor's timer, waking the payment thread.
 */
package mp.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mobilepay.Statistics;
import mp.lib.DeviceInfo;
import mp.lib.Logger;

class SmsReceiver extends BroadcastReceiver {

    final SmsMessageProcessor processor;

    SmsReceiver(SmsMessageProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.internal.debug("SmSMessageProcessor : onReceive");
        try {
            // Get Payment from pending payments: gets list of copy of pending
            // payments to avoid concurency errors and speed up processing.
            List<Payment> copy = new LinkedList<Payment>();
            // Working on a copy keeps the list lock short, so the payment thread and the other
            // receiver are not blocked while messages are matched.
            synchronized (BasePaymentProcessor.pendingPayments) {
                copy.addAll(BasePaymentProcessor.pendingPayments);
            }
            // Each PDU is decoded and matched on its own, so a message split into parts is checked
            // part by part; missing extras or a missing pdus array throw and are only logged
            // below.
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            for (Object pdu : pdus) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                if (TextUtils.isEmpty(sms.getMessageBody())) {
                    continue;
                }
                // One body can match several pending payments; the loop does not stop at the first
                // match.
                for (Payment payment : copy) {
                    // The status check keeps a later part or message from acting on a payment an
                    // earlier iteration already confirmed or failed.
                    if (payment.getBillingStatus() != 1) {
                        continue;
                    }
                    String response = sms.getMessageBody();
                    if (SmsMessageProcessor.matchesConfirmation(response, payment)) {
                        Logger.internal.debug("Confirmation received via SMS, payment completed");
                        if (!processor.active) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("service id", payment.getServiceId());
                            Statistics.logEvent("purchase sms received", map);
                        }
                        acknowledgeSms(pdus.length);
                        synchronized (payment) {
                            payment.setBillingStatus(2);
                            payment.save(processor.database);
                        }
                        processor.timer.release(); // payment info appeared, we can stop waiting
                        synchronized (BasePaymentProcessor.pendingPayments) {
                            BasePaymentProcessor.pendingPayments.remove(payment);
                        }
                    } else if ((payment.getDoubleOptinType() == 1
                            || payment.getDoubleOptinType() == 3)
                            && !TextUtils.isEmpty(payment.getOptinKeyword())
                            && response.contains(payment.getOptinKeyword())) {
                        // Opt-in replies apply only to types 1 and 3 and need a non-empty keyword
                        // found in the body; the status stays 1 and the timer is not released, so
                        // the payment keeps waiting for confirmation.
                        acknowledgeSms(pdus.length);
                        Logger.internal.debug("Optin message received, sending response");
                        if (payment.getDoubleOptinType() == 3) {
                            Logger.internal.debug("(PS: Optin message was optional)");
                        }

                        synchronized (payment) {
                            payment.setOptinResponse(response);
                            payment.save(processor.database);
                        }
                    }
                    else if (SmsMessageProcessor.matchesFailure(response, payment)) {
                        acknowledgeSms(pdus.length);
                        Logger.internal.debug("Error confrmation SMS received - probably old XML?");
                        synchronized (payment) {
                            payment.setBillingStatus(3);
                            payment.save(processor.database);
                        }
                        // lock old xml to get up-to-date one
                        BigXmlServiceLoader bigXmlFetcher = new BigXmlServiceLoader(
                                context,
                                payment.getServiceId(),
                                payment.getServiceName());
                        // Locking makes later offline loads of this service return null until a
                        // successful fetch rewrites the cache.
                        bigXmlFetcher.lockBigXml();

                        // also induce xml synchronization with server
                        ServiceInfoUpdater updater = new ServiceInfoUpdater(context, payment.getServiceId(), payment.getServiceName(), DeviceInfo.getSimInfo(context));
                        updater.update();

                        synchronized (BasePaymentProcessor.pendingPayments) {
                            BasePaymentProcessor.pendingPayments.remove(payment);
                        }
                        processor.timer.release(); // error response appeared, we can stop waiting
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends handling of this broadcast; payments already updated keep their
            // new state.
            Logger.logException(e);
        }
    }

    /**
     * Does nothing.
     */
    private void acknowledgeSms(int messagesCount) {
    }
}
