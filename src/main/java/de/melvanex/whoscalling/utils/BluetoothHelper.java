package de.melvanex.whoscalling.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

/**
 * Tells whether a Bluetooth headset or car kit is connected (used by car mode).
 */
public class BluetoothHelper {

    /** Whether an A2DP or headset device is connected now; false without an adapter. */
    public static boolean isBluetoothConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;
        try {
            return adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                    || adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            Log.d("BluetoothHelper", "isBluetoothConnected: " + e.getMessage());
            return false;
        }
    }
}
