/*
 * Rings one contact three times to check what the settings let through. With the first name format
 * and the do-not-disturb option chosen, a priority-only interruption filter silences the
 * announcement. Car mode silences it while no A2DP device is connected, and connecting one lets
 * the first name be spoken. Each ringing call is ended with an idle state so the next one starts
 * fresh.
 */
package de.melvanex.whoscalling;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static de.melvanex.whoscalling.CallTest.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import de.melvanex.whoscalling.activity.ActivitySettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class SettingsTest extends AppTestBase {

    @Test
    public void nameFormatDoNotDisturbAndCarModeDecideWhatIsSpoken() throws Exception {
        installContacts();
        switchOn("Phone");
        // Zero initial pause, so the announcement can start at once.
        CallTest.phone().setPause(0);
        ActivitySettings screen = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        clickPreference(screen, "formatOfNamePref");
        // The first format item speaks the first name only, which is why the last call expects
        // just that.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        clickPreference(screen, "dndPref");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        call(CALL_STATE_RINGING, ANNA);
        // Nothing may be spoken within 700 ms of ringing.
        assertEquals(0, CallTest.spokenAfter(700).size());
        call(CALL_STATE_IDLE, null);

        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        settings.setCarMode(true);
        call(CALL_STATE_RINGING, ANNA);
        assertEquals(0, CallTest.spokenAfter(700).size());
        call(CALL_STATE_IDLE, null);

        shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        call(CALL_STATE_RINGING, ANNA);
        assertEquals(Arrays.asList("Anna"), spoken(1));
        call(CALL_STATE_IDLE, null);
    }
}
