package de.melvanex.whoscalling.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.Log;

import de.melvanex.whoscalling.GlobalSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's contacts and the per-contact settings (custom name, active) kept in the
 * app's settings. Without a contacts provider or permission it finds nothing.
 */
public class ContactHelper {

    private static final String LOG = "ContactHelper";

    /** Digits with an optional leading + and separators (spaces, -, /, parentheses). */
    private static final String PHONE_NUMBER = "\\+?[0-9 ()/\\-]*[0-9][0-9 ()/\\-]*";

    private final Context context;

    public ContactHelper(Context context) {
        this.context = context;
    }

    /** Every contact whose display name contains filter ("" for all), sorted by display name. */
    public List<ContactInformation> GetContactName(String filter) {
        List<ContactInformation> list = new ArrayList<ContactInformation>();
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(Contacts.CONTENT_URI, new String[] {Contacts._ID, Contacts.DISPLAY_NAME},
                    Contacts.DISPLAY_NAME + " LIKE ?", new String[] {"%" + filter + "%"},
                    Contacts.DISPLAY_NAME);
            while (c != null && c.moveToNext()) {
                ContactInformation ci = new ContactInformation();
                ci.contactId = c.getLong(c.getColumnIndexOrThrow(Contacts._ID));
                ci.displayName = notNull(c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME)));
                String[] names = getNames(cr, ci.contactId);
                ci.givenName = names[0];
                ci.familyName = names[1];
                ci.phoneNumber = getPhoneNumbers(cr, ci.contactId);
                list.add(ci);
            }
        } catch (Exception e) {
            Log.d(LOG, "GetContactName: " + e);
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    /**
     * The name to speak for a message's first part, a phone number or a sender's name.
     * A known contact gives "" when set inactive, its custom name when it uses one, else its
     * name in the format nameFormat (index into R.array.name_formats):
     * 0 given name, 1 family name, 2 "given family", 3 "family, given", 4 (or other) display name.
     * An unknown text is returned as it is, a number through phoneNumberToTts.
     */
    public String GetContactName(Context context, String title, int nameFormat) {
        boolean isNumber = isPhoneNumber(title);
        ContentResolver cr = context.getContentResolver();
        long id = -1;
        String displayName = null;
        Cursor c = null;
        try {
            if (isNumber)
                c = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(title)),
                        new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);
            else
                c = cr.query(Contacts.CONTENT_URI, new String[] {Contacts._ID, Contacts.DISPLAY_NAME},
                        Contacts.DISPLAY_NAME + " = ?", new String[] {title}, null);
            if (c != null && c.moveToFirst()) {
                id = c.getLong(c.getColumnIndexOrThrow(Contacts._ID));
                displayName = notNull(c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME)));
            }
        } catch (Exception e) {
            Log.d(LOG, "GetContactName: " + e);
        } finally {
            if (c != null) c.close();
        }

        if (id < 0)
            return isNumber ? phoneNumberToTts(title) : title;

        ContactCustomInformation cci = getCustomInfo(id);
        if (!cci.isActive)
            return "";
        if (cci.useCustomName && !TextUtils.isEmpty(cci.customName))
            return cci.customName;

        String[] names = getNames(cr, id);
        String given = names[0], family = names[1], name;
        switch (nameFormat) {
            case 0: name = given; break;
            case 1: name = family; break;
            case 2: name = (given + " " + family).trim(); break;
            case 3: name = given.isEmpty() || family.isEmpty() ? family + given : family + ", " + given; break;
            default: name = displayName;
        }
        return TextUtils.isEmpty(name) ? displayName : name;
    }

    /**
     * A phone number becomes its digits spaced out (a leading + is kept), so the speech engine
     * reads them one by one: "+49 170 1234" gives "+ 4 9 1 7 0 1 2 3 4". Other text comes back
     * unchanged.
     */
    public static String phoneNumberToTts(String text) {
        if (!isPhoneNumber(text))
            return text;
        StringBuilder sb = new StringBuilder();
        if (text.trim().startsWith("+"))
            sb.append('+');
        for (char ch : text.toCharArray()) {
            if (Character.isDigit(ch)) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static boolean isPhoneNumber(String text) {
        return text != null && text.trim().matches(PHONE_NUMBER);
    }

    /** The contact's settings; defaults: custom name "", not used, active. */
    public ContactCustomInformation getCustomInfo(long contactId) {
        GlobalSettings settings = GlobalSettings.getInstance(context);
        ContactCustomInformation cci = new ContactCustomInformation();
        cci.customName = settings.getString(key(contactId, "customName"), "");
        cci.useCustomName = settings.getBoolean(key(contactId, "useCustomName"), false);
        cci.isActive = settings.getBoolean(key(contactId, "active"), true);
        return cci;
    }

    public void setCustomInfo(long contactId, ContactCustomInformation cci) {
        GlobalSettings settings = GlobalSettings.getInstance(context);
        settings.put(key(contactId, "customName"), notNull(cci.customName));
        settings.put(key(contactId, "useCustomName"), cci.useCustomName);
        settings.put(key(contactId, "active"), cci.isActive);
    }

    /** Settings key of a contact's custom value, e.g. "contact_12_customName". */
    private static String key(long contactId, String name) {
        return "contact_" + contactId + "_" + name;
    }

    /** Given and family name of the contact, "" where missing. */
    private static String[] getNames(ContentResolver cr, long contactId) {
        String[] names = {"", ""};
        Cursor c = null;
        try {
            c = cr.query(Data.CONTENT_URI,
                    new String[] {StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME},
                    Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                    new String[] {String.valueOf(contactId), StructuredName.CONTENT_ITEM_TYPE}, null);
            if (c != null && c.moveToFirst()) {
                names[0] = notNull(c.getString(c.getColumnIndexOrThrow(StructuredName.GIVEN_NAME)));
                names[1] = notNull(c.getString(c.getColumnIndexOrThrow(StructuredName.FAMILY_NAME)));
            }
        } catch (Exception e) {
            Log.d(LOG, "getNames: " + e);
        } finally {
            if (c != null) c.close();
        }
        return names;
    }

    private static List<String> getPhoneNumbers(ContentResolver cr, long contactId) {
        List<String> numbers = new ArrayList<String>();
        Cursor c = null;
        try {
            c = cr.query(Phone.CONTENT_URI, new String[] {Phone.NUMBER},
                    Phone.CONTACT_ID + " = ?", new String[] {String.valueOf(contactId)}, null);
            while (c != null && c.moveToNext()) {
                String number = c.getString(c.getColumnIndexOrThrow(Phone.NUMBER));
                if (number != null)
                    numbers.add(number);
            }
        } catch (Exception e) {
            Log.d(LOG, "getPhoneNumbers: " + e);
        } finally {
            if (c != null) c.close();
        }
        return numbers;
    }

    private static String notNull(String s) {
        return s == null ? "" : s;
    }

    /** A contact as read from the contacts provider. */
    public static class ContactInformation {
        private long contactId;
        private String displayName;
        private String givenName;
        private String familyName;
        private List<String> phoneNumber;

        public long getContactId() {
            return contactId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }

        /** The contact's phone numbers. */
        public List<String> getPhoneNumber() {
            return phoneNumber;
        }
    }

    /** The app's own settings for a contact. */
    public static class ContactCustomInformation {
        public String customName = "";
        public boolean useCustomName = false;
        public boolean isActive = true;
    }
}
