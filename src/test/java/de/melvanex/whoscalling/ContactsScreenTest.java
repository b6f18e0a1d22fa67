/*
 * Edits contacts through the contacts screen's dialogs and checks each change in three places: the
 * stored custom information, the row's summary and the spoken announcement. Anna gets a custom
 * name that is switched on, Bob is switched off, and a call from Anna must then be spoken as the
 * custom name.
 */
package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.melvanex.whoscalling.activity.ActivityContacts;
import de.melvanex.whoscalling.utils.ContactHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContactsScreenTest extends AppTestBase {

    @Test
    public void editedContactsAreStoredShownAndSpoken() throws Exception {
        installContacts();
        switchOn("Phone");
        ListView list = Robolectric.buildActivity(ActivityContacts.class).setup().get().getListView();
        // Runs tasks queued on the main looper during setup before the rows are read.
        idle();
        // Rows follow the provider's order: Anna first, Bob second.
        assertEquals("Anna Schmidt", text(list.getChildAt(0), android.R.id.title));
        assertEquals("Bob Meyer", text(list.getChildAt(1), android.R.id.title));

        AlertDialog dialog = edit(list.getChildAt(0));
        ((EditText) dialog.findViewById(R.id.EditTextCustomName)).setText("Annie");
        // The name is typed before this box is tapped; the later assertTrue shows the box starts
        // unchecked.
        dialog.findViewById(R.id.CheckBoxUseCustomName).performClick();
        ok(dialog);
        // Id 1 is Anna in the test contacts provider.
        ContactHelper.ContactCustomInformation anna = new ContactHelper(app).getCustomInfo(1);
        assertEquals("Annie", anna.customName);
        assertTrue(anna.useCustomName);
        // Once the custom name is on, the row's summary shows it.
        assertEquals("Annie", text(list.getChildAt(0), android.R.id.summary));

        dialog = edit(list.getChildAt(1));
        // One tap turns Bob off, so the box starts checked.
        dialog.findViewById(R.id.CheckBoxContactActive).performClick();
        ok(dialog);
        assertFalse(new ContactHelper(app).getCustomInfo(2).isActive);

        // No pause, so the first announcement comes at once.
        CallTest.phone().setPause(0);
        CallTest.call(TelephonyManager.CALL_STATE_RINGING, ANNA);
        // The custom name, not "Anna Schmidt", must be spoken.
        assertEquals("Annie", spoken(1).get(0));
        CallTest.call(TelephonyManager.CALL_STATE_IDLE, null);
    }

    private static AlertDialog edit(View row) {
        // A tap on a row opens its edit dialog; running the looper lets it show before the latest
        // dialog is fetched.
        row.performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(View row, int id) {
        // Reads the text of the view with the id inside a row, such as its title or summary.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
