/*
 * Drives the first-start dialog of the main screen through Robolectric and checks which consent
 * flags each button leaves in the shared settings. Each run of startDialog builds a fresh activity
 * and stores it in the activity field, so the cancel path can check that the screen finishes.
 */
package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import de.melvanex.whoscalling.activity.ActivityWhosCalling;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FirstStartTest extends AppTestBase {
    /**
     * Set again by every startDialog call, so after the second call in a test it points to the
     * newer activity.
     */
    private ActivityWhosCalling activity;

    @Test
    public void doneStoresNothingAndLightAcceptsTermsOnly() {
        Dialog dialog = startDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_dialog_sponsored).getVisibility());
        // Cancelling closes the whole screen and stores neither the terms flag nor the
        // sponsored-asked flag, so the next start must show the dialog again.
        dialog.findViewById(R.id.button_dialog_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(settings.getAckTerms());
        assertFalse(settings.getSponsoredAsked());

        dialog = startDialog();
        View acceptRow = dialog.findViewById(R.id.ll_dialog_buttons_accept);
        // The row of accept buttons stays hidden until the terms checkbox is ticked.
        assertEquals(View.GONE, acceptRow.getVisibility());
        dialog.findViewById(R.id.cb_terms_accept).performClick();
        assertEquals(View.VISIBLE, acceptRow.getVisibility());
        // The light choice stores the terms flag and that the sponsored question was answered, but
        // leaves sponsored, privacy and pro off.
        dialog.findViewById(R.id.button_dialog_light).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(settings.getAckTerms());
        assertTrue(settings.getSponsoredAsked());
        assertFalse(settings.isSponsored());
        assertFalse(settings.getAckPrivacy());
        assertFalse(settings.isPro());
    }

    @Test
    public void sponsoredNeedsThePrivacyTickAndStoresBothAcknowledgements() {
        Dialog dialog = startDialog();
        dialog.findViewById(R.id.cb_terms_accept).performClick();
        View sponsored = dialog.findViewById(R.id.button_dialog_sponsored);
        // The terms tick alone leaves the sponsored button disabled; only the privacy tick enables
        // it.
        assertFalse(sponsored.isEnabled());
        dialog.findViewById(R.id.cb_privacy_accept).performClick();
        assertTrue(sponsored.isEnabled());
        sponsored.performClick();
        assertTrue(settings.getAckTerms());
        assertTrue(settings.getAckPrivacy());
        assertTrue(settings.getSponsoredAsked());
        assertTrue(settings.isSponsored());
    }

    /** Starts the main screen and returns the start dialog shown once the purchase check answered. */
    private Dialog startDialog() {
        activity = Robolectric.buildActivity(ActivityWhosCalling.class).setup().get();
        // Runs pending work before the latest dialog is read, because the dialog only appears once
        // the purchase check has answered.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Finding the terms checkbox makes sure the latest dialog is the start dialog and not
        // another one.
        assertNotNull(dialog.findViewById(R.id.cb_terms_accept));
        return dialog;
    }
}
