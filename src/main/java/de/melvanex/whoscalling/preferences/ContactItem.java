/*
 * Shows one contact as a settings-style row, with the photo, the display name and, if set, a
 * custom name as the summary. setContactInformation loads the app's own stored settings for the
 * contact through ContactHelper. It then drives what the row shows from them: whether the summary
 * appears and whether the text is drawn enabled. Both the contact data and the loaded custom
 * settings stay on the row for callers to read back.
 */
package de.melvanex.whoscalling.preferences;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.melvanex.whoscalling.R;
import de.melvanex.whoscalling.utils.ContactHelper;
import de.melvanex.whoscalling.utils.ContactHelper.ContactCustomInformation;
import de.melvanex.whoscalling.utils.ContactHelper.ContactInformation;

import java.io.IOException;
import java.io.InputStream;

public class ContactItem extends LinearLayout {
    private ImageView                   icon;
    private TextView                    title;
    private TextView                    summary;
    private ContactInformation          ci;
    private ContactCustomInformation    cci;
    private ContactHelper               contactHelper;
    
    public ContactItem(Context context, ContactInformation ci) {
        super(context);
        
        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.preference, this);
        
        icon = findViewById(android.R.id.icon);
        title = findViewById(android.R.id.title);
        summary = findViewById(android.R.id.summary);
        
        // Each row owns its own helper, built from the same context. That helper is used again on
        // every rebind.
        contactHelper = new ContactHelper(context);
        setContactInformation(ci);
    }

    public void setContactInformation(ContactInformation ci) {
        this.ci = ci;
        // The custom settings are fetched again on every bind, so the row reflects what is stored
        // at that moment. The code reads fields from them without checking for null.
        cci = contactHelper.getCustomInfo(ci.getContactId());
        // The summary shows only when a custom name is in use. Otherwise it is collapsed, so the
        // title sits alone.
        if (cci.useCustomName) {
            summary.setVisibility(View.VISIBLE);
            summary.setText(cci.customName);
        } else {
            summary.setVisibility(View.GONE);
        }
        title.setText(ci.getDisplayName());
        // An inactive contact only greys out its text. The row itself and the icon stay enabled.
        setEnable(cci.isActive);

        Bitmap picture = loadContactPhoto(getContext().getContentResolver(), ci.getContactId()); 
        if (picture != null) {
            icon.setImageBitmap(picture);
        } else {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_picture));
        }
    }
    
    /**
     * Returns null when the contact has no photo stream. BitmapFactory may also return null for
     * data it cannot decode, and the caller handles both cases with the placeholder icon.
     */
    public Bitmap loadContactPhoto(ContentResolver contentResolver, long contactId) {
        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        InputStream input = Contacts.openContactPhotoInputStream(contentResolver, uri);
        if (input == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    protected void setEnable(boolean enable) {
        title.setEnabled(enable);
        summary.setEnabled(enable);
    }
    
    public ContactInformation getContactInformation() {
        return ci;
    }
    
    public ContactCustomInformation getContactCustomInformation() {
        return cci;
    }
}
