/*
 * Binds a switch preference row to one Messenger so that settings screens can read the Messenger
 * back with getMessenger. The click handler is replaced with an empty one.
 */
package de.melvanex.whoscalling.preferences;

import android.content.Context;

import de.melvanex.android.preference.SwitchPreference;
import de.melvanex.whoscalling.messenger.Messenger;

public class MessengerPreference extends SwitchPreference {
    private Messenger  messenger;
    
    public MessengerPreference(Context context, Messenger messenger) {
        super(context);
        this.messenger = messenger;
    }
    
    public Messenger getMessenger() {
        return messenger;
    }

    /**
     * Left empty so that tapping the row runs none of the SwitchPreference click handling.
     */
    @Override
    protected void onClick() {
        // do nothing here
    }
}
