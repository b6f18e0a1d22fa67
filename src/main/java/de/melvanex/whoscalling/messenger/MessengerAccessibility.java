package de.melvanex.whoscalling.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.services.NotificationListener;

/**
 * Third-party Apps whose notifications are forwarded by the NotificationListener.
 */
public class MessengerAccessibility extends Messenger {
    final static String LOGTAG = "MessengerAccessibility";
    final int MAX_MESSAGE_AGE = 15*1000; /* in milliseconds */

    protected String packageName;
    protected MessageReceiver messageReceiver;
    protected Message lastMessage;                  // used for duplicates removal in the message receiver

    public MessengerAccessibility(Context context, String _packageName) {
        super(context);
        this.packageName = _packageName;
        lastMessage = null;
        Log.d(LOGTAG, "Create: " + _packageName);
    }

    /**
     * Called after having registered the listener.
     */
    @Override
    protected void doRegister() {

        // Register for receiving messages
        messageReceiver = new MessageReceiver(this);
        String action = getPackageName() + ".MESSAGE_RECEIVED";
        Log.d(LOGTAG, "registering: " + action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(messageReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        else
            ContextCompat.registerReceiver(context, messageReceiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Called before un-registering the listener.
     */
    @Override
    public void unRegister() {
        // Clean-up the receiver
        try {
            if (messageReceiver != null)
                context.unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            Log.d(LOGTAG, "unRegister: " + getPackageName() + ": " + e.getMessage());
        }
    }

    /** Returns whether the App with the given package name is installed */
    protected boolean appInstalledOrNot(String uri) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (Exception e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Returns whether WhosCalling! has been given the permissions to access notifications from other apps.
     */
    public boolean isAccessibilityEnabled() {
        Log.d(LOGTAG, "isAccessibilityEnabled: " + NotificationListener.isNotificationAccessEnabled(context));
        return NotificationListener.isNotificationAccessEnabled(context);
    }

    @Override
    protected boolean setActiveInternal(Activity act, boolean active) {
        // Check if notification access is allowed
        if (active && !isAccessibilityEnabled()) {
            if (active && !isAccessibilityEnabled()) {
                active = false;
                if (act == null) return false;
                new AlertDialog.Builder(act)
                        .setTitle(R.string.accessibility)
                        .setMessage(context.getString(R.string.enableAccessibility))
                        .setPositiveButton(context.getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // open the notification access settings
                                        Intent intent;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                                            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                        else
                                            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                        act.startActivityForResult(intent, 48879);
                                    }
                                })
                        .setCancelable(true)
                        .setNegativeButton(context.getText(android.R.string.cancel),
                                null).show();
            }
        } else {
            return super.setActiveInternal(act, active);
        }

        return active;
    }

    @Override
    public String getAppTitle() {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(this.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.d(LOGTAG, "getAppTitle: " + e.getMessage());
            return null;
        }

        return pm.getApplicationLabel(ai).toString();
    }

    @Override
    public String getAppKey() {
        return getPackageName();
    }

    /**
     * Returns the App's icon
     */
    public Drawable getDrawable() {
        try {
            return context.getPackageManager().getApplicationIcon(
                    this.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return context.getResources().getDrawable(R.drawable.sym_def_app_icon);
    }

    @Override
    public boolean isActive() {
        return super.isActive() && isAccessibilityEnabled();
    }

    public boolean isInstalled() {
        return this.appInstalledOrNot(this.getPackageName());
    }

    /** The name of the Messenger App's package */
    public String getPackageName() {
        return packageName;
    }

    /**
     * The default text is the first message part (#1).
     */
    public String getText() {
        return settings.getString(getAppKey() + "_text", "#1");
    }

    @Override
    public String getTextTitle() {
        return context.getString(R.string.incomingNotificationTitle);
    }

    @Override
    public String getTextDescription() {
        return context.getString(R.string.incomingNotificationDescription);
    }

    // -----------------------------------------------------------------------------------------
    // Message receiver for each single Messenger.
    // -----------------------------------------------------------------------------------------

    /**
     * Messaging receiver for any message incoming through the action registered in doRegister()
     **/
    public class MessageReceiver extends BroadcastReceiver {
        // The messenger to which this receiver is attached
        private MessengerAccessibility messenger;

        /**
         * Constructor.
         *
         * @param _messenger The MessengerAccessibility to which the receiver relates
         */
        public MessageReceiver(MessengerAccessibility _messenger) {
            messenger = _messenger;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Filter any obvious errors
            if (!intent.getAction().equals(messenger.getPackageName() + ".MESSAGE_RECEIVED"))
                return;

            // Extract the message arguments (notification content from the Intent)
            Message m = new Message(intent.getExtras());
            if (m.getMessages() != null) {
                // Pass message to the app-specific receiver and remove duplicates at the same time
                messenger.onMessageReceived(m);
            }
        }
    }

    /**
     * Called when a new message has been received.
     */
    @Override
    void onMessageReceived(Message newMessage) {
        boolean isChangedMessage = true;

        // Filter duplicate messages over a certain timespan
        if (lastMessage != null) {
            // Compute the current message text if not yet filled in
            if (lastMessage.getText() == null)
                lastMessage.setText(this.processMessage(lastMessage));

            // Compute the text of the new message
            newMessage.setText(this.processMessage(newMessage));

            long timeDiff = newMessage.getTimeStamp().getTime() - lastMessage.getTimeStamp().getTime();
            Log.d(LOGTAG, "equals: " + lastMessage.getText().equals(newMessage.getText()) + ", diff: " + timeDiff);
            isChangedMessage = !lastMessage.getText().equals(newMessage.getText()) ||
                    timeDiff >= MAX_MESSAGE_AGE;
        }

        if (isChangedMessage) {
            // keep message & text until the next message arrives
            lastMessage = new Message(newMessage);
            super.onMessageReceived(newMessage);
        }
    }
}
