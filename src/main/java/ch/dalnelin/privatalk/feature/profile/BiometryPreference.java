/*
 * A list-style preference whose row holds a checkbox bound to the stored biometry choice. Each
 * time the row view is built, the stored flag is read on the MAIN executor and the checkbox is
 * then set and wired on the UI executor. Toggling the box saves the choice through
 * BiometryPreferenceHelper, which also marks the decision as made, and sets SekurActivity's last
 * biometry access time back to 0.
 */
package ch.dalnelin.privatalk.feature.profile;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckBox;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.SekurActivity;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

public class BiometryPreference extends ListPreference {

    private BiometryPreferenceHelper biometryHelper;

    public BiometryPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BiometryPreference(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    public BiometryPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public BiometryPreference(Context context) {

        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        View view = super.onCreateView(parent);

        AppCompatCheckBox checkBox = view.findViewById(R.id.checkbox);

        // Created once, on the first view build, and reused for every later rebuild of the row.
        if (biometryHelper == null) {

            biometryHelper = new BiometryPreferenceHelper(getContext());
        }

        // The flag is read on Executor.MAIN and only the result is handed on to Executor.UI for
        // the view changes.
        Executor.MAIN.execute(() -> {

            boolean biometryAllowed = biometryHelper.isBiometryAllowed();

            Executor.UI.execute(() -> {

                // The checked state is set before the listener is attached, so showing the stored
                // value neither writes it back nor resets the access time.
                checkBox.setChecked(biometryAllowed);

                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    Console.log("Checked: " + isChecked);

                    biometryHelper.setBiometryAllowed(isChecked);
                    // Any change, on or off, resets the shared last-access time to 0.
                    SekurActivity.Companion.getLAST_BIOMETRY_ACCESS_TIME().set(0L);
                });
            });
        });

        return view;
    }
}
