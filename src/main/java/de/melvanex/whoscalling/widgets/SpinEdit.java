package de.melvanex.whoscalling.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Compound view for a pause in milliseconds: a number between a minus and a plus button, which
 * step it by 500 ms. The value never goes below 0.
 */
public class SpinEdit extends LinearLayout {
    private static final int STEP = 500;
    private final EditText editText;

    public SpinEdit(Context context) {
        this(context, null);
    }

    public SpinEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button minus = new Button(context);
        minus.setText("\u2212");
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(getValue() - STEP);
            }
        });

        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setGravity(Gravity.CENTER);
        editText.setSingleLine(true);

        Button plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue(getValue() + STEP);
            }
        });

        addView(minus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(plus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setValue(0);
    }

    public void setValue(int value) {
        editText.setText(String.valueOf(Math.max(0, value)));
    }

    /**
     * The number shown, typed or stepped. Empty or invalid text counts as 0.
     */
    public int getValue() {
        try {
            return Math.max(0, Integer.parseInt(editText.getText().toString().trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Greys and locks the buttons and the field together with the view itself.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }
}
