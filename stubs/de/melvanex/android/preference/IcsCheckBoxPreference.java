/*
 * Stand-in for the maker's preference library (de.melvanex.android.preference, not served),
 * written from its callers in this app.
 */
package de.melvanex.android.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * A CheckBoxPreference with an icon, made in XML and in code. The icon comes from the framework
 * Preference (API 11 and later).
 */
public class IcsCheckBoxPreference extends CheckBoxPreference {

    public IcsCheckBoxPreference(Context context) {
        super(context);
    }

    public IcsCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
