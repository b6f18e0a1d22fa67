/*
 * Stand-in for the maker's preference library (de.melvanex.android.preference, not served),
 * written from its callers in this app.
 */
package de.melvanex.android.preference;

import android.content.Context;
import android.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * A row with a switch. Flipping the switch goes through the change listener; when the listener
 * refuses, the switch returns to the stored state. A tap on the rest of the row is a normal
 * preference click (onClick, then the click listener).
 */
public class SwitchPreference extends TwoStatePreference {
    private static final String SWITCH_TAG = "SwitchPreferenceSwitch";

    public SwitchPreference(Context context) {
        super(context);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View layout = super.onCreateView(parent);
        ViewGroup widgetFrame = layout.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            Switch s = new Switch(getContext());
            s.setTag(SWITCH_TAG);
            // Not focusable, so the list row itself stays clickable
            s.setFocusable(false);
            widgetFrame.addView(s);
            widgetFrame.setVisibility(View.VISIBLE);
        }
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View v = view.findViewWithTag(SWITCH_TAG);
        if (!(v instanceof Switch))
            return;
        Switch s = (Switch) v;
        s.setOnCheckedChangeListener(null);
        s.setChecked(isChecked());
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked == isChecked())
                    return;
                if (callChangeListener(checked)) {
                    setChecked(checked);
                } else {
                    // refused: back to the stored state
                    buttonView.setChecked(isChecked());
                }
            }
        });
    }
}
