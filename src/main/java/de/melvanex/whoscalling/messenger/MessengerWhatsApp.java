package de.melvanex.whoscalling.messenger;

import android.content.Context;

/**
 * Built-in WhatsApp messenger: announces WhatsApp's notifications. Being a subclass, it is listed
 * with the main messengers rather than with the user-added apps.
 */
public class MessengerWhatsApp extends MessengerAccessibility {

    public MessengerWhatsApp(Context context) {
        super(context, "com.whatsapp");
    }
}
