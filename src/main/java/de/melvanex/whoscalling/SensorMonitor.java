package de.melvanex.whoscalling;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import de.melvanex.whoscalling.messenger.Messenger;

/**
 * Orientation sensor listener: turning the phone well away from its position at the start of
 * the announcement stops it.
 */
public class SensorMonitor implements SensorEventListener {

    /** Degrees of pitch or roll away from the reference that stop the announcement. */
    private static final float MAX_ANGLE = 45f;

    private final Messenger.OnMessageListener listener;
    private float[] reference = null;           // pitch, roll of the first reading after Reset
    private long ignoreUntil = 0;               // elapsedRealtime before which readings are ignored

    public SensorMonitor(Messenger.OnMessageListener listener) {
        this.listener = listener;
    }

    /** Forgets the reference position and ignores readings for the next ms milliseconds. */
    public synchronized void Reset(int ms) {
        reference = null;
        ignoreUntil = SystemClock.elapsedRealtime() + ms;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean turned;
        synchronized (this) {
            if (SystemClock.elapsedRealtime() < ignoreUntil)
                return;
            float pitch = event.values[1];
            float roll = event.values[2];
            if (reference == null) {
                reference = new float[] {pitch, roll};
                return;
            }
            turned = angle(pitch, reference[0]) > MAX_ANGLE || angle(roll, reference[1]) > MAX_ANGLE;
            if (turned)
                ignoreUntil = Long.MAX_VALUE;   // report once, until the next Reset
        }
        if (turned)
            listener.interrupt("SensorMonitor: orientation changed");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Distance of two angles in degrees, across the -180/180 border. */
    private static float angle(float a, float b) {
        float d = Math.abs(a - b) % 360f;
        return d > 180f ? 360f - d : d;
    }
}
