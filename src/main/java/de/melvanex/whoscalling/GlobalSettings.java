/*
 * Gives the whole process one shared view of the app's default preferences, created lazily on
 * first request. Typed get and put methods go straight to those preferences, and writes use
 * apply(), so the new value can be read at once even before it reaches disk. String lists are
 * stored as JSON array strings, which getVector parses back. The named accessors each bind one
 * fixed key and its default. The speech engine field is plain memory and is never written to the
 * preferences.
 */
package de.melvanex.whoscalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Vector;

/**
 * Process-wide settings over the app's default SharedPreferences, the same file the preference
 * screens write. The speech engine set up by the main screen is held here in memory.
 */
public class GlobalSettings {

    /**
     * Created once per process; the context of the first getInstance call is the one used from
     * then on.
     */
    private static GlobalSettings instance;
    private final Context context;
    private final SharedPreferences prefs;
    private TextToSpeech tts;

    private GlobalSettings(Context context) {
        // Keeping the application context means the singleton does not hold on to whichever
        // activity first asked for it.
        this.context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Synchronized so that two threads making the first call cannot create two instances; later
     * calls ignore their context argument.
     */
    public static synchronized GlobalSettings getInstance(Context context) {
        if (instance == null)
            instance = new GlobalSettings(context);
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /** The list stored under key, empty when unset. */
    public Vector<String> getVector(String key) {
        Vector<String> v = new Vector<String>();
        try {
            // The "[]" default makes an unset key an empty list. A stored string that does not
            // parse as a JSON array is logged and also gives an empty list.
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++)
                v.add(array.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return v;
    }

    public void put(String key, boolean value) {
        // apply() updates the in-memory preferences right away and writes to disk in the
        // background, so a getBoolean just after this sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, Vector<String> value) {
        // Stores e.g. the list [a, b] as the string ["a","b"], which getVector turns back into the
        // same list.
        prefs.edit().putString(key, new JSONArray(value).toString()).apply();
    }

    public void reset(String key) {
        // After removal every getter falls back to its default, e.g. isGlobalEnabled() returns
        // true again.
        prefs.edit().remove(key).apply();
    }

    public Resources getResources() {
        return context.getResources();
    }

    /**
     * Null until setTts is called, and lost when the process ends, since it is never stored.
     */
    public TextToSpeech getTts() {
        return tts;
    }

    public void setTts(TextToSpeech tts) {
        this.tts = tts;
    }

    public boolean isPro() {
        return getBoolean("pro", false);
    }

    public void setPro(boolean pro) {
        put("pro", pro);
    }

    public boolean isSponsored() {
        return getBoolean("sponsored", false);
    }

    public void setSponsored(boolean sponsored) {
        put("sponsored", sponsored);
    }

    public boolean getSponsoredAsked() {
        return getBoolean("sponsoredAsked", false);
    }

    public void setSponsoredAsked(boolean asked) {
        put("sponsoredAsked", asked);
    }

    public boolean getAckPrivacy() {
        return getBoolean("ackPrivacy", false);
    }

    public void setAckPrivacy(boolean ack) {
        put("ackPrivacy", ack);
    }

    public boolean getAckTerms() {
        return getBoolean("ackTerms", false);
    }

    public void setAckTerms(boolean ack) {
        put("ackTerms", ack);
    }

    /** Car mode is the main screen's bluetoothPref checkbox. */
    public boolean isCarMode() {
        return getBoolean("bluetoothPref", false);
    }

    public void setCarMode(boolean carMode) {
        put("bluetoothPref", carMode);
    }

    public boolean isGlobalEnabled() {
        // The only flag here that defaults to true, so announcing is on until it is switched off.
        return getBoolean("globalEnabled", true);
    }

    public void setGlobalEnabled(boolean enabled) {
        put("globalEnabled", enabled);
    }

    public boolean getShowUpdateDialog() {
        return getBoolean("showUpdateDialog", false);
    }

    public void setShowUpdateDialog(boolean show) {
        put("showUpdateDialog", show);
    }

    public long getNextUpdateCheckedTimestamp() {
        // 0 when never set, which is earlier than any real timestamp.
        return prefs.getLong("nextUpdateCheckedTimestamp", 0);
    }

    public void setNextUpdateCheckedTimestamp(long timestamp) {
        prefs.edit().putLong("nextUpdateCheckedTimestamp", timestamp).apply();
    }

    /** True only in a debuggable build of the app. */
    public boolean isDeveloper() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
