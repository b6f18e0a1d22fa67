package de.melvanex.whoscalling.messenger;

import android.app.Notification;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One incoming message: its parts (#1, #2 in the announcement text), the text to speak once
 * computed, and the time it arrived.
 */
public class Message {

    private List<String> messages;
    private String text;
    private Date timeStamp;

    /**
     * @param appKey   key of the messenger the message comes from
     * @param messages the message parts: a phone number, or the lines of the test dialog
     */
    public Message(String appKey, String... messages) {
        this.messages = new ArrayList<String>(Arrays.asList(messages));
        this.timeStamp = new Date();
    }

    /**
     * Built from the extras of the NotificationListener broadcast: title (#1) and text (#2).
     * getMessages() is null when the extras carry neither.
     */
    public Message(Bundle extras) {
        this.timeStamp = new Date();
        if (extras == null)
            return;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence body = extras.getCharSequence(Notification.EXTRA_TEXT);
        if (title == null && body == null)
            return;
        messages = new ArrayList<String>();
        messages.add(title == null ? "" : title.toString());
        if (body != null)
            messages.add(body.toString());
    }

    /** Copy, kept by MessengerAccessibility for its duplicate filter. */
    public Message(Message other) {
        this.messages = other.messages == null ? null : new ArrayList<String>(other.messages);
        this.text = other.text;
        this.timeStamp = other.timeStamp;
    }

    /** The message parts; part 1 is #1, part 2 is #2 in the announcement text. */
    public List<String> getMessages() {
        return messages;
    }

    /** The spoken text, null until computed. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** When the message arrived. */
    public Date getTimeStamp() {
        return timeStamp;
    }
}
