package de.melvanex.whoscalling.messenger;

import android.content.Context;
import android.util.Log;

import de.melvanex.whoscalling.GlobalSettings;

import java.util.HashSet;
import java.util.Vector;

/**
 * Messenger factory
 */
public class MessengerFactory {
    private static final String LOG = "MessengerFactory";
    private Context context;
    private HashSet<String> blackList;
    private Vector<Messenger> messengers;               // all possible messengers
    private static MessengerFactory instance;

    /** Singleton constructor. */
    private MessengerFactory() {
        super();
    }

    /** Returns Singleton instance of the MessengerFactory. */
    public static MessengerFactory getInstance(Context context) {
        if (instance == null) {
            instance = new MessengerFactory();
            instance.init(context);
        }
        return instance;
    }

    private void init(Context context) {
        this.context = context.getApplicationContext();
        messengers = new Vector<Messenger>();
        blackList = new HashSet<String>();

        // Packages on the black list
        blackList.add(context.getPackageName());        // this app
        blackList.add("com.whatsapp");                  // WhatsApp

        this.update();
    }

    /**
     * Initiates the list of messengers and their options with
     * values retrieved from the settings
     */
    public void update() {

        // Clean up
        for (Messenger m : messengers) {
            try {
                m.unRegister();
                Log.d(LOG, "Listener unregistered for: " + m.getAppTitle() + ", Messenger Id: " + m.hashCode());
            } catch (Exception e) {
                Log.d(LOG, "update: " + e.toString());
            }
        }
        messengers.clear();

        // Create Phone
        MessengerPhone phone = new MessengerPhone(context);
        if (!phone.hasPermission())
            phone.setActiveInternal(null, false);
        messengers.add(phone);

        // Create SMS
        MessengerSms sms = new MessengerSms(context);
        if (!sms.hasPermission())
            sms.setActiveInternal(null, false);
        messengers.add(sms);

        // Create Hard-coded messengers
        MessengerWhatsApp whatsApp = new MessengerWhatsApp(context);
        if (whatsApp.isInstalled())
            messengers.add(whatsApp);

        // Create user-defined 3rd party messengers
        Vector<String> accessibilityMessengerNames = GlobalSettings.getInstance(context).getVector("apps");
        for (String p : accessibilityMessengerNames) {
            messengers.add(new MessengerAccessibility(context, p));
        }

        Log.d(LOG, "Messenger list updated");

        // Deactivate some messenger to match the max active limit of the Free Version
        if (!GlobalSettings.getInstance(context).isPro() && !GlobalSettings.getInstance(context).isSponsored()) {
            if (!GlobalSettings.getInstance(context).getAckTerms()) {
                for (Messenger m : messengers) {
                    m.setActiveInternal(null, false);
                }
            } else {
                int activeCount = 0;
                for (Messenger m : messengers) {
                    if (m.isActive()) activeCount++;
                    if (activeCount >= 2)
                        m.setActiveInternal(null, false);
                }
            }
        }
    }

    /**
     * Check if the application is blacklisted
     *
     * @return "true" if the package is on the black list
     */
    public boolean isOnBlackList(String appName) {
        return blackList.contains(appName);
    }

    /** Gets the corresponding messenger for a given key / package name */
    public Messenger getMessenger(String key) {
        for (Messenger p : messengers) {
            if (p.getAppKey().equals(key)) return p;
        }
        return null;
    }

    // Helpers
    public Vector<Messenger> getList() {
        Log.d(LOG, "getList");

        return messengers;
    }

    public boolean isOneActive() {
        for (Messenger p : messengers) {
            if (p.isActive()) return true;
        }
        return false;
    }

    public int getActiveCount() {
        int count = 0;

        for (Messenger p : messengers) {
            if (p.isActive()) count++;
        }

        return count;
    }
}
