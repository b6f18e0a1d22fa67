/*
 * Builds and posts notifications that open a given activity when tapped, and cancels them by id.
 * addNotification gets the system notification service, registers the app's channel on Android 8
 * and later, wraps an intent for the activity in a PendingIntent keyed by the notification id, and
 * posts under that same id. removeNotification cancels by id, so callers pair the two calls
 * through a shared id. Both methods do nothing when the service is unavailable.
 */
package de.melvanex.whoscalling.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import de.melvanex.whoscalling.R;

/**
 * Posts and removes notifications that open an activity of the app.
 */
public class NotificationUtils {

    /**
     * The builder below refers to the channel by this id, so it must match the id of the channel
     * created here.
     */
    private static final String CHANNEL_ID = "WhosCallingNotifications";

    /**
     * Posts notification id, which opens activity (with extras when not null) and goes away when
     * tapped.
     */
    public static void addNotification(Context context, Class<?> activity, Bundle extras, int id,
                                       int titleRes, int textRes) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the service nothing can be posted, so the call returns quietly.
        if (manager == null)
            return;
        // Channels exist only from Android 8 on; creating a channel that already exists does no
        // harm, so this runs on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, activity);
        if (extras != null)
            intent.putExtras(extras);
        // Android 6 and later get an immutable PendingIntent; older versions use
        // FLAG_UPDATE_CURRENT, so new extras replace those of an earlier intent with the same
        // request code.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        // The notification id doubles as request code, so notifications with different ids get
        // separate PendingIntents with their own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(titleRes))
                .setContentText(context.getString(textRes))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Posting again with an id already shown replaces that notification instead of adding a
        // second one.
        manager.notify(id, builder.build());
    }

    /**
     * Cancels what addNotification posted under the same id; an id with nothing shown is ignored.
     */
    public static void removeNotification(Context context, int id) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(id);
    }
}
