/*
 * An edit-text preference whose dialog accepts input only once an optional validator has no
 * objection. Any message the validator returns is shown as an error on the field, and the dialog
 * stays open. showDialog lets the base class build and show the dialog first, then restyles it and
 * replaces the positive button's click handling with the validation step.
 */
package ch.dalnelin.privatalk.feature.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

import ch.dalnelin.privatalk.R;

public class ValidatedEditTextPreference extends EditTextPreference {

    /**
     * Returns null when the text is acceptable, or the message to show as the field's error.
     */
    public interface Validator {
        CharSequence validate(String text);
    }

    private Validator validator;

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public ValidatedEditTextPreference(Context context) {
        super(context);
    }

    public ValidatedEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidatedEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ValidatedEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // getButton returns a real button only after the dialog has been shown, which
        // super.showDialog has just done.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        alertDialog.getContext().setTheme(R.style.DialogStyle);
        View positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Clears an error left on the field by an earlier validation, so reopening starts clean.
        getEditText().setError(null);
        getEditText().setTextColor(alertDialog.getContext().getColor(R.color.primaryTextColor));

        // Only accept and close the dialog when the validator reports no error
        positiveButton.setOnClickListener(view -> {

            CharSequence validationMessage = null;
            if (validator != null) {
                validationMessage = validator.validate(
                        getEditText().getText().toString()
                );
            }
            getEditText().setError(validationMessage);

            if (validationMessage == null) {
                // Replacing the button's listener also drops the stock behaviour, so this call
                // reports the positive button to the preference, which lets it save the text on
                // close, and the dialog is then dismissed by hand.
                onClick(getDialog(), AlertDialog.BUTTON_POSITIVE);
                getDialog().dismiss();
            }
        });
    }
}
