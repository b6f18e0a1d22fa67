package de.melvanex.whoscalling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.melvanex.whoscalling.messenger.Messenger;

/**
 * Stops the announcement on screen-off (power button) and media-button (headset) broadcasts.
 * The listener is kept static, so the instance the manifest creates reaches it as well.
 */
public class UserBroadcastReceiver extends BroadcastReceiver {

    private static Messenger.OnMessageListener listener;

    public void setListener(Messenger.OnMessageListener _listener) {
        listener = _listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("UserBroadcastReceiver", "onReceive: " + action);
        if ((Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_MEDIA_BUTTON.equals(action))
                && listener != null)
            listener.interrupt("UserBroadcastReceiver: " + action);
    }
}
