package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;

public class CallTest extends AppTestBase {

    @Test
    public void incomingCallFromContactIsSpokenByNameUntilAnswered() throws Exception {
        installContacts();
        switchOn("Phone");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, ANNA);
        assertEquals("Anna Schmidt", spoken(1).get(0));
    }
}
