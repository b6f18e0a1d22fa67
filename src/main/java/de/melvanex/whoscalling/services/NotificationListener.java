/*
 * Forwards each notification that another app posts as a broadcast meant only for this app. The
 * broadcast carries the title and text as plain strings, and its action is derived from the
 * sender's package. The static check reads the system's list of enabled notification listeners, so
 * it can tell whether access has been granted without the service running.
 */
package de.melvanex.whoscalling.services;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * Receives the notifications of other apps and passes each one on as the broadcast
 * "&lt;package&gt;.MESSAGE_RECEIVED" to this app's MessengerAccessibility receivers.
 */
public class NotificationListener extends NotificationListenerService {

    private static final String LOG = "NotificationListener";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Skipping the app's own notifications keeps its own notices from being fed back in and
        // announced.
        if (sbn == null || getPackageName().equals(sbn.getPackageName()))
            return;

        // The action names the sender, e.g. package "a.b" gives "a.b.MESSAGE_RECEIVED", so each
        // receiver picks up one app's notifications by action.
        Intent intent = new Intent(sbn.getPackageName() + ".MESSAGE_RECEIVED");
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        Bundle extras = sbn.getNotification().extras;
        if (extras != null) {
            CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
            // toString() drops styling spans, and an absent title or text leaves its extra out
            // entirely instead of storing null.
            if (title != null)
                intent.putExtra(Notification.EXTRA_TITLE, title.toString());
            if (text != null)
                intent.putExtra(Notification.EXTRA_TEXT, text.toString());
        }
        Log.d(LOG, "onNotificationPosted: " + intent.getAction());
        sendBroadcast(intent);
    }

    /**
     * Whether the user has granted this listener notification access, i.e. the system's list of
     * enabled notification listeners names it.
     */
    public static boolean isNotificationAccessEnabled(Context context) {
        // The value is a colon-separated list of flattened component names, or null when no
        // listener is enabled.
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (enabled == null)
            return false;
        ComponentName self = new ComponentName(context, NotificationListener.class);
        for (String name : enabled.split(":")) {
            // A malformed entry unflattens to null, which never equals this component.
            if (self.equals(ComponentName.unflattenFromString(name)))
                return true;
        }
        return false;
    }
}
