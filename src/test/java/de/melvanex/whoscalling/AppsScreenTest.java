/*
 * Checks the app-selection screen and its effect on the main screen. Four apps are put in the
 * launcher list: Chat, Mail with a styled label, WhatsApp and this app itself; only Chat and Mail
 * must appear as rows. Checking Mail and pausing the screen must store its package under "apps",
 * and a newly built main screen must then show Mail as the sole entry of its last preference
 * category.
 */
package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.melvanex.whoscalling.activity.ActivityApps;
import de.melvanex.whoscalling.activity.ActivityWhosCalling;
import de.melvanex.whoscalling.preferences.AppItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class AppsScreenTest extends AppTestBase {

    @Test
    public void checkedLauncherAppIsStoredAndListedAsMessenger() {
        addToLauncher(installApp("org.example.chat", "Chat"));
        // A label may come as styled text.
        SpannableString mailLabel = new SpannableString("Mail");
        // Makes the whole label bold, covering characters 0 to 4 of "Mail", so the label is not a
        // plain String.
        mailLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        ApplicationInfo mailInfo = installApp("org.example.mail", mailLabel);
        addToLauncher(mailInfo);
        addToLauncher(installApp("com.whatsapp", "WhatsApp"));
        // This app is listed in the launcher too; the expected titles show it is left out of the
        // rows.
        addToLauncher(app.getApplicationInfo());

        // setup takes the activity through create, start and resume, so the list is filled and
        // laid out.
        ActivityController<ActivityApps> controller = Robolectric.buildActivity(ActivityApps.class).setup();
        ListView list = controller.get().getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        // Exactly two rows in this order; WhatsApp and this app are absent.
        assertEquals(List.of("Chat", "Mail"), titles);
        // Builds a row on its own from Mail's styled label to check that the title still reads
        // plain "Mail"; App is an inner class, so it is created through the activity instance.
        AppItem row = new AppItem(controller.get(), controller.get().new App(mailInfo, false));
        assertEquals("Mail", ((TextView) row.findViewById(android.R.id.title)).getText().toString());

        // Row 1 is Mail, given the order Chat, Mail; its check box is the first child of the row's
        // widget frame.
        CheckBox mail = (CheckBox) ((ViewGroup) list.getChildAt(1)
                .findViewById(android.R.id.widget_frame)).getChildAt(0);
        mail.performClick();
        // The stored list is checked only after pausing, so the selection is expected to be saved
        // by then.
        controller.pause();
        // The stored value is the package name, not the label.
        assertEquals(List.of("org.example.mail"), settings.getVector("apps"));

        ActivityWhosCalling main = Robolectric.buildActivity(ActivityWhosCalling.class).setup().get();
        PreferenceScreen screen = main.getPreferenceScreen();
        // The checked apps are expected in the last category of the main screen.
        PreferenceCategory extra = (PreferenceCategory) screen.getPreference(screen.getPreferenceCount() - 1);
        // That category must not be the fixed app-settings preference.
        assertNotSame(main.findPreference("appSettingsPref"), extra);
        // One entry, for the one checked app; Chat was not checked.
        assertEquals(1, extra.getPreferenceCount());
        assertEquals("Mail", extra.getPreference(0).getTitle());
    }

    /** Lists the app among the launcher's apps, with one main activity. */
    private void addToLauncher(ApplicationInfo appInfo) {
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = appInfo.packageName;
        // The activity name is made from the package, e.g. "org.example.chat.Main".
        resolve.activityInfo.name = appInfo.packageName + ".Main";
        resolve.activityInfo.applicationInfo = appInfo;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The shadow package manager returns this entry for queries matching ACTION_MAIN with
        // CATEGORY_LAUNCHER.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolve);
    }
}
