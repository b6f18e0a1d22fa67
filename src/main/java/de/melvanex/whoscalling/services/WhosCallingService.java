/*
 * The Android service that keeps the app running in the background. It does no work of its own;
 * speech is handled by TTSManager. onCreate decides whether to run in the foreground with a
 * low-priority, hidden-on-lockscreen notification. onStartCommand stops the service unless the
 * global switch is on and a messenger is active, and otherwise asks the system to restart it after
 * it is killed.
 */
package de.melvanex.whoscalling.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.activity.ActivityWhosCalling;
import de.melvanex.whoscalling.messenger.MessengerFactory;

public class WhosCallingService extends Service {

    private static final String LOG                 = "WhosCallingService";
    /**
     * Used as the foreground notification id and appended to the channel id, which gives the id
     * WhosCallingService1336.
     */
    private static final int    SERVICE_ID          = 1336;
    
    public WhosCallingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG, "onCreate");
        // The default for foregroundServicePref comes from the is_o_or_later resource, so whether
        // foreground mode is on by default depends on the resource value chosen for the device.
        if (GlobalSettings.getInstance(getApplicationContext()).getBoolean("foregroundServicePref", getResources().getBoolean(R.bool.is_o_or_later))) {
            startInForeground();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startInForeground();
            stopSelf();
        }
    }
    
    @Override
    public void onDestroy() {
        Log.d(LOG, "onDestroy");
        super.onDestroy();

        Log.d(LOG, "Service destroyed");
    }

    private boolean shouldRun() {
        return GlobalSettings.getInstance(getApplicationContext()).isGlobalEnabled()
                && MessengerFactory.getInstance(getApplicationContext()).isOneActive(); 
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG, "onStartCommand");
        if (shouldRun()) {
            Log.d(LOG, "Service running");
        } else {
            // no active messenger => stop this service
            stopSelf();
            Log.d(LOG, "No messenger active. Stopping.");
        }
        // Sticky, so the system recreates the service after killing it. The shouldRun check then
        // runs again on that restart.
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    private void startInForeground() {
        Log.d(LOG, "startInForeground");
        
        String channelId = "WhosCallingService" + SERVICE_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(channelId);
        }
        
        // From M on, the intent is made immutable. Earlier versions lack that flag and use
        // FLAG_UPDATE_CURRENT instead.
        int pendingIntentFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, new Intent(this, ActivityWhosCalling.class), pendingIntentFlag);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
            .setContentTitle(getResources().getString(R.string.notification_title))
            .setContentText(getResources().getString(R.string.notification_text))
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent);
        // Colour and lockscreen visibility are applied only from Lollipop on, the level at which
        // the code first sets them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           builder
               .setColor (getApplicationContext().getResources().getColor(R.color.colorPrimary))
               .setVisibility (Notification.VISIBILITY_SECRET);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        }
        
        Notification notification = builder.build();
        startForeground(SERVICE_ID, notification);
    }

    /**
     * Channel settings match the notification: low importance, no lights, no badge and hidden on
     * the lockscreen. If no NotificationManager is returned, the channel is simply not created.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId) {
        NotificationChannel channel = new NotificationChannel(channelId, "WhosCallingService", NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.createNotificationChannel(channel);
    }
}
