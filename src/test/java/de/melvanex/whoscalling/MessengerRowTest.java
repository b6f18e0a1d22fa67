/*
 * Exercises a messenger row on the main list the way a user does: flipping its switch, tapping the
 * row, and meeting the free limit and a missing permission. The helpers find a row's list position
 * by its messenger key, scroll it into view to get the row's child view, and search that view tree
 * for the switch. flip lets queued work run so that the stored setting is read after the change.
 */
package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import de.melvanex.whoscalling.activity.ActivityMessenger;
import de.melvanex.whoscalling.activity.ActivityWhosCalling;
import de.melvanex.whoscalling.preferences.MessengerPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class MessengerRowTest extends AppTestBase {
    private ActivityWhosCalling activity;

    @Test
    public void rowSwitchTurnsMessengersOnAndOffWithinTheFreeLimitAndTapOpensSettings() {
        // All four permissions are granted first, so the early flips do not stop at a permission
        // request.
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // Marking the terms and the sponsored question as answered keeps the start dialog from
        // covering the list.
        settings.setAckTerms(true);
        settings.setSponsoredAsked(true);
        activity = Robolectric.buildActivity(ActivityWhosCalling.class).setup().get();
        idle();

        flip("Phone");
        assertTrue(settings.getBoolean("Phone_active", false));

        // With Phone on and neither pro nor sponsored set, a second messenger is refused: the pro
        // dialog appears and SMS stays off.
        flip("SMS");
        AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(pro.isShowing());
        assertEquals(app.getString(R.string.proDialogTitle), shadowOf(pro).getTitle().toString());
        assertFalse(settings.getBoolean("SMS_active", true));

        // Clicking the row opens the messenger's settings screen, with its key as the MESSENGER
        // extra.
        list().performItemClick(row("Phone"), position("Phone"), position("Phone"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMessenger.class.getName(), opened.getComponent().getClassName());
        assertEquals("Phone", opened.getStringExtra("MESSENGER"));

        flip("Phone");
        assertFalse(settings.getBoolean("Phone_active", true));

        // With Phone off, SMS can be switched on. With contacts access revoked, the switch still
        // stores SMS as on and requests contacts together with SMS reception.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        flip("SMS");
        assertTrue(settings.getBoolean("SMS_active", false));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECEIVE_SMS));
    }

    private ListView list() {
        return activity.getListView();
    }

    /**
     * Scans every adapter item and matches only messenger rows by app key, so other items are
     * skipped; if no row matches, the test fails.
     */
    private int position(String key) {
        for (int i = 0; i < list().getCount(); i++) {
            Object item = list().getItemAtPosition(i);
            if (item instanceof MessengerPreference
                    && ((MessengerPreference) item).getMessenger().getAppKey().equals(key))
                return i;
        }
        throw new AssertionError("no row for " + key);
    }

    private View row(String key) {
        // Selecting the position scrolls the row into view. The child index is taken relative to
        // the first visible position because the list holds views only for visible rows.
        list().setSelection(position(key));
        idle();
        return list().getChildAt(position(key) - list().getFirstVisiblePosition());
    }

    /** Clicks the switch in the messenger's row, as the user does. */
    private void flip(String key) {
        findSwitch(row(key)).performClick();
        idle();
    }

    private static Switch findSwitch(View view) {
        // Depth-first search that returns the first Switch it finds, or null when the tree has
        // none.
        if (view instanceof Switch)
            return (Switch) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Switch s = findSwitch(((ViewGroup) view).getChildAt(i));
                if (s != null)
                    return s;
            }
        return null;
    }
}
