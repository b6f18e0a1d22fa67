/*
 * Opens each information screen and compares its text view with the matching string resource
 * passed through Html.fromHtml, so the check is on the displayed text and not the markup. The
 * legal notes must have their version and build placeholders filled in. The privacy text must end
 * with the insight SDK's GUID. The help screen is reached through the main screen's menu, and the
 * intent that started it is used to open it.
 */
package de.melvanex.whoscalling.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.widget.TextView;

import com.umlaut.crowd.InsightCore;

import de.melvanex.whoscalling.AppTestBase;
import de.melvanex.whoscalling.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoScreensTest extends AppTestBase {

    @Test
    public void infoScreensShowTheirTexts() throws Exception {
        assertEquals(html(R.string.imprint), text(open(ActivityAbout.class, null), R.id.textViewAbout));

        String notes = text(open(ActivityLegalNotes.class, null), R.id.textViewLegalNotes);
        assertTrue(notes.contains("1.0") && notes.contains("2023072601"));
        assertFalse(notes.contains("{VERSION}") || notes.contains("{BUILD}"));

        String privacy = text(open(ActivityPrivacy.class, null), R.id.textViewTerms);
        assertTrue(privacy.startsWith(html(R.string.privacy)));
        // getGUID keeps one value for the whole process, so the GUID the screen appended equals
        // this later call.
        assertTrue(privacy.endsWith(InsightCore.getGUID()));

        assertEquals(html(R.string.terms), text(open(ActivityTerms.class, null), R.id.textViewTerms));

        ActivityWhosCalling main = Robolectric.buildActivity(ActivityWhosCalling.class).setup().get();
        clickMenuItem(main, R.string.menu_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityHelp.class.getName(), help.getComponent().getClassName());
        assertEquals(html(R.string.help), text(open(ActivityHelp.class, help), R.id.textViewTerms));
    }

    /**
     * A null intent opens the screen with Robolectric's default intent. setup drives the screen
     * through create, start and resume until it is visible.
     */
    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String html(int id) {
        return Html.fromHtml(app.getString(id)).toString();
    }
}
