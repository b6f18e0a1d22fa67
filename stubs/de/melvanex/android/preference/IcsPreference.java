/*
 * Stand-in for the maker's preference library (de.melvanex.android.preference, not served),
 * written from its callers in this app.
 */
package de.melvanex.android.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A Preference with an icon. The framework Preference has setIcon(int) since API 11, so only the
 * constructors used from XML and from code remain.
 */
public class IcsPreference extends Preference {

    public IcsPreference(Context context) {
        super(context);
    }

    public IcsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
