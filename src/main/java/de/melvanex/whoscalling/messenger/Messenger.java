package de.melvanex.whoscalling.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import de.melvanex.whoscalling.GlobalSettings;
import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.billing.ActivityGoPro;
import de.melvanex.whoscalling.services.ServiceControl;
import de.melvanex.whoscalling.utils.ContactHelper;

/**
 * Base class for apps that send messages. The class supports registering for messages, enabling and disabling
 * of detection and message playback, playback volume, sound stream, pause and repetition and text
 * for announcement.
 */
public abstract class Messenger {

    public static final int CALL_STREAM_DEF = -1;
    public static final int PAUSE_INITIAL_DEF = 2000;
    public static final int WHATSAPP_PAUSE_INITIAL_DEF = 1500;
    public static final int SMS_PAUSE_INITIAL_DEF = 1500;
    public static final int PAUSE_BETWEEN_DEF = 5000;
    public static final String NAME_FORMAT_INDEX_DEF = "4";
    public static final int SPEECH_VOLUME_DEF = 1;
    protected GlobalSettings settings;
    protected Context context;
    protected OnMessageListener listener;

    /** Base class constructor */
    public Messenger(Context _context) {
        context = _context;
        settings = GlobalSettings.getInstance(context);
    }

    /** Registers for messages. This method is final and calls the internal doRegister()
     * to register for receiving messages.*/
    final public void register(OnMessageListener _listener) {

        // check if registration is necessary
        if (!this.isActive()) return;

        // register for receiving messages
        this.listener = _listener;
        try {
            this.doRegister();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** To be implemented by derived classes for registering for receiving messages. */
    abstract protected void doRegister();

    /** To be implemented by derived classes for unregistering from receiving messages. */
    abstract public void unRegister();

    /** Return the App's title for GUI purposes. */
    abstract public String getAppTitle();

    /** Return a unique key for the App which identifies the App Preferences to save
     * the App's individual options. */
    abstract public String getAppKey();

    /** Returns the App's icon for GUI purposes. */
    abstract public Drawable getDrawable();

    /** Tells whether the App is installed at all.
     * @return "true" if the App is installed on the device. Defaults to "true". */
    public boolean isInstalled() {
        return true;
    }

    /** Tells whether the App has necessary permissions for getting active.
     * @return "true" if the App has been granted all needed permissions. Defaults to "true". */
    public boolean hasPermission() {
        return true;
    }

    /** Tells whether the App is currently enabled and should consider incoming messages or not. */
    public boolean isActive() {
        return settings.getBoolean(getAppKey() + "_active", true) && isInstalled();
    }

    public void setLowerRing(boolean value) {
        settings.put(getAppKey() + "_lowerRing", value);
    }

    public boolean lowerRing() {
        return settings.getBoolean(getAppKey() + "_lowerRing", false);
    }

    /** Tells whether the App can *be enabled now*. A limited number of Apps can be active in
     * the free version. If there are already enough active Apps, this returns "false" *and*
     * pops up the Upgrade dialog. */
    public boolean canActivate(Activity act) {

        if (settings.isPro() || settings.isSponsored() || MessengerFactory.getInstance(act).getActiveCount() < 1)
            return true;

        new AlertDialog.Builder(act)
                .setTitle(context.getString(R.string.proDialogTitle))
                .setMessage(context.getString(R.string.proDialogApps))
                .setPositiveButton(context.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // open the upgrade screen
                                Intent intent = new Intent(act, ActivityGoPro.class);
                                act.startActivityForResult(intent, 24656);
                            }
                        })
                .setCancelable(true)
                .setNegativeButton(context.getText(android.R.string.cancel),
                        null).show();
        return false;
    }

    /** Tells the App to become active or passive for incoming messages */
    boolean setActiveInternal(Activity act, boolean active) {
        settings.put(getAppKey() + "_active", active);
        Log.d("Messenger", getAppKey()+": setActiveInternal: " + active);
        return active;
    }

    /** Tells the App to become active or passive for incoming messages */
    final public boolean setActive(Activity act, boolean active) {

        try {
            // Probably prohibit from activating (FREE version) if too much already active
            if (active && !canActivate(act))
                return false;

            return setActiveInternal(act, active);
        } finally {
            if (active)
                ServiceControl.getInstance(act).startOrUpdateService();
            else
                ServiceControl.getInstance(act).stopService(false);
        }
    }

    /** Volume for playing the App's message */
    public int getVolume() {
        return settings.getInt(getAppKey() + "_volume", SPEECH_VOLUME_DEF);
    }

