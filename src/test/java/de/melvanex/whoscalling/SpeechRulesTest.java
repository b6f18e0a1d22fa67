/*
 * Covers three speech rules: how ContactHelper turns a number into a spoken name or spelled
 * digits, how a RingThread repeats an announcement with the ring volume lowered and then restores
 * it, and how a ringing announcement stops when the phone is turned or the screen goes off. The
 * RingThread test uses a TextToSpeech that records the ring volume at each speak call. This lets
 * the test check the lowering and restoring from outside the thread.
 */
package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import de.melvanex.whoscalling.messenger.Messenger;
import de.melvanex.whoscalling.utils.ContactHelper;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeechRulesTest extends AppTestBase {

    @Test
    public void contactNamesFollowTheNameFormatAndNumbersAreSpelled() {
        installContacts();
        ContactHelper helper = new ContactHelper(app);
        // The array index is the name format passed to GetContactName; formats 2 and 4 both give
        // the full name.
        String[] formats = {"Anna", "Schmidt", "Anna Schmidt", "Schmidt, Anna", "Anna Schmidt"};
        for (int format = 0; format < formats.length; format++)
            assertEquals(formats[format], helper.GetContactName(app, ANNA, format));
        // Under format 0, a two-word value gives its first word and a one-word value comes back as
        // it is.
        assertEquals("Bob", helper.GetContactName(app, "Bob Meyer", 0));
        assertEquals("Mum", helper.GetContactName(app, "Mum", 0));

        ContactHelper.ContactCustomInformation emptyName = new ContactHelper.ContactCustomInformation();
        emptyName.useCustomName = true;
        // A custom entry with useCustomName set but no name, stored under 2, still leaves the
        // plain first name.
        helper.setCustomInfo(2, emptyName);
        assertEquals("Bob", helper.GetContactName(app, BOB, 0));

        // Digits and a leading plus are spaced apart; brackets, spaces and dashes are dropped.
        assertEquals("+ 4 9 1 7 0 1 2 3 4", ContactHelper.phoneNumberToTts("+49 170 1234"));
        assertEquals("0 3 0 1 2", ContactHelper.phoneNumberToTts("(030) 1-2"));
        // Text with letters comes back unchanged.
        assertEquals("Meeting at 10", ContactHelper.phoneNumberToTts("Meeting at 10"));
    }

    @Test
    public void ringThreadRepeatsWithLoweredRingAndEndsOnceWhenInterrupted() throws Exception {
        final AudioManager audio = app.getSystemService(AudioManager.class);
        // Ring volume starts at 6; each speak call must see it lowered to 2, and it must be back
        // at 6 afterwards.
        audio.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
        final List<Integer> ringWhileSpeaking = new CopyOnWriteArrayList<>();
        TextToSpeech tts = new TextToSpeech(app, null) {
            @Override
            public int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
                ringWhileSpeaking.add(audio.getStreamVolume(AudioManager.STREAM_RING));
                return super.speak(text, queueMode, params, utteranceId);
            }
        };
        Messenger phone = CallTest.phone();
        phone.setPause(0);
        phone.setPauseBetween(0);
        // Two repetitions give three speak calls in total, and the finish callback runs once.
        phone.setRepetitions(2);
        phone.setLowerRing(true);
        AtomicInteger finished = new AtomicInteger();
        RingThread ring = new RingThread(tts, audio, phone, app);
        ring.start("Anna", finished::incrementAndGet, false);
        ring.join(5000);
        assertEquals(Arrays.asList(2, 2, 2), ringWhileSpeaking);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(1, finished.get());

        // With endless repetitions, the loop waits up to about 4 s (200 times 20 ms) for five
        // announcements, then interrupts.
        phone.setRepetitions(Integer.MAX_VALUE);
        ring = new RingThread(tts, audio, phone, app);
        ring.start("Anna", finished::incrementAndGet, false);
        for (int i = 0; i < 200 && ringWhileSpeaking.size() < 5; i++)
            Thread.sleep(20);
        ring.interrupt();
        ring.join(2000);
        assertFalse(ring.isAlive());
        // Interrupting must stop the speech, restore the ring volume and call the finish callback
        // exactly once more.
        assertTrue(shadowOf(tts).isStopped());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(2, finished.get());
    }

    @Test
    public void turningThePhoneOrScreenOffStopsARingingAnnouncement() throws Exception {
        installContacts();
        switchOn("Phone");
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // An orientation sensor is registered so the announcement code has a sensor to listen to.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        CallTest.phone().setPause(0);
        CallTest.phone().setPauseBetween(200);
        CallTest.call(TelephonyManager.CALL_STATE_RINGING, ANNA);
        int count = spoken(1).size();
        // Turning from pitch 0 to 90 right after ringing does not stop the speech: at least two
        // more announcements follow.
        turn(sensors, orientation, 0);
        turn(sensors, orientation, 90);
        assertTrue(spoken(count + 2).size() > count + 1);
        // After the clock moves one second on, turning from 0 through 10 to 90 does stop the
        // announcement, unlike the earlier turn.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        turn(sensors, orientation, 0);
        turn(sensors, orientation, 10);
        turn(sensors, orientation, 90);
        count = CallTest.assertStopsSpeaking();
        CallTest.call(TelephonyManager.CALL_STATE_IDLE, null);

        CallTest.call(TelephonyManager.CALL_STATE_RINGING, ANNA);
        spoken(count + 1);
        // A screen-off broadcast during ringing also stops it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        CallTest.assertStopsSpeaking();
        CallTest.call(TelephonyManager.CALL_STATE_IDLE, null);
    }

    /** The orientation sensor reports the phone's pitch. */
    private static void turn(SensorManager sensors, Sensor orientation, float pitch) {
        // Index 1 of the values carries the pitch; the other two stay 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[] {0, pitch, 0}).build());
    }
}
