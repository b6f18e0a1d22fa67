package de.melvanex.whoscalling;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import de.melvanex.whoscalling.messenger.Messenger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Speaks one announcement following the messenger's settings: initial pause, stream, speech
 * volume, lowering the ring volume, and (for ringing messengers) repetitions with pauses between.
 * <p>
 * Speech volume values (the volume arrays): 1 = 100 %, 2 = 75 %, 3 = 50 %, 4 = 25 %, i.e. the
 * TextToSpeech volume is (5 - value) / 4, clamped to 0..1.
 * </p>
 */
public class RingThread extends Thread {

    private static final String LOG = "RingThread";

    private final TextToSpeech tts;
    private final AudioManager audioManager;
    private final Messenger messenger;

    private String text;
    private OnRingFinishedListener listener;
    private volatile boolean stopped = false;
    private volatile CountDownLatch speechDone;  // counted down when the current utterance ends
    private volatile String utteranceId;
    private int spoken = 0;
    private int savedRingVolume = -1;           // ring volume to restore, -1 if not lowered

    public RingThread(TextToSpeech tts, AudioManager audioManager, Messenger messenger, Context context) {
        this.tts = tts;
        this.audioManager = audioManager;
        this.messenger = messenger;
    }

    /**
     * Starts the announcement.
     * @param test true when started from the test dialog, where no real call rings
     */
    public void start(String text, OnRingFinishedListener listener, boolean test) {
        this.text = text;
        this.listener = listener;
        Log.d(LOG, "start" + (test ? " (test)" : "") + ": " + text);
        start();
    }

    @Override
    public void run() {
        try {
            if (tts == null || TextUtils.isEmpty(text))
                return;
            tts.setOnUtteranceProgressListener(new ProgressListener());
            sleep(messenger.getPause());
            int repetitions = messenger.getRepetitions();
            for (int i = 0; !stopped; i++) {
                speak();
                if (repetitions != Integer.MAX_VALUE && i >= repetitions)
                    break;
                sleep(messenger.getPauseBetween());
            }
        } catch (InterruptedException e) {
            Log.d(LOG, "interrupted");
        } finally {
            if (stopped && tts != null)
                tts.stop();
            restoreRing();
            if (listener != null)
                listener.OnRingFinished();
        }
    }

    /** Stops speaking at once and restores any volume this thread changed. */
    @Override
    public void interrupt() {
        stopped = true;
        if (tts != null && isAlive())
            tts.stop();
        restoreRing();
        super.interrupt();
    }

    /** Speaks the text once and waits until the speech has ended. */
    private void speak() throws InterruptedException {
        int stream = messenger.getStream();
        if (stream == Messenger.CALL_STREAM_DEF)
            stream = messenger.isRing() ? AudioManager.STREAM_RING : AudioManager.STREAM_NOTIFICATION;
        float volume = Math.max(0f, Math.min(1f, (5 - messenger.getVolume()) / 4f));

        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream);
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);

        if (messenger.lowerRing())
            lowerRing();
        try {
            utteranceId = "RingThread" + getId() + "_" + (++spoken);
            speechDone = new CountDownLatch(1);
            if (stopped)
                return;
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
            // The progress listener ends the wait; polling isSpeaking() covers engines that
            // never report the end.
            while (!stopped && !speechDone.await(250, TimeUnit.MILLISECONDS) && tts.isSpeaking())
                ;
        } finally {
            restoreRing();
        }
    }

    /** Turns the ring volume down to a third (at least 1) while speaking. */
    private synchronized void lowerRing() {
        if (savedRingVolume >= 0 || audioManager == null)
            return;
        int current = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        if (current <= 1)
            return;
        savedRingVolume = current;
        audioManager.setStreamVolume(AudioManager.STREAM_RING, Math.max(1, current / 3), 0);
    }

    private synchronized void restoreRing() {
        if (savedRingVolume < 0)
            return;
        audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
        savedRingVolume = -1;
    }

    private class ProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String id) {
        }

        @Override
        public void onDone(String id) {
            ended(id);
        }

        @Override
        public void onError(String id) {
            ended(id);
        }

        @Override
        public void onStop(String id, boolean interrupted) {
            ended(id);
        }

        private void ended(String id) {
            CountDownLatch latch = speechDone;
            if (latch != null && id != null && id.equals(utteranceId))
                latch.countDown();
        }
    }

    public interface OnRingFinishedListener {
        void OnRingFinished();
    }
}
