package de.melvanex.whoscalling.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.SmsMessage;

import de.melvanex.whoscalling.R;

/**
 * Messenger for SMS.
 * <p>
 *     Inherits from Messenger providing the SMS-specific extensions like
 *     reading defaults from the general SMS preferences.
 * </p>
 */

public class MessengerSms extends Messenger {

    private MessageReceiver messageReceiver;

    public MessengerSms(Context context) {
        super(context);
    }

    @Override
    protected void doRegister() {
        // Register for receiving messages
        if (hasPermission()) {
            messageReceiver = new MessageReceiver();
            context.registerReceiver(messageReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        }
    }

    @Override
    public void unRegister() {
        // Clean up
        if (messageReceiver != null)
            context.unregisterReceiver(messageReceiver);
    }

    @Override
    public String getAppTitle() {
        return "SMS";
    }

    /** Used by the GUI to enter the Preferences edit Text. */
    public String getText() {
        return settings.getString(getAppKey() + "_text", settings.getString("textSmsPref", settings.getResources().getString(R.string.incomingMessagesText)));
    }

    /**
     * The Apps's icon
     */
    public Drawable getDrawable() {
        return context.getResources().getDrawable(R.drawable.ic_launcher_smsmms);
    }

    @Override
    public String getTextTitle() {
        return context.getString(R.string.incomingMessagesTitle);
    }

    @Override
    public String getTextDescription() {
        return context.getString(R.string.incomingMessagesDescription);
    }

    @Override
    public int getPause() {
        return settings.getInt(getAppKey() + "_pause", settings.getInt("SmsPauseInitial", SMS_PAUSE_INITIAL_DEF));
    }

    @Override
    public boolean hasPermission() {
        return context.checkCallingOrSelfPermission(android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public String getAppKey() {
        return "SMS";
    }

    // -----------------------------------------------------------------------------------------
    // Message receiver of this Messenger
    // -----------------------------------------------------------------------------------------

    /**
     * Receiver that listens for text messages and passes on the sender of the first PDU.
     **/
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Filter any obvious errors
            if (!intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
                return;

            // Extract the contents and pass on to Messenger.onMessageReceived
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            Object[] pdusObj = (Object[]) bundle.get("pdus");
            if (pdusObj.length > 0) {
                SmsMessage currentMessage = SmsMessage.createFromPdu((byte[])pdusObj[0]);
                if (currentMessage == null)
                    return;

                String phoneNumber = currentMessage.getOriginatingAddress();

                MessengerSms.this.onMessageReceived(new Message(getAppKey(), phoneNumber));
            }
        }
    }
}
