/*
 * Turns SMS_RECEIVED broadcasts into SmsMessage objects and hands each one with a non-empty body
 * to a listener. Messages that arrive while no listener is set are queued, and setListener
 * delivers them in arrival order once a non-null listener is given.
 */
package mp.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.Queue;

import mp.lib.Logger;

/**
 * Used internally to watch for and parse incoming SMS messages
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

	public interface SmsListener {
        public boolean onMessage(SmsMessage msg);
	}

	private SmsListener listener = null;
	private Queue<SmsMessage> pendingMessages = new LinkedList<SmsMessage>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are logged and ignored.
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			Logger.internal.error("SmsBroadcastReceiver.onReceive : invalid broadcast "	+ intent.getAction());
			return;
		}

		// Any exception, such as missing extras or a bad PDU, is logged and skips the remaining
		// PDUs of this broadcast.
		try {
			Object pdus[] = (Object[]) intent.getExtras().get("pdus");

			// Each PDU becomes its own SmsMessage, so a multipart SMS reaches the listener in
			// parts.
			for (Object pdu : pdus) {
				byte[] data = (byte[])pdu;
				SmsMessage sms = SmsMessage.createFromPdu(data);
				if(TextUtils.isEmpty(sms.getMessageBody())) {
				    continue;
                }

                if(listener!=null) {
				    boolean handled = listener.onMessage(sms);
                    if(handled) {
                        notifyHandled(pdus.length);
                    }
                } else {
                    pendingMessages.add(sms);
                }
			}
		} catch (Exception e) {
            Logger.logException(e);
		}
	}

    public void setListener(SmsListener listener) {
        this.listener = listener;
        if(listener!=null) {
            // poll() removes each message as it is delivered, so a queued message reaches a
            // listener only once; the return value is ignored here.
            while(!pendingMessages.isEmpty()) {
                listener.onMessage(pendingMessages.poll());
            }
        }
	}

    private void notifyHandled(int length) {

    }

}
