/*
 * Drives one messenger's settings screen, opened with the messenger key as an extra, and checks
 * that each setting is stored under keys prefixed with that messenger's name. openActive grants
 * permissions, accepts the terms and ticks the active box first, because the pause setting is
 * disabled while the messenger is off. Pause values are changed through the dialog's SpinEdit
 * buttons, found by their label, and confirmed with ok.
 */
package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.TwoStatePreference;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import de.melvanex.whoscalling.activity.ActivityMessenger;
import de.melvanex.whoscalling.widgets.SpinEdit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessengerScreenTest extends AppTestBase {
    private ActivityMessenger activity;

    @Test
    public void settingsAreStoredPerMessenger() {
        openActive("SMS");
        ListPreference volume = (ListPreference) activity.findPreference("volumePref");
        // Calls the listener directly, so the value reaches storage as a user choice would,
        // without opening the list dialog.
        volume.getOnPreferenceChangeListener().onPreferenceChange(volume, "3");
        assertEquals(3, settings.getInt("SMS_volume", 0));
        // An empty text is stored as a lone asterisk.
        enterText("");
        assertEquals("*", settings.getString("SMS_text", null));
        enterText("New SMS from *");
        assertEquals("New SMS from *", settings.getString("SMS_text", null));
        clickPreference(activity, "pausePref");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // One press on the minus label; afterwards the stored pause is 1000.
        press((SpinEdit) dialog.findViewById(R.id.SpinEditSmsPauseInitial), "\u2212");
        ok(dialog);
        assertEquals(1000, settings.getInt("SMS_pause", 0));
        // Clicking the active box again turns the messenger off and disables its pause setting.
        clickPreference(activity, "activePref");
        assertFalse(settings.getBoolean("SMS_active", true));
        assertFalse(activity.findPreference("pausePref").isEnabled());

        // The second messenger's screen starts with the asterisk text and its own values; the SMS
        // values set earlier stay as they were.
        openActive("Phone");
        assertEquals("*", ((EditTextPreference) activity.findPreference("textPref")).getText());
        clickPreference(activity, "pausePref");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        press((SpinEdit) dialog.findViewById(R.id.SpinEditPauseInitial), "+");
        press((SpinEdit) dialog.findViewById(R.id.SpinEditPauseBetween), "+");
        ((Spinner) dialog.findViewById(R.id.spinnerRepeat)).setSelection(3);
        ok(dialog);
        // The Phone dialog stores the initial pause, the pause between repeats and the repeat
        // spinner separately. Spinner position 3 is stored as 3 repetitions.
        assertEquals(2500, settings.getInt("Phone_pause", 0));
        assertEquals(5500, settings.getInt("Phone_pause_between", 0));
        assertEquals(3, settings.getInt("Phone_repetitions", 0));
        assertEquals(1000, settings.getInt("SMS_pause", 0));
        // Phone volume is never changed in this test and reads 1.
        assertEquals(1, settings.getInt("Phone_volume", 0));
    }

    @Test
    public void pauseMinusButtonStopsAtZero() {
        openActive("SMS");
        clickPreference(activity, "pausePref");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SpinEdit pause = (SpinEdit) dialog.findViewById(R.id.SpinEditSmsPauseInitial);
        // Five presses on minus must stop at zero rather than go negative; the default of -1 shows
        // that the key was really written.
        for (int i = 0; i < 5; i++)
            press(pause, "\u2212");
        ok(dialog);
        assertEquals(0, settings.getInt("SMS_pause", -1));
    }

    @Test
    public void testDialogSpeaksTypedNameThroughSmsText() throws Exception {
        installContacts();
        openActive("SMS");
        // Settings is given a TextToSpeech so the test button has something to speak through.
        settings.setTts(new TextToSpeech(app, null));
        clickPreference(activity, "testPref");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.ACTVTest)).setText("Anna Schmidt");
        dialog.findViewById(R.id.ButtonSmsTest).performClick();
        // The typed name replaces the asterisk in the SMS text.
        assertEquals("SMS from Anna Schmidt", spoken(1).get(0));
    }

    /** Opens the messenger's screen and ticks its active checkbox, terms accepted. */
    private void openActive(String key) {
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        settings.setAckTerms(true);
        Intent intent = new Intent(app, ActivityMessenger.class).putExtra("MESSENGER", key);
        activity = Robolectric.buildActivity(ActivityMessenger.class, intent).setup().get();
        clickPreference(activity, "activePref");
        assertTrue(((TwoStatePreference) activity.findPreference("activePref")).isChecked());
        // The box must end up checked and stored as on; otherwise the pause setting used later
        // would be disabled.
        assertTrue(settings.getBoolean(key + "_active", false));
    }

    /** Types the text into the announcement text dialog and confirms it. */
    private void enterText(String text) {
        clickPreference(activity, "textPref");
        EditTextPreference textPref = (EditTextPreference) activity.findPreference("textPref");
        textPref.getEditText().setText(text);
        // Confirming the EditTextPreference's own dialog stores the edit text.
        ok((AlertDialog) textPref.getDialog());
    }

    /**
     * Clicks every child Button whose text equals the label, so a label that matches nothing is
     * silently ignored.
     */
    private static void press(SpinEdit spinEdit, String label) {
        for (int i = 0; i < spinEdit.getChildCount(); i++)
            if (spinEdit.getChildAt(i) instanceof Button
                    && label.equals(((Button) spinEdit.getChildAt(i)).getText().toString()))
                spinEdit.getChildAt(i).performClick();
    }
}
