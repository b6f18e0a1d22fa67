/*
 * Checks two messenger rules directly on the factory: how many stored active messengers survive an
 * update in each licence state, and how the announcement text fills its placeholders.
 * activeAfterUpdate stores Phone and SMS as on before each update. Every step therefore starts
 * from the same stored state, and only the flags set between steps change the result.
 */
package de.melvanex.whoscalling;

import static org.junit.Assert.assertEquals;

import android.Manifest;

import de.melvanex.whoscalling.messenger.Message;
import de.melvanex.whoscalling.messenger.Messenger;
import de.melvanex.whoscalling.messenger.MessengerFactory;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class MessengerRulesTest extends AppTestBase {

    @Test
    public void freeVersionKeepsOnlyTheFirstActiveMessenger() {
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.RECEIVE_SMS);
        // Without the terms accepted, both stay off. With terms, only the first stays on. Pro or
        // sponsored keeps both on.
        assertEquals(Arrays.asList(false, false), activeAfterUpdate());
        settings.setAckTerms(true);
        assertEquals(Arrays.asList(true, false), activeAfterUpdate());
        settings.setPro(true);
        assertEquals(Arrays.asList(true, true), activeAfterUpdate());
        settings.setPro(false);
        settings.setSponsored(true);
        assertEquals(Arrays.asList(true, true), activeAfterUpdate());
    }

    @Test
    public void announcementTextPlaceholders() {
        Messenger sms = MessengerFactory.getInstance(app).getMessenger("SMS");
        // #1 and #2 take the message's two parts, and a bracketed number picks one word counting
        // from one. So #1[2] gives dear and #2[1] gives Bye, an index past the last word such as
        // #1[7] gives nothing, and a bare #2 gives the whole part.
        sms.setText("#1[2] and #2[1], #1[7]: #2 (#1)");
        assertEquals("dear and Bye, : Bye now (Hello dear Anna)",
                sms.processMessage(new Message("SMS", "Hello dear Anna", "Bye now")));
        sms.setText("SMS from * at #1");
        // An empty sender gives an empty announcement, even though the template has fixed text.
        assertEquals("", sms.processMessage(new Message("SMS", "", "Hi")));
    }

    /** Phone and SMS stored as on, then the factory's update applies the limit: their states. */
    private List<Boolean> activeAfterUpdate() {
        settings.put("Phone_active", true);
        settings.put("SMS_active", true);
        MessengerFactory factory = MessengerFactory.getInstance(app);
        factory.update();
        return Arrays.asList(factory.getMessenger("Phone").isActive(), factory.getMessenger("SMS").isActive());
    }
}
