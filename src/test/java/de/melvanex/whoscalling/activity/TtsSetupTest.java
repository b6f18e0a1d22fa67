package de.melvanex.whoscalling.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceCategory;
import android.speech.tts.TextToSpeech;

import de.melvanex.whoscalling.AppTestBase;
import de.melvanex.whoscalling.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

public class TtsSetupTest extends AppTestBase {

    @Test
    public void passedVoiceDataCheckKeepsAnEngine() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        answerVoiceDataCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertSame(engine, settings.getTts());
        assertTrue(settings.getBoolean("TTS", false));
    }

    @Test
    public void failedVoiceDataCheckOffersTheInstall() {
        ActivityWhosCalling main = answerVoiceDataCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        PreferenceCategory category = (PreferenceCategory) main.findPreference("settingsPrefCat");
        assertEquals(main.getString(R.string.installTts),
                category.getPreference(category.getPreferenceCount() - 1).getTitle());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(main.getString(R.string.ttsErrorMessage)));
        assertNull(settings.getTts());
    }

    private static ActivityWhosCalling answerVoiceDataCheck(int answer) {
        ActivityWhosCalling main = Robolectric.buildActivity(ActivityWhosCalling.class).setup().get();
        ShadowActivity.IntentForResult check = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        shadowOf(main).receiveResult(check.intent, answer, null);
        return main;
    }
}
