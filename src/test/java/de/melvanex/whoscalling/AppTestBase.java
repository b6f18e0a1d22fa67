package de.melvanex.whoscalling;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.List;

/**
 * Runs each test in the app that Robolectric creates from the manifest. Supplies only the host's
 * part: permissions, a contacts provider and system events. The app's singletons outlive a test,
 * so they are cleared after each one, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String ANNA = "+49 170 1111111";
    protected static final String BOB = "+49 170 2222222";

    protected Application app;
    protected GlobalSettings settings;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        settings = GlobalSettings.getInstance(app);
    }

    @After
    public void endProcess() throws Exception {
        clear("de.melvanex.whoscalling.GlobalSettings", "instance");
        clear("de.melvanex.whoscalling.messenger.MessengerFactory", "instance");
        clear("de.melvanex.whoscalling.services.ServiceControl", "instance");
        clear("de.melvanex.whoscalling.services.TTSManager", "sInstance");
        clear("de.melvanex.whoscalling.UserBroadcastReceiver", "listener");
        BillingClient.setPurchasesForTest(null);
        System.clearProperty("whoscalling.update.server");
    }

    private static void clear(String cls, String field) throws Exception {
        java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the preference with the key, as the user does. */
    protected static void clickPreference(android.preference.PreferenceActivity screen, String key) {
        android.widget.ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no row for " + key);
    }

    /** Taps the dialog's OK button, as the user does. */
    protected static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Installs an app with the package name and label, as from the app store. */
    protected ApplicationInfo installApp(String packageName, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info.applicationInfo;
    }

    /** Chooses the options menu item with the title, as the user does. */
    protected static void clickMenuItem(android.app.Activity activity, int titleRes) throws Exception {
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            if (activity.getString(titleRes).equals(menu.getItem(i).getTitle().toString()))
                menu.getItem(i).getClass().getMethod("invoke").invoke(menu.getItem(i));
    }

    /** The phone's contacts app: Anna Schmidt and Bob Meyer. */
    protected void installContacts() {
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
    }

    /**
     * Stores the messengers as switched on, as their rows do once the terms are accepted, with
     * the permissions they need, and lets the app start its service as it does on a screen-off.
     */
    protected void switchOn(String... appKeys) {
        grant(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.RECEIVE_SMS);
        settings.setAckTerms(true);
        for (String key : appKeys)
            settings.put(key + "_active", true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }

    /** What the last speech engine has spoken, after waiting up to 10 s for count texts. */
    protected static List<String> spoken(int count) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && shadowOf(tts).getSpokenTextList().size() >= count)
                return shadowOf(tts).getSpokenTextList();
            Thread.sleep(100);
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? Collections.<String>emptyList() : shadowOf(tts).getSpokenTextList();
    }

    public static class Contacts extends ContentProvider {
        private static final Object[][] ROWS = {
                {1L, "Anna Schmidt", "Anna", "Schmidt", ANNA},
                {2L, "Bob Meyer", "Bob", "Meyer", BOB}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = uri.getPath();
            for (Object[] row : ROWS) {
                boolean match;
                if (path.startsWith("/phone_lookup/"))
                    match = digits(uri.getLastPathSegment()).equals(digits((String) row[4]));
                else if (path.equals("/contacts"))
                    match = selection.contains("LIKE")
                            ? ((String) row[1]).contains(args[0].replace("%", ""))
                            : row[1].equals(args[0]);
                else
                    match = path.startsWith("/data") && args[0].equals(String.valueOf(row[0]));
                if (!match)
                    continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    int column = java.util.Arrays.asList("_id", "display_name", "data2", "data3", "data1")
                            .indexOf(projection[i]);
                    values[i] = column < 0 ? null : row[column];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        private static String digits(String s) {
            return s.replaceAll("[^0-9]", "");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
