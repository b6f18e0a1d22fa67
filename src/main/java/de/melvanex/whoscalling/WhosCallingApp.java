/*
 * Starts the app's background service when the main process starts and again whenever the screen
 * turns off, and on each screen-on runs a throttled update check. A receiver registered at runtime
 * turns the two screen broadcasts into these actions. For the update check, AppUpdateHelper
 * decides whether a check is due, the lookup runs on a background thread, and the next due time is
 * recorded back in AppUpdateHelper. When an update is found, a notification is posted and a flag
 * is set in GlobalSettings so the update dialog is shown later.
 */
package de.melvanex.whoscalling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.umlaut.crowd.utils.ProcessUtils;

import de.melvanex.whoscalling.activity.ActivityWhosCalling;
import de.melvanex.whoscalling.services.ServiceControl;
import de.melvanex.whoscalling.utils.AppUpdateHelper;
import de.melvanex.whoscalling.utils.NotificationUtils;

public class WhosCallingApp extends MultiDexApplication
{
    @Override
    public void onCreate() {
        super.onCreate();

        // Other processes of the app also create this Application; returning here limits the
        // receiver registration and the service start to the main process.
        if (!ProcessUtils.processEqualsPackageName(this)) {
            //not the main process
            return;
        }

        // Screen on and off broadcasts reach only receivers registered at runtime, so the receiver
        // is registered here on the application context.
        ScreenOffReceiver receiver = new ScreenOffReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        getApplicationContext().registerReceiver(receiver, intentFilter);

        ServiceControl.getInstance(this).startService();
    }


    private class ScreenOffReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null)
            {
                if( intent.getAction().equals(Intent.ACTION_SCREEN_OFF) ) {

                    ServiceControl.getInstance(context).startService();

                } else if( intent.getAction().equals(Intent.ACTION_SCREEN_ON) ) {

                    // check for update if activated
                    if( getResources().getBoolean(R.bool.check_for_external_update) &&
                        GlobalSettings.getInstance(WhosCallingApp.this).getAckPrivacy() &&
                        GlobalSettings.getInstance(context).getBoolean("updatePref", true))
                    {
                        checkForNewVersion();
                    }

                }
            }
        }
    }

    private void checkForNewVersion() {
        if ( AppUpdateHelper.shouldCheckForNewVersion(this)) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    //check for app update
                    Boolean isNewVersionAvailable = AppUpdateHelper.isNewVersionAvailable();
                    Log.d("ContentValues", "isNewVersionAvailable: " + isNewVersionAvailable);
                    // A null result leaves the schedule untouched, so a later screen-on may try
                    // again. True waits 7 days and alerts the user, false waits 1 day.
                    if(isNewVersionAvailable != null) {
                        if(isNewVersionAvailable) {
                            // next check in 7 days
                            AppUpdateHelper.checkAgainForUpdateIn(WhosCallingApp.this, AppUpdateHelper.UPDATE_CHECK_INTERVAL_7_DAYS);
                            // show notification. On tap the dialog will also be shown
                            NotificationUtils.addNotification(WhosCallingApp.this,
                                    ActivityWhosCalling.class, null, 444,
                                    R.string.dialog_app_update_available_title,
                                    R.string.dialog_app_update_available_text);

                            GlobalSettings.getInstance(WhosCallingApp.this).setShowUpdateDialog(true);
                        }
                        else {
                            // next check in 1 day
                            AppUpdateHelper.checkAgainForUpdateIn(WhosCallingApp.this, AppUpdateHelper.UPDATE_CHECK_INTERVAL_1_DAY);
                        }
                    }
                }
            });
        }
    }
}
