/*
 * Checks what the application and the main screen set up: a receiver for screen on and screen off,
 * a service start once a messenger is switched on, and which messenger rows the preference screen
 * lists. launch builds the launcher activity and returns its preference screen. titles reads the
 * titles of a preference group in order, so the lists can be compared with a plain List.
 */
package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import de.melvanex.whoscalling.activity.ActivityWhosCalling;
import de.melvanex.whoscalling.services.WhosCallingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class MainScreenTest extends AppTestBase {

    @Test
    public void appWatchesTheScreenAndStartsServiceOnceAMessengerIsOn() {
        // Both actions must be on the same filter; a receiver that has only one of them does not
        // count.
        boolean screenReceiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            IntentFilter f = w.getIntentFilter();
            screenReceiver |= f.hasAction(Intent.ACTION_SCREEN_OFF) && f.hasAction(Intent.ACTION_SCREEN_ON);
        }
        assertTrue(screenReceiver);
        // No service has started before any messenger is on.
        assertNull(shadowOf(app).getNextStartedService());

        switchOn("Phone");
        assertEquals(WhosCallingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mainScreenListsPhoneSmsInstalledWhatsAppAndChosenApps() {
        PreferenceScreen screen = launch();
        assertEquals(Arrays.asList("Phone", "SMS"), titles(screen.findPreference("appSettingsPref")));
        // With no extra app installed or chosen, the screen holds only two top-level entries.
        assertEquals(2, screen.getPreferenceCount());

        installApp("com.whatsapp", "WhatsApp");
        installApp("org.example.chat", "Chat");
        // Chosen apps are stored as a Vector of package names. Only the chosen app ends up in the
        // separate third group, while the app installed under the first package joins Phone and
        // SMS.
        settings.put("apps", new Vector<String>(Arrays.asList("org.example.chat")));
        screen = launch();
        assertEquals(Arrays.asList("Phone", "SMS", "WhatsApp"), titles(screen.findPreference("appSettingsPref")));
        assertEquals(Arrays.asList("Chat"), titles(screen.getPreference(2)));
    }

    private PreferenceScreen launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityWhosCalling activity = Robolectric.buildActivity(ActivityWhosCalling.class, intent).setup().get();
        idle();
        return activity.getPreferenceScreen();
    }

    private static List<String> titles(Object group) {
        List<String> titles = new ArrayList<String>();
        // String.valueOf turns a null title into the text null instead of throwing.
        for (int i = 0; i < ((PreferenceGroup) group).getPreferenceCount(); i++)
            titles.add(String.valueOf(((PreferenceGroup) group).getPreference(i).getTitle()));
        return titles;
    }
}
