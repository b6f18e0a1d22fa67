/*
 * Decides whether a newer build is published and when to look again. isNewVersionAvailable fetches
 * a version number and compares it with a fixed build code. shouldCheckForNewVersion and
 * checkAgainForUpdateIn share one next-check timestamp in GlobalSettings, measured in TimeServer
 * time.
 */
package de.melvanex.whoscalling.utils;

import android.content.Context;
import android.util.Log;

import com.umlaut.crowd.InsightCore;
import com.umlaut.crowd.net.WebApiClient;
import com.umlaut.crowd.net.WebApiResponse;
import com.umlaut.crowd.timeserver.TimeServer;

import de.melvanex.whoscalling.GlobalSettings;

import java.io.IOException;

public class AppUpdateHelper {

    private static final String TAG = "AppUpdateHelper";
    private static final String UPDATE_URL = "https://app-updates.example/apk/[PROJECTID]/version.txt";
    public static final int UPDATE_CHECK_INTERVAL_TEST          =   30 * 1000;         // 30 Seconds
    public static final int UPDATE_CHECK_INTERVAL_1_DAY         =    1 * 24 * 3600 * 1000; // 24 Hours
    public static final int UPDATE_CHECK_INTERVAL_7_DAYS        =    7 * 24 * 3600 * 1000; // 7 Days
    /**
     * These are int milliseconds. 24 days is 2,073,600,000, just under Integer.MAX_VALUE, so a
     * longer span would overflow.
     */
    public static final int UPDATE_CHECK_INTERVAL_24_DAYS       =   24 * 24 * 3600 * 1000; // 24 Days


    /**
     * Returns null, not false, when the request throws, the status is not 200 or the body is not a
     * bare integer, so callers must null-check before unboxing.
     */
    public static Boolean isNewVersionAvailable(){
        String url = UPDATE_URL.replace("[PROJECTID]", InsightCore.getProjectID());
        WebApiResponse response = null;
        try {
            response = WebApiClient.sendJsonRequest(WebApiClient.RequestMethod.GET, url);
        } catch (IOException e) {
            Log.d(TAG, "isNewVersionAvailable: " + e.getMessage());
        }
        if (response != null){
            if (response.responseCode == 200){
                try {
                    int version = Integer.parseInt(response.content);
                    // compare against the version code of this build
                    return version > 2023072601;
                } catch (NumberFormatException e) {
                    Log.d(TAG, "isNewVersionAvailable: " + e.getMessage());
                }
            }
        }
        return null;
    }

    public static boolean shouldCheckForNewVersion(Context context){
        long nextTimestamp = GlobalSettings.getInstance(context).getNextUpdateCheckedTimestamp();
        long currentTimestamp = TimeServer.getTimeInMillis();
        // A stored time more than 24 days ahead is reset to now and a check happens at once.
        if (nextTimestamp > currentTimestamp + UPDATE_CHECK_INTERVAL_24_DAYS){
            checkAgainForUpdateIn(context, 0);
            return true;
        }
        // Equal times give false, so a stored time 7 days ahead stays false until it passes.
        if (currentTimestamp > nextTimestamp){
            return true;
        }
        return false;
    }

    /**
     * With 0 the stored time becomes now, so the next check is due once the clock moves on.
     */
    public static void checkAgainForUpdateIn(Context context, int milliseconds){
        long newTimestamp = TimeServer.getTimeInMillis() + milliseconds;
        GlobalSettings.getInstance(context).setNextUpdateCheckedTimestamp(newTimestamp);
    }
}
