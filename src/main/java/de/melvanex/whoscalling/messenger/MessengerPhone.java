/*
 * Turns incoming phone calls into announcement messages through a call-state listener registered
 * with the TelephonyManager. doRegister creates the listener; each idle-to-ringing change builds a
 * Message from the "Phone" key and the incoming number and hands it to the base onMessageReceived.
 * Any other state change asks the registered listener to interrupt. Because isRing is true,
 * repetitions are read from settings, and the pause getters fall back to global keys.
 */
package de.melvanex.whoscalling.messenger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.melvanex.whoscalling.R;

/**
 * Messenger for incoming calls.
 */

public class MessengerPhone extends Messenger {

    /**
     * Assigned only in doRegister, so unRegister does nothing if registration never ran.
     */
    private TelephonyManager tm;
    private MessengerPhoneStateListener phoneStateListener;

    public MessengerPhone(Context context) {
        super(context);
    }

    @Override
    protected void doRegister() {
        // Register for receiving messages
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        phoneStateListener = new MessengerPhoneStateListener();
        // LISTEN_CALL_STATE drives onCallStateChanged; unRegister stops it by passing the same
        // listener with LISTEN_NONE.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void unRegister() {
        // Clean up
        if (tm != null)
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public String getAppTitle() {
        return context.getString(R.string.phoneApp);
    }

    @Override
    public String getAppKey() {
        return "Phone";
    }

    /**
     * Used by the GUI to enter the Preferences edit Text.
     */
    public String getText() {
        return settings.getString(getAppKey() + "_text", "*");
    }

    /**
     * The Apps's icon
     */
    public Drawable getDrawable() {
        return context.getResources().getDrawable(R.drawable.ic_launcher_phone);
    }

    @Override
    public String getTextTitle() {
        return context.getString(R.string.incomingCallsTitle);
    }

    @Override
    public String getTextDescription() {
        return context.getString(R.string.incomingCallsDescription);
    }

    @Override
    public int getPause() {
        // Lookup order: "Phone_pause", then global "PauseInitial", then 2000 ms.
        return settings.getInt(getAppKey() + "_pause", settings.getInt("PauseInitial", PAUSE_INITIAL_DEF));
    }

    @Override
    public int getPauseBetween() {
        // Lookup order: "Phone_pause_between", then global "PauseBetween", then 5000 ms.
        return settings.getInt(getAppKey() + "_pause_between", settings.getInt("PauseBetween", PAUSE_BETWEEN_DEF));
    }

    @Override
    public void setText(String _text) {
        super.setText(_text);

        // Check easter egg pro sequence: "0xC001D00D" in Phone text
        if ("0xC001D00D".equals(_text) && this.getPause() == 0 && this.getPauseBetween() == 10000 && this.getRepetitions() == 5) {
            // Reached only when the new text matches exactly and the stored pause is 0, the pause
            // between is 10000 and the repetitions are 5.
            settings.setPro(true);
        }
    }

    @Override
    public boolean hasPermission() {
        // Below Android P this always reports true; from P on it requires READ_CALL_LOG, and
        // MessengerFactory.update deactivates this messenger when it is missing.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P || context.checkCallingOrSelfPermission(android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isRing() {
        // Makes getRepetitions read "Phone_repetitions", which defaults to Integer.MAX_VALUE,
        // instead of returning 0.
        return true;
    }

    // -----------------------------------------------------------------------------------------
    // Phone state listener of this Messenger
    // -----------------------------------------------------------------------------------------

    /**
     * Receiver that listens for phone state.
     **/
    public class MessengerPhoneStateListener extends PhoneStateListener {

        /**
         * Starts idle so the first RINGING callback counts as a new call.
         */
        private int oldState = TelephonyManager.CALL_STATE_IDLE;

        /**
         * Example: IDLE→RINGING announces the number, RINGING→OFFHOOK and OFFHOOK→IDLE each
         * trigger interrupt, and a repeated identical state does nothing.
         */
        public void onCallStateChanged(int state, String incomingNumber) {
            // Assumes two sequences: IDL => RNG => IDL (missed call)
            //                        IDL => RNG => OFF (accept) => IDL (call interrupted)

            if (state == TelephonyManager.CALL_STATE_RINGING && oldState == TelephonyManager.CALL_STATE_IDLE)
                MessengerPhone.this.onMessageReceived(new Message(getAppKey(), incomingNumber));
            else if (state != oldState)
                listener.interrupt("MessengerPhoneStateListener: CallStateChanged (" + oldState + " => "+state+")");
            // Updated after the comparison so the next callback is compared against this state.
            oldState = state;
        }
    }
}
