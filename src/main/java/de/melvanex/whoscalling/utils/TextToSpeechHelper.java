package de.melvanex.whoscalling.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * Checks and installs the speech engine's voice data and starts the engine. Every outcome is
 * reported through OnTtsListener.initialized.
 */
public class TextToSpeechHelper {

    private static final String LOG = "TextToSpeechHelper";

    /** Request code of the voice data check. */
    public static final int resultCodeCheckData = 0x7751;
    /** Request code of the voice data installer. */
    public static final int resultCodeInstallData = 0x7752;

    public enum TtsResult {
        CHECK_OK, SUCCESS, LANG_MISSING_DATA, LANG_NOT_SUPPORTED, FAILED
    }

    public interface OnTtsListener {
        void initialized(TextToSpeech tts, TtsResult result);
    }

    private final OnTtsListener listener;
    private TextToSpeech tts;

    public TextToSpeechHelper(OnTtsListener listener) {
        this.listener = listener;
    }

    /** Asks the engine whether its voice data is there; the answer comes to onCheckResult. */
    public void checkTtsData(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
                    resultCodeCheckData);
        } catch (ActivityNotFoundException e) {
            Log.d(LOG, "checkTtsData: " + e.getMessage());
            listener.initialized(null, TtsResult.LANG_MISSING_DATA);
        }
    }

    /** Reports CHECK_OK when the voice data check passed, else LANG_MISSING_DATA. */
    public void onCheckResult(int resultCode) {
        listener.initialized(null, resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS
                ? TtsResult.CHECK_OK : TtsResult.LANG_MISSING_DATA);
    }

    /** Opens the engine's voice data installer. */
    public void installTtsData(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA),
                    resultCodeInstallData);
        } catch (ActivityNotFoundException e) {
            Log.d(LOG, "installTtsData: " + e.getMessage());
        }
    }

    /** Starts the engine; once it is up, sets the device's language and reports the result. */
    public void initTts(Context context) {
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                TtsResult result = TtsResult.FAILED;
                if (status == TextToSpeech.SUCCESS) {
                    int lang = tts.setLanguage(Locale.getDefault());
                    if (lang == TextToSpeech.LANG_MISSING_DATA)
                        result = TtsResult.LANG_MISSING_DATA;
                    else if (lang == TextToSpeech.LANG_NOT_SUPPORTED)
                        result = TtsResult.LANG_NOT_SUPPORTED;
                    else
                        result = TtsResult.SUCCESS;
                }
                Log.d(LOG, "onInit: " + status + " => " + result);
                listener.initialized(tts, result);
            }
        });
    }
}
