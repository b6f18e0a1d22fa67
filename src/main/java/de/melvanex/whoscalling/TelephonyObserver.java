package de.melvanex.whoscalling;

import android.content.Context;
import android.telephony.TelephonyManager;

import de.melvanex.whoscalling.messenger.Messenger;

/**
 * Watches the call state while the phone rings and stops the announcement as soon as it no
 * longer rings (answered or ended).
 */
public class TelephonyObserver extends Thread {

    private static final int POLL_MS = 200;

    private final TelephonyManager tm;
    private final Messenger.OnMessageListener listener;
    private volatile boolean stopped = false;

    public TelephonyObserver(Context context, Messenger.OnMessageListener listener) {
        this.tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            int state;
            while ((state = tm.getCallState()) == TelephonyManager.CALL_STATE_RINGING && !stopped)
                sleep(POLL_MS);
            if (!stopped)
                listener.interrupt("TelephonyObserver: call state " + state);
        } catch (InterruptedException e) {
            // ended early by interrupt()
        }
    }

    /** Ends the observer without calling the listener. */
    @Override
    public void interrupt() {
        stopped = true;
        super.interrupt();
    }
}
