/*
 * A preference whose title text can be tinted with a color resource given through the
 * ActionPreference styleable. Every constructor reads that attribute once into a field, and
 * onCreateView applies it to the title each time a row view is built; when no color is given the
 * title keeps its default look.
 */
package ch.dalnelin.privatalk.feature.profile;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.dalnelin.privatalk.R;

public class ActionPreference extends Preference {

    /**
     * -1 means no color resource was given; onCreateView checks for it before tinting.
     */
    private int titleColorResourceId = -1;

    public ActionPreference(
            Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs);
    }

    public ActionPreference(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    public ActionPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
        initialize(context, attrs);
    }

    public ActionPreference(Context context) {

        super(context);
        initialize(context, null);
    }

    private void initialize(Context context, AttributeSet attrs) {

        Resources.Theme theme = context.getTheme();
        TypedArray typedAttributes =
                theme.obtainStyledAttributes(attrs, R.styleable.ActionPreference, 0, 0

        );

        // Index 0 is the styleable's first attribute; -1 comes back when no value resolves for it.
        titleColorResourceId = typedAttributes.getResourceId(0, -1);
        // The TypedArray goes back to the system pool, so it must not be read after this.
        typedAttributes.recycle();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        View view = super.onCreateView(parent);

        // Only a resolved resource id is tinted; otherwise the default title view is left
        // untouched.
        if (titleColorResourceId != -1) {

            TextView titleTextView = view.findViewById(android.R.id.title);
            titleTextView.setTextColor(ContextCompat.getColor(getContext(), titleColorResourceId));
        }

        return view;
    }
}
