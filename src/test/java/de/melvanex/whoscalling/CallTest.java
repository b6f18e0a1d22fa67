/*
 * Drives the Phone messenger through simulated call states and reads back what the speech engine
 * spoke. A ringing call from a known contact must be announced by name, repeatedly; going off-hook
 * must stop speech; an unknown number must be spelled out; a contact marked inactive must stay
 * silent. The static helpers are reused by other screen tests.
 */
package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import de.melvanex.whoscalling.messenger.Messenger;
import de.melvanex.whoscalling.messenger.MessengerFactory;
import de.melvanex.whoscalling.utils.ContactHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

public class CallTest extends AppTestBase {

    @Test
    public void incomingCallIsSpokenByNameRepeatedUntilAnswered() throws Exception {
        installContacts();
        switchOn("Phone");
        // A short pause between repetitions, so two announcements come soon after each other.
        phone().setPauseBetween(300);
        call(TelephonyManager.CALL_STATE_RINGING, ANNA);
        // Waits for at least two texts; both must be the contact's display name from the test
        // provider.
        List<String> texts = spoken(2);
        assertEquals("Anna Schmidt", texts.get(0));
        assertEquals("Anna Schmidt", texts.get(1));

        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        // count holds the texts spoken so far; later checks index past it in the same list.
        int count = assertStopsSpeaking();
        call(TelephonyManager.CALL_STATE_IDLE, null);

        phone().setPause(0);
        call(TelephonyManager.CALL_STATE_RINGING, "+49 30 1234567");
        // An unknown number is spelled: "+49 30 1234567" drops its spaces and each remaining
        // character is separated by one space, giving "+ 4 9 3 0 1 2 3 4 5 6 7".
        assertEquals("+ 4 9 3 0 1 2 3 4 5 6 7", spoken(count + 1).get(count));
        call(TelephonyManager.CALL_STATE_IDLE, null);

        ContactHelper.ContactCustomInformation inactive = new ContactHelper.ContactCustomInformation();
        inactive.isActive = false;
        // Id 1 is Anna in the test contacts provider; marking her inactive must silence her calls.
        new ContactHelper(app).setCustomInfo(1, inactive);
        call(TelephonyManager.CALL_STATE_RINGING, ANNA);
        // After 700 ms the list must still hold count + 1 texts, the last being the unknown
        // caller.
        assertEquals(count + 1, spokenAfter(700).size());
        call(TelephonyManager.CALL_STATE_IDLE, null);
    }

    /** The phone's call state changes, as the telephony system reports it. */
    static void call(int state, String number) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow reports the new state to registered listeners; running the main looper lets
        // those callbacks finish before returning.
        shadowOf(tm).setCallState(state, number);
        idle();
    }

    static Messenger phone() {
        // The factory instance is cleared after each test, so each test gets fresh messengers.
        return MessengerFactory.getInstance(RuntimeEnvironment.getApplication()).getMessenger("Phone");
    }

    /** Checks that the engine was stopped and speaks no more; returns the count of texts. */
    static int assertStopsSpeaking() throws InterruptedException {
        // Waits 300 ms for the current speech to end before counting.
        int count = spokenAfter(300).size();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        // One more second with no new text shows the repetitions ended too, not only the current
        // utterance.
        assertEquals(count, spokenAfter(1000).size());
        return count;
    }

    /** The spoken texts after waiting ms, where no more speech is expected. */
    static List<String> spokenAfter(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // With count 0 the wait ends at once, so this is a snapshot after the sleep.
        return spoken(0);
    }
}
