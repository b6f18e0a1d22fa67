/*
 * Process-wide singleton that turns messenger notifications into spoken announcements. init keeps
 * the application context, registers a broadcast receiver, creates the TextToSpeech engine and
 * calls update. update registers this object with every messenger, or destroys everything when no
 * messenger is active or the global switch is off. messageReceived passes each message through a
 * series of gates (do-not-disturb, car mode, messenger active, ringer mode, call state, empty
 * text) and then plays it on a new RingThread. For ringing messengers it also starts a
 * TelephonyObserver and an orientation sensor listener, which can stop the ring through interrupt.
 */
package de.melvanex.whoscalling.services;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.RingThread;
import de.melvanex.whoscalling.SensorMonitor;
import de.melvanex.whoscalling.TelephonyObserver;
import de.melvanex.whoscalling.UserBroadcastReceiver;
import de.melvanex.whoscalling.messenger.Message;
import de.melvanex.whoscalling.messenger.Messenger;
import de.melvanex.whoscalling.messenger.MessengerFactory;
import de.melvanex.whoscalling.utils.BluetoothHelper;

import java.util.List;

public class TTSManager
        implements
        Messenger.OnMessageListener,
        RingThread.OnRingFinishedListener {
    
    private static final String    LOG = "TTSManager";
    
    /**
     * Created on first getInstance. cleanUp does not clear it, so the same object is initialized
     * again on later starts.
     */
    private static TTSManager      sInstance;
    
    private SensorMonitor          mSensorMonitor;
    private SensorManager          mSensorManager;
    
    private TelephonyObserver      telObserver;
    private TextToSpeech           mTts = null;
    
    private RingThread             mRingThread = null;
    
    private Context               mContext;
    private UserBroadcastReceiver mUserBroadcastReceiver;
    
    private TTSManager() {
    }
    
    public static TTSManager getInstance() {
        if (sInstance == null)
            sInstance = new TTSManager();
        return sInstance;
    }
    
    public static boolean hasInstance() {
        return sInstance != null;
    }
    
    /**
     * A non-null context is the only marker of being initialized. cleanUp clears the context last,
     * so callers see the manager as stopped once teardown has run.
     */
    public boolean isInitialized() {
        return mContext != null;
    }
    
    /**
     * The order matters. The context must be set before the receivers and TTS use it, and update
     * runs last. If nothing should run, update calls destroy, which undoes everything done here in
     * the same call.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        Log.d(LOG, "init");
        
        mSensorMonitor = new SensorMonitor(this);
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        
        mUserBroadcastReceiver = new UserBroadcastReceiver();
        mUserBroadcastReceiver.setListener(this);
        
        // One receiver object is registered twice, once for screen-off and once for media-button
        // intents. The single unregisterReceiver call in cleanUp removes it for both filters.
        mContext.registerReceiver(
                mUserBroadcastReceiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF));
        mContext.registerReceiver(
                mUserBroadcastReceiver,
                new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        
        initTts();

        update(); // registerMessengers etc
    }
    
    private void initTts() {
        Log.d(LOG, "initTts");
        // The engine initializes asynchronously. The callback only logs the result, so a message
        // that arrives early may be handed to an engine that is not yet ready.
        mTts = new TextToSpeech(mContext, new TtsInitListener());
    }
    
    private class TtsInitListener implements TextToSpeech.OnInitListener {
        
        @Override
        public void onInit(int status) {
            Log.d(LOG, "initTts successful: " + (status == TextToSpeech.SUCCESS));
        }
    }
    
    public void destroy() {
        Log.d(LOG, "destroy");
        
        cleanUp();
        
        Log.d(LOG, "destroyed");
    }
    
    /**
     * Same condition as ServiceControl.startOrUpdateService and the service's own check, so all
     * three agree on when speech should be running.
     */
    private boolean shouldRun() {
        return GlobalSettings.getInstance(mContext).isGlobalEnabled()
                && MessengerFactory.getInstance(mContext).isOneActive(); 
    }
    
    private void cleanUp() {
        Log.d(LOG, "cleanUp");
        
        // The stop triggers of a ring still being spoken are released while their references exist.
        if (telObserver != null)
            telObserver.interrupt();
        if (mSensorManager != null)
            mSensorManager.unregisterListener(mSensorMonitor);
        
        // The engine is shut down but the field keeps pointing at it, so the null check in
        // messageReceived does not catch a shut-down engine.
        if (mTts != null) {
            mTts.shutdown();
        }
        
        // Runs before mContext is cleared below, because MessengerFactory is looked up with it.
        // Each unRegister failure is logged on its own, so one failing messenger does not stop the
        // others.
        for (Messenger m : MessengerFactory.getInstance(mContext).getList()) {
            try {
                m.unRegister();
                Log.d(LOG, "Listener unregistered for: " + m.getAppTitle()
                        + ", Messenger Id: " + m.hashCode());
            } catch (Exception e) {
                Log.e(LOG, "cleanUp: " + e.toString());
            }
        }
        
        try {
            // Wrapped in try because unregistering a receiver that is not registered throws.
            // Teardown then still reaches the lines that clear the fields.
            mContext.unregisterReceiver(mUserBroadcastReceiver);
        } catch (Exception e) {
            Log.e(LOG, "cleanUp: " + e.toString());
        }
        mUserBroadcastReceiver = null;
        
        mSensorMonitor = null;
        mSensorManager = null;
        
        mContext = null;
    }
    
    /**
     * The factory list is refreshed first, so messengers that were just enabled or disabled are in
     * the loop. Every messenger is registered, active or not; inactive ones are filtered later in
     * messageReceived.
     */
    private void registerMessengers() {
        Log.d(LOG, "registerMessengers");
        
        MessengerFactory.getInstance(mContext).update();
        for (Messenger m : MessengerFactory.getInstance(mContext).getList()) {
            m.register(this);
            Log.d(LOG, "Listener registered for: " + m.getAppTitle()
                    + ", Messenger Id: " + m.hashCode() + ", Is active: " + m.isActive());
        }
    }
    
    public void update() {
        Log.d(LOG, "update");

        if (shouldRun()) {
            ensureNotificationListenerRunning();
            registerMessengers();
            Log.d(LOG, "updated");
        } else {
            destroy();
            Log.d(LOG, "No messenger active. Stopping.");
        }
    }
    
    @Override
    public void OnRingFinished() {
        interrupt("OnRingFinished");
    }
    
    /**
     * Each gate below returns early and logs why. A message is spoken only if it gets past all of
     * them, in the order they are written.
     */
    @Override
    public void messageReceived(Messenger messenger, Message message) {
        Log.d(LOG, "messageReceived: " + messenger.getAppTitle() + ", Messenger Id: "
                + messenger.hashCode() + ", text: " + message.getText());
        
        // The do-not-disturb check runs only when the dndPref setting is on.
        if (GlobalSettings.getInstance(mContext).getBoolean("dndPref", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager notificationManager =
                        (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null &&
                        notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                    Log.d(LOG, "received message, but DND mode => exit");
                    return;
                }
            } else {
                int zenMode = Settings.Global.getInt(mContext.getContentResolver(), "zen_mode", 0);
                if (zenMode != 0) { // 0 = zen mode off
                    Log.d(LOG, "received message, but DND mode => exit");
                    return;
                }
            }
        }

        // In car mode, messages are spoken only while a Bluetooth connection is present.
        if (GlobalSettings.getInstance(mContext).isCarMode()) {
            if (!BluetoothHelper.isBluetoothConnected()) {
                Log.d(LOG, "received message. CarMode && not BT connected => exit");
                return;
            }
        }
        
        if (!messenger.isActive()) {
            Log.d(LOG, "messageReceived, but messenger " + messenger.getAppTitle() + " not active");
            return;
        }
        
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        int ringMode = audioManager.getRingerMode();
        // Silent and vibrate modes both suppress speech. Only RINGER_MODE_NORMAL gets through.
        if (ringMode != AudioManager.RINGER_MODE_NORMAL) {
            Log.d(LOG, "messageReceived, but ringer mode != RINGER_MODE_NORMAL");
            return;
        }

        if (mTts == null) {
            Log.d(LOG, "TTS is null");
            return;
        }
        
        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telephonyManager.getCallState();
        // Nothing is spoken during an active call. A ringing phone (CALL_STATE_RINGING) still gets
        // through.
        if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            Log.d(LOG, "messageReceived, but call state = CALL_STATE_OFFHOOK");
            return;
        }
        
        String text = message.getText();
        // processMessage runs at most once for each Message, because its result is stored back on
        // the message. A message handled again reuses that text.
        if (text == null) { // not already generated before?
            text = messenger.processMessage(message);
            message.setText(text);
        }
        
        if (TextUtils.isEmpty(message.getText())) {
            return; // nothing to tell
        }
        
        // The orientation listener from an earlier ring is dropped here, before a new ring may
        // register it again.
        mSensorManager.unregisterListener(mSensorMonitor);

        // interrupt already active ring
        if (mRingThread != null) {
            // A ring already playing is stopped first. The join waits up to 1000 ms for it to end,
            // so two rings rarely overlap; after the timeout the new ring starts anyway.
            mRingThread.interrupt();
            try {
                mRingThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (telObserver != null) {
            telObserver.interrupt();
        }
        
        // and now "speak"
        mRingThread = new RingThread(mTts, audioManager, messenger, mContext);
        // This manager is passed as the finished listener, so OnRingFinished calls interrupt and
        // clears the stop triggers once playback ends.
        mRingThread.start(message.getText(), this, false);
        

        // Only ringing messengers get stop triggers: a call-state observer and the orientation
        // sensor, plus a media-button receiver before Lollipop. Any of these can end the ring
        // early through interrupt.
        if (messenger.isRing()) {
            // setup the handler
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                audioManager.registerMediaButtonEventReceiver(
                        new ComponentName(mContext.getPackageName(),
                        UserBroadcastReceiver.class.getName()));
            }
    
            telObserver = new TelephonyObserver(mContext, this);
            telObserver.start();
            
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            mSensorManager.registerListener(mSensorMonitor, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorMonitor.Reset(1000);
        }
    }
    
    @Override
    public void interrupt(String reason) {
        Log.d(LOG, "Interrupted: " + reason);
        if (telObserver != null)
            telObserver.interrupt();
        
        if (mRingThread != null)
            mRingThread.interrupt();
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mContext != null) {
                AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
                audioManager.unregisterMediaButtonEventReceiver(
                        new ComponentName(mContext.getPackageName(),
                        UserBroadcastReceiver.class.getName()));
            }
        }
        if (mSensorManager != null) {
            if (mSensorMonitor != null) {
                mSensorManager.unregisterListener(mSensorMonitor);
            }
        }
    }
    
    /**
     * The listener counts as running only if ActivityManager reports it in this app's own process
     * id. An entry with another pid is logged but does not count.
     */
    private void ensureNotificationListenerRunning() {
        ComponentName componentName = new ComponentName(mContext, NotificationListener.class);

        Log.d(LOG, "ensureNotificationListenerRunning: " + componentName);
        
        ActivityManager manager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices == null) {
            Log.d(LOG, "ensureNotificationListenerRunning: runningServices is NULL");
            return;
        }
        
        boolean isActive = false;
        for (RunningServiceInfo service : runningServices) {
            if (!service.service.equals(componentName))
                continue;
            
            Log.d(LOG, "ensureNotificationListenerRunning service - pid: " + service.pid +
                    ", currentPID: " + android.os.Process.myPid() +
                    ", clientPackage: " + service.clientPackage +
                    ", clientCount: " + service.clientCount +
                    ", clientLabel: " + ((service.clientLabel == 0) ? "0" : ("(" + mContext.getResources().getString(service.clientLabel) + ")"))
                );
            
            if (service.pid == android.os.Process.myPid())
                isActive = true;
        }
        if (isActive) {
            Log.d(LOG, "ensureNotificationListenerRunning: NotificationListener is running");
            return;
        }
        
        Log.d(LOG, "ensureNotificationListenerRunning: NotificationListener not running, reviving...");
        reenableNotificationListenerService();
    }
    
    /**
     * Switching the component off and back on makes the system see it change state, which is meant
     * to bring the listener back. DONT_KILL_APP keeps this process alive while that happens.
     */
    private void reenableNotificationListenerService() {
        Log.d(LOG, "reenableNotificationListenerService");
        
        ComponentName componentName = new ComponentName(mContext, NotificationListener.class);
        PackageManager pm = mContext.getPackageManager();
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