    /** Volume for playing the App's message */
    public void setVolume(int volume) {
        settings.put(getAppKey() + "_volume", volume);
    }

    /** Sound stream for playing the App's message */
    public int getStream() {
        return settings.getInt(getAppKey() + "_stream", CALL_STREAM_DEF);
    }

    /** Sound stream for playing the App's message */
    public void setStream(int stream) {
        settings.put(getAppKey() + "_stream", stream);
    }

    /** Pause in ms between notification sound and text-to-speech. */
    public int getPause() {
        return settings.getInt(getAppKey() + "_pause", (isRing() ? PAUSE_INITIAL_DEF : WHATSAPP_PAUSE_INITIAL_DEF));
    }

    /** Pause in ms between notification sound and text-to-speech. */
    public void setPause(int pause) {
        settings.put(getAppKey() + "_pause", pause);
    }

    /** Whether the App delivers ringing calls (true for Phone-App) and not (instantaneous) messages */
    public boolean isRing() {
        return false;
    }

    /** Number of times the message is repeated; always 0 for Apps that don't ring. */
    public int getRepetitions() {
        return !isRing() ? 0 : settings.getInt(getAppKey() + "_repetitions", Integer.MAX_VALUE);
    }

    /** Number of times the message is repeated. */
    public void setRepetitions(int repetitions) {
        settings.put(getAppKey() + "_repetitions", repetitions);
    }

    /** Pause in ms between message repetitions, valid if repetitions > 1. */
    public int getPauseBetween() {
        return settings.getInt(getAppKey() + "_pause_between", PAUSE_BETWEEN_DEF);
    }

    /** Pause in ms between message repetitions, valid if repetitions > 1. */
    public void setPauseBetween(int pauseBetween) {
        settings.put(getAppKey() + "_pause_between", pauseBetween);
    }

    /** The text to be used for a recognized incoming message. */
    public String getText() {
        return settings.getString(getAppKey() + "_text", "*");
    }

    /** The text to be used for a recognized incoming message. */
    public void setText(String text) {
        settings.put(getAppKey() + "_text", text);
    }

    /** The value to be displayed as the Preference or App Name */
    abstract public String getTextTitle();

    /** The value to be displayed as the Preference or App Description */
    abstract public String getTextDescription();

    /** Process the newly arrived message and creates a proper Text from it. */
    public String processMessage(Message message) {
        String text = "";
        String contactName = "";

        if (message == null || message.getMessages().isEmpty())
            return "";

        // Show message
        for (String msg : message.getMessages())
            Log.d(getAppTitle(), msg);

        // Extract additional contents
        String title = message.getMessages().get(0);
        String text2 = "";
        if (message.getMessages().size() > 1)
            text2 = message.getMessages().get(1);

        // Compute contact's name
        contactName = getContactText(title);
        text = getText();
        if (TextUtils.isEmpty(contactName) && text.contains("*"))
            return "";

        // Split the message parts into words
        String[] tokens = title.split("\\s+");
        String[] tokens2 = text2.split("\\s+");

        // Replace word placeholders like #1[3] with the n-th word of the respective message part
        if (text.contains("#1["))
            for (int i=1;i<10;i++)   {
                text = text.replace("#1[" + i + "]", tokens.length < i ? "" : tokens[i-1]);
            }
        if (text.contains("#2["))
            for (int i=1;i<10;i++)   {
                text = text.replace("#2[" + i + "]", tokens2.length < i ? "" : tokens2[i-1]);
            }

        // Replace the remaining placeholders
        return text.replace("#1", title).replace("#2", text2)
                .replace("*", contactName);
    }

    /** Helper for determining the contact name
     * @return "" if none could be determined */
    protected String getContactText(String title) {

        // Process message for getting the contact name
        if (TextUtils.isEmpty(title)) return "";

        // Determine Contact name (e.g. from title)
        String contactName = new ContactHelper(context).GetContactName(context, title,
                Integer.valueOf(settings.getString("formatOfNamePref", NAME_FORMAT_INDEX_DEF)));
        Log.d(getAppTitle(), "getText for " + title + ": " + contactName);
        return contactName;
    }


    /** Called when a new message has been received. */
    void onMessageReceived(Message message) {

        // Check for valid listener
        if (listener == null) return;

        try {
            // Compute the text if not yet filled in
            if (message.getText() == null)
                message.setText(this.processMessage(message));

            // Pass the message to the listener
            listener.messageReceived(this, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For notifying App about message contents.
     * This way the App returns the message contents back to the application (call,Sms, etc)
     */
    public static interface OnMessageListener {
        void messageReceived(Messenger messenger, Message message);

        void interrupt(String ident);
    }
}
