/*
 * Stand-in for the maker's preference library (de.melvanex.android.preference, not served),
 * written from its callers in this app.
 */
package de.melvanex.android.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * An EditTextPreference whose dialog shows a description above the text field.
 */
public class IcsEditTextPreference extends EditTextPreference {

    public IcsEditTextPreference(Context context) {
        super(context);
    }

    public IcsEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The description is the dialog message, which the EditTextPreference dialog layout shows
     * above the field.
     */
    public void setDescription(String description) {
        setDialogMessage(description);
    }
}
