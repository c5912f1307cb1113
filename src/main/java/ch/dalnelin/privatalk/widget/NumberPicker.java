/*
 * Builds its three children in code: a minus button, a digits-only EditText stretched by layout
 * weight, and a plus button. The EditText's text is the only stored value: getValue parses it on
 * each call and setValue rewrites it. The buttons therefore step by reading, adding or subtracting
 * one, and writing back.
 */
package ch.dalnelin.privatalk.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A non-negative whole number with minus and plus buttons around an editable field.
 */
public class NumberPicker extends LinearLayout {

    private final EditText input;
    private final Button minus;
    private final Button plus;

    public NumberPicker(Context context) {

        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {

        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        minus = new Button(context);
        minus.setText("\u2212");
        // At 0 this asks for -1, which setValue clamps back to 0.
        minus.setOnClickListener(v -> setValue(getValue() - 1));

        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setGravity(Gravity.CENTER);
        input.setMinEms(3);

        plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(v -> setValue(getValue() + 1));

        addView(minus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(plus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setValue(0);
    }

    public long getValue() {

        try {

            // Empty, non-numeric or out-of-range text fails to parse and yields 0.
            return Math.max(0, Long.parseLong(input.getText().toString().trim()));

        } catch (NumberFormatException e) {

            return 0;
        }
    }

    public void setValue(long value) {

        input.setText(String.valueOf(Math.max(0, value)));
        // Moves the cursor after the last digit so further typing appends.
        input.setSelection(input.getText().length());
    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        // Child views do not follow the parent's enabled state on their own, so each one is set
        // here.
        input.setEnabled(enabled);
        minus.setEnabled(enabled);
        plus.setEnabled(enabled);
    }
}
