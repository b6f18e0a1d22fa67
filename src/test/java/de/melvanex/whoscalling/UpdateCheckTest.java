/*
 * Tests the update check against a local HTTP server that answers the version file path with the
 * current status and body fields and counts each request. startServer binds to a free loopback
 * port before each test and points the whoscalling.update.server system property at it; stopServer
 * shuts the server down afterwards. The tests cover a newer version found on screen on, which
 * leads to a notification and a dialog on the next main screen. They also cover the due-time rules
 * for automatic checks and which server answers give a result.
 */
package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import de.melvanex.whoscalling.activity.ActivityWhosCalling;
import de.melvanex.whoscalling.utils.AppUpdateHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class UpdateCheckTest extends AppTestBase {
    /**
     * One day in milliseconds; the L suffix keeps the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads the values the test thread sets.
     */
    private volatile int status = 200;
    private volatile String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apk/whoscalling-standin/version.txt", exchange -> {
            requests.incrementAndGet();
            // Each test sets body before a request arrives; the handler reads it as it is.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("whoscalling.update.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void newerVersionFoundOnScreenOnIsAnnouncedAndShownOnTheMainScreen() throws Exception {
        body = "2023080101";
        settings.setAckPrivacy(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the notification with id 444 exists and the show-update flag is set, because
        // the check finishes asynchronously.
        waitFor(() -> shadowOf(notifications).getNotification(444) != null
                && settings.getShowUpdateDialog());

        Robolectric.buildActivity(ActivityWhosCalling.class).setup();
        assertEquals(app.getString(R.string.dialog_app_update_available_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Showing the dialog clears the flag, so the dialog appears only once.
        assertFalse(settings.getShowUpdateDialog());
    }

    @Test
    public void checkRunsOnScreenOnOnlyWhenDueAndFromTheMenuAlways() throws Exception {
        body = "2023010101";
        settings.setAckPrivacy(true);
        // Moving the next check a day ahead (86,400,000 ms, which fits in an int) keeps the
        // screen-on broadcast from calling the server, so the single counted request comes from
        // the menu.
        AppUpdateHelper.checkAgainForUpdateIn(app, (int) DAY);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();

        ActivityWhosCalling main = Robolectric.buildActivity(ActivityWhosCalling.class).setup().get();
        clickMenuItem(main, R.string.menu_update);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.dialog_no_app_update), ShadowToast.getTextOfLatestToast());
        assertEquals(1, requests.get());
    }

    @Test
    public void dueTimeAndServerAnswersAreJudgedSafely() {
        // A next-check time 24 days ahead is kept and no check is due. A time 25 days ahead is
        // reset to no later than now, and a check is due.
        long cancelled = System.currentTimeMillis() + 24 * DAY;
        settings.setNextUpdateCheckedTimestamp(cancelled);
        assertFalse(AppUpdateHelper.shouldCheckForNewVersion(app));
        assertEquals(cancelled, settings.getNextUpdateCheckedTimestamp());
        settings.setNextUpdateCheckedTimestamp(System.currentTimeMillis() + 25 * DAY);
        assertTrue(AppUpdateHelper.shouldCheckForNewVersion(app));
        assertTrue(settings.getNextUpdateCheckedTimestamp() <= System.currentTimeMillis());
        // Retries until the clock reads the same millisecond before and after the call, so the
        // assertion runs only when the stored time equals now. No check is due then, so the stored
        // time must have strictly passed.
        while (true) {
            long now = System.currentTimeMillis();
            settings.setNextUpdateCheckedTimestamp(now);
            boolean check = AppUpdateHelper.shouldCheckForNewVersion(app);
            if (System.currentTimeMillis() == now) {
                assertFalse(check);
                break;
            }
        }

        // A 500 status or a body with a trailing newline gives null rather than an answer. A
        // version that is not newer gives false, and an unreachable server gives null.
        status = 500;
        body = "2023080101";
        assertNull(AppUpdateHelper.isNewVersionAvailable());
        status = 200;
        body = "2023080101\n";
        assertNull(AppUpdateHelper.isNewVersionAvailable());
        body = "2023010101";
        assertEquals(Boolean.FALSE, AppUpdateHelper.isNewVersionAvailable());
        server.stop(0);
        assertNull(AppUpdateHelper.isNewVersionAvailable());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 s in all, running queued work between
        // polls, then asserts one last time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
