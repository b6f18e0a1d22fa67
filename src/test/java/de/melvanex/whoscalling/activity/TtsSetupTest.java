/*
 * Drives the main screen's text-to-speech setup through both answers to the voice data check,
 * which the screen starts for a result. On a pass, the engine created afterwards is set up through
 * its init listener. It must then become the settings' shared engine with the TTS preference on,
 * until the screen is destroyed. On a fail, the screen must add an install entry at the end of its
 * settings category and show an error dialog, and it keeps no engine.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

public class TtsSetupTest extends AppTestBase {

    @Test
    public void passedVoiceDataCheckKeepsAnEngine() {
        // Registers the default locale as available in the TTS shadow, so a language check for it
        // can succeed.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ActivityController<ActivityWhosCalling> main = answerVoiceDataCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test reports SUCCESS to the engine's own init listener to finish its setup.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertSame(engine, settings.getTts());
        assertTrue(settings.getBoolean("TTS", false));

        // Leaving the main screen shuts its engine down, so no other screen may speak with it.
        main.pause().stop().destroy();
        assertTrue(shadowOf(engine).isShutdown());
        assertNull(settings.getTts());
    }

    @Test
    public void failedVoiceDataCheckOffersTheInstall() {
        ActivityWhosCalling main = answerVoiceDataCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL).get();
        PreferenceCategory category = (PreferenceCategory) main.findPreference("settingsPrefCat");
        assertEquals(main.getString(R.string.installTts),
                category.getPreference(category.getPreferenceCount() - 1).getTitle());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(main.getString(R.string.ttsErrorMessage)));
        assertNull(settings.getTts());
    }

    /**
     * Sets up the main screen and checks that the first activity it starts for a result is the TTS
     * data check. It then feeds the given result code back with no data. The controller is
     * returned so that a test can also drive the screen's lifecycle afterwards.
     */
    private static ActivityController<ActivityWhosCalling> answerVoiceDataCheck(int answer) {
        ActivityController<ActivityWhosCalling> controller = Robolectric.buildActivity(ActivityWhosCalling.class).setup();
        ActivityWhosCalling main = controller.get();
        ShadowActivity.IntentForResult check = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        shadowOf(main).receiveResult(check.intent, answer, null);
        return controller;
    }
}
