/*
 * Single entry point for starting, restarting and stopping the background service and the
 * TTSManager that goes with it. The service is started only while the global switch is on and at
 * least one messenger is active; otherwise the speech manager is torn down. startService first
 * asks ActivityManager whether the service is already running. If it is, it only brings the speech
 * manager up. If it is not, or the answer is unknown, it goes through startOrUpdateService.
 */
package de.melvanex.whoscalling.services;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.messenger.MessengerFactory;

import java.util.List;

public class ServiceControl {
    
    /**
     * Shared instance. Every getInstance call with a non-null context replaces the stored context
     * with that context's application context.
     */
    private static ServiceControl instance = null;
    private Context                context;
    
    private ServiceControl() {
    }
    
    public static ServiceControl getInstance(Context context) {
        if (instance == null)
            instance = new ServiceControl();
        // A null argument keeps the earlier context. If no non-null context was ever passed, the
        // context stays null and the other methods would fail on it.
        if (context != null)
            instance.context = context.getApplicationContext();
        return instance;
    }
    
    /**
     * Three-way result: true or false when the list of running services could be read, and null
     * when the manager is missing, the query throws or the list is null.
     */
    private Boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager)context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return null;
        
        List<RunningServiceInfo> services;
        try {
            services = manager.getRunningServices(Integer.MAX_VALUE);
        } catch (Exception e) {
            return null;
        }
        if (services == null)
            return null;
        
        for (RunningServiceInfo service : services) {
            if (WhosCallingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    public void restartService() {
        // The forced stop ignores active messengers, so the restart always begins from a stopped
        // service and a destroyed speech manager.
        stopService(true);
        startService();
    }
    
    public void stopService(boolean force) {
        // Without force, the stop is skipped while any messenger is still active.
        if (!force && MessengerFactory.getInstance(context).isOneActive())
            return;

        stopTTSManager();
        
        Intent intent = new Intent(context, WhosCallingService.class);
        context.stopService(intent);
    }
    
    public void startService() {
        Boolean isRunning = isMyServiceRunning();
        // An unknown running state (null) counts as not running and falls through to the full
        // start path.
        if (isRunning != null && isRunning) {
            // The service is already up, so update is false: the speech manager is initialized
            // only if it is not already, and is otherwise left alone.
            startTTSManager(context, false);
        } else {
            startOrUpdateService();
        }
    }

    public void startOrUpdateService() {
        // If nothing should run, only the speech manager is stopped here. The service itself
        // checks the same condition in onStartCommand and stops itself.
        if (!GlobalSettings.getInstance(context).isGlobalEnabled()
                || !MessengerFactory.getInstance(context).isOneActive()) {
            stopTTSManager();
            return;
        }
        
        startTTSManager(context, true);
        
        Intent intent = new Intent(context, WhosCallingService.class);
        // From Android O on, a background app has to use startForegroundService, and the service
        // must then call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }
    
    /**
     * When update is true and the manager is already up, its messenger registrations are
     * refreshed. When it is not yet up, init runs, and init ends in an update anyway.
     */
    private void startTTSManager(Context context, boolean update) {
        boolean wasStarted = TTSManager.getInstance().isInitialized(); 
        if (wasStarted) {
            if (update)
                TTSManager.getInstance().update();
        } else {
            // not initialized yet => start it
            TTSManager.getInstance().init(context);
        }
    }

    private void stopTTSManager() {
        if (TTSManager.hasInstance() && TTSManager.getInstance().isInitialized())
            TTSManager.getInstance().destroy();
    }
}
