/*
 * Stand-in for the umlaut insight Core SDK (com.umlaut.crowd.InsightCore): a closed SDK that is
 * not served here. It keeps only the calls the app makes: a GUID made once per process, the
 * stand-in's own project ID, the six service switches (logged) and the debug upload,
 * which has no server to go to.
 */
package com.umlaut.crowd;

import android.util.Log;

import java.util.UUID;

public class InsightCore {

    private static final String TAG = "InsightCore";

    /** The stand-in's own configuration: the project ID that the update URL is built with. */
    private static final String PROJECT_ID = "whoscalling-standin";

    private static String sGuid;

    private InsightCore() {
    }

    /**
     * @return a random ID, made on the first call and the same for the rest of the process's life
     */
    public static synchronized String getGUID() {
        if (sGuid == null) {
            sGuid = UUID.randomUUID().toString();
        }
        return sGuid;
    }

    public static String getProjectID() {
        return PROJECT_ID;
    }

    public static void setConnectivityTestEnabled(boolean enabled) {
        setEnabled("ConnectivityTest", enabled);
    }

    public static void setCoverageMapperServiceEnabled(boolean enabled) {
        setEnabled("CoverageMapperService", enabled);
    }

    public static void setAppUsageServiceEnabled(boolean enabled) {
        setEnabled("AppUsageService", enabled);
    }

    public static void setVoiceServiceEnabled(boolean enabled) {
        setEnabled("VoiceService", enabled);
    }

    public static void setTrafficAnalyzerEnabled(boolean enabled) {
        setEnabled("TrafficAnalyzer", enabled);
    }

    public static void setWifiScanServiceEnabled(boolean enabled) {
        setEnabled("WifiScanService", enabled);
    }

    /**
     * There is no server to upload to, so this only logs.
     */
    public static void DEBUG_uploadFiles() {
        Log.d(TAG, "DEBUG_uploadFiles: no server to upload to");
    }

    private static void setEnabled(String service, boolean enabled) {
        Log.d(TAG, service + " enabled: " + enabled);
    }
}
