/*
 * Feeds posted notifications from the messenger app's package straight into a created
 * NotificationListener and checks that the title is spoken, but only once when the same
 * notification is posted twice. The listener component is written into the secure setting of
 * enabled notification listeners. The main screen is built once so that the installed app is
 * listed before switchOn.
 */
package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.ComponentName;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import de.melvanex.whoscalling.activity.ActivityWhosCalling;
import de.melvanex.whoscalling.services.NotificationListener;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class NotificationTest extends AppTestBase {

    @Test
    public void whatsAppNotificationIsSpokenFromItsTitleOnce() throws Exception {
        installApp("com.whatsapp", "WhatsApp");
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        // The main screen lists the newly installed app.
        Robolectric.buildActivity(ActivityWhosCalling.class).setup();
        // The app's package name serves as its messenger key.
        switchOn("com.whatsapp");
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();

        listener.onNotificationPosted(posted("Anna Schmidt", "Hello"));
        idle();
        assertEquals(Arrays.asList("Anna Schmidt"), spoken(1));
        listener.onNotificationPosted(posted("Anna Schmidt", "Hello"));
        idle();
        // The second identical post must add nothing, so the spoken list still holds only the
        // title.
        assertEquals(Arrays.asList("Anna Schmidt"), CallTest.spokenAfter(2500));
    }

    private static StatusBarNotification posted(String title, String text) {
        Notification n = new Notification();
        n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        // Arguments in the platform constructor's order: package, op package, id, tag, uid,
        // initial pid, notification, user, override group key, post time.
        return new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 10123, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }
}
