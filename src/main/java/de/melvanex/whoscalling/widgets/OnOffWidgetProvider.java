/*
 * Draws each home-screen instance of the widget with an on or off image taken from the global
 * enabled flag, and makes a tap send a toggle broadcast back to this provider. onReceive catches
 * that broadcast, flips the flag, starts or stops the service to match, then redraws every
 * instance so all show the new state. Other broadcasts go to the base provider, which dispatches
 * them to onUpdate and the other widget callbacks.
 */
package de.melvanex.whoscalling.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.services.ServiceControl;

/**
 * Home-screen widget showing the global on/off state. A tap flips it like the main screen's
 * action-bar switch.
 */
public class OnOffWidgetProvider extends AppWidgetProvider {
    private static final String TAG = OnOffWidgetProvider.class.getSimpleName();
    /**
     * The tap intent carries this action and onReceive compares it by string equality, so both
     * uses must stay identical.
     */
    public static final String ACTION_TOGGLE = "de.melvanex.whoscalling.widgets.TOGGLE";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each instance is rebuilt in full, so all stay in step with the flag.
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            GlobalSettings settings = GlobalSettings.getInstance(context);
            // The new value is the inverse of the stored one, so repeated taps alternate between
            // on and off.
            settings.setGlobalEnabled(!settings.isGlobalEnabled());
            Log.d(TAG, "toggled, enabled: " + settings.isGlobalEnabled());
            // The flag is read again after writing, so the service follows the value just stored.
            if (settings.isGlobalEnabled()) {
                ServiceControl.getInstance(context).startService();
            } else {
                ServiceControl.getInstance(context).stopService(true);
            }
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Redraws all instances, not only the tapped one, by asking the manager for every id
            // bound to this provider.
            onUpdate(context, manager,
                    manager.getAppWidgetIds(new ComponentName(context, OnOffWidgetProvider.class)));
            // Returning here keeps the custom action away from the base class.
            return;
        }
        // Standard widget broadcasts go to the base class, which calls onUpdate for update
        // requests.
        super.onReceive(context, intent);
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int id) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_onoff);
        views.setImageViewResource(R.id.widgetImage,
                GlobalSettings.getInstance(context).isGlobalEnabled()
                        ? R.drawable.widget_on : R.drawable.widget_off);
        Intent intent = new Intent(context, OnOffWidgetProvider.class);
        intent.setAction(ACTION_TOGGLE);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        views.setOnClickPendingIntent(R.id.widgetImage,
                PendingIntent.getBroadcast(context, 0, intent, flags));
        // Replaces the instance's whole view, image and click handler together.
        appWidgetManager.updateAppWidget(id, views);
    }
}
