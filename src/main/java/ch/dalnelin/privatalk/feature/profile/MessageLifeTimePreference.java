/*
 * Edits a message lifetime held as one long count of the base unit, where 0 means messages never
 * expire. setValue stores the count and refreshes the summary; the dialog splits the count into a
 * number and a unit beside a never-expire checkbox, and the positive button recombines them, saves
 * the result under the preference key and closes the dialog. Spinner positions 0 to 3 stand for
 * seconds, minutes, hours and days, so the list built in onCreateDialogView, setValueAndUnit and
 * the switch in showDialog must keep that order.
 */
package ch.dalnelin.privatalk.feature.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.widget.NumberPicker;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.util.ArrayList;
import java.util.List;

public class MessageLifeTimePreference extends DialogPreference {

    /**
     * Lifetime in base units, 0 meaning never expire; changed only by setValue, which also
     * refreshes the summary.
     */
    private long value;

    public MessageLifeTimePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MessageLifeTimePreference(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    public MessageLifeTimePreference(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public MessageLifeTimePreference(Context context) {

        super(context);
    }

    /**
     * Picks the largest unit that divides value exactly, trying days, then hours, then minutes,
     * then the base unit, and selects its spinner position; for example 2 * Const.HOUR, if not a
     * whole number of days, shows 2 with position 2.
     */
    private void setValueAndUnit(Spinner unitSpinner, NumberPicker messageLifeTimeNumberPicker) {

        // 0 divides evenly by every unit, so a never-expire value lands here and shows 0 with days
        // selected.
        if (value % Const.DAY == 0) {

            messageLifeTimeNumberPicker.setValue(value / Const.DAY);
            unitSpinner.setSelection(3);
        }
        else if (value % Const.HOUR == 0) {

            messageLifeTimeNumberPicker.setValue(value / Const.HOUR);
            unitSpinner.setSelection(2);
        }
        else if (value % Const.MINUTE == 0) {

            messageLifeTimeNumberPicker.setValue(value / Const.MINUTE);
            unitSpinner.setSelection(1);
        }
        else {

            messageLifeTimeNumberPicker.setValue(value);
            unitSpinner.setSelection(0);
        }
    }

    private void updateSummary() {

        // The lambda reads the field when it runs, not when it is posted, so a later setValue
        // before it runs shows the newer value.
        Executor.UI.execute(() -> {

            if (value == 0) {

                setSummary(R.string.pref_message_life_time_never);
            } else {

                String unitValue;

                // Same largest-exact-unit choice as setValueAndUnit, so the summary names the unit
                // the dialog would open with.
                if (value % Const.DAY == 0) {

                    unitValue = getContext().getString(R.string.pref_message_life_time_summary_days, value / Const.DAY);
                } else if (value % Const.HOUR == 0) {

                    unitValue = getContext().getString(R.string.pref_message_life_time_summary_hours, value / Const.HOUR);
                } else if (value % Const.MINUTE == 0) {

                    unitValue = getContext().getString(R.string.pref_message_life_time_summary_minutes, value / Const.MINUTE);
                } else {

                    unitValue = getContext().getString(R.string.pref_message_life_time_summary_seconds, value);
                }

                String summary = getContext().getString(R.string.pref_message_life_time_summary, unitValue);

                setSummary(summary);
            }
        });
    }

    @Override
    protected View onCreateDialogView() {

        View view = super.onCreateDialogView();

        CheckBox neverExpireCheckBox = view.findViewById(R.id.message_life_time_never_expire_checkbox);
        neverExpireCheckBox.setChecked(value == 0);

        List<String> timeUnitList = new ArrayList<>();

        Spinner timeUnitSpinner = view.findViewById(R.id.message_life_time_unit_spinner);
        timeUnitList.add(getContext().getString(R.string.pref_message_life_time_unit_seconds));
        timeUnitList.add(getContext().getString(R.string.pref_message_life_time_unit_minutes));
        timeUnitList.add(getContext().getString(R.string.pref_message_life_time_unit_hours));
        timeUnitList.add(getContext().getString(R.string.pref_message_life_time_unit_days));
        // Adapter positions must match the unit positions used by setValueAndUnit and by the
        // switch in showDialog.
        timeUnitSpinner.setAdapter(new ArrayAdapter<>(
                getContext(), android.R.layout.simple_spinner_dropdown_item, timeUnitList));
        timeUnitSpinner.setEnabled(value != 0);

        NumberPicker messageLifeTimeNumberPicker = view.findViewById(R.id.message_life_time_number_picker);
        if (value == 0) {

            messageLifeTimeNumberPicker.setEnabled(false);
        } else {

            // This raw count is replaced by setValueAndUnit at the end of the method, which
            // converts it to the chosen unit.
            messageLifeTimeNumberPicker.setValue(value);
            messageLifeTimeNumberPicker.setEnabled(true);
        }

        neverExpireCheckBox.setOnCheckedChangeListener((v, checked) -> {

            if (checked) {

                // Only the widgets change here; the stored value stays as it was until the
                // positive button is pressed.
                messageLifeTimeNumberPicker.setValue(0L);
                messageLifeTimeNumberPicker.setEnabled(false);
                timeUnitSpinner.setEnabled(false);
            } else {

                // Restore the value in the unit the spinner shows
                setValueAndUnit(timeUnitSpinner, messageLifeTimeNumberPicker);
                messageLifeTimeNumberPicker.setEnabled(true);
                timeUnitSpinner.setEnabled(true);
            }
        });

        // Runs after the listener is set, but it never touches the checkbox, so the listener does
        // not fire here.
        setValueAndUnit(timeUnitSpinner, messageLifeTimeNumberPicker);

        return view;
    }

    /**
     * from is only logged, to name the caller.
     */
    public void setValue(long value, String from) {

        Console.log("Setting the value to: %d, from: %s", value, from);

        this.value = value;
        updateSummary();
    }

    @Override
    protected void showDialog(Bundle state) {

        super.showDialog(state);
        // Setting the positive button's own click listener after showDialog replaces the dialog's
        // default handling, so the dialog stays open until the explicit dismiss below.
        AlertDialog dialog = (AlertDialog) getDialog();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {

            CheckBox neverExpireCheckBox = dialog.findViewById(R.id.message_life_time_never_expire_checkbox);

            if (neverExpireCheckBox.isChecked()) {

                setValue(0, "positiveButton.setOnClickListener, checkBox.isChecked");
            } else {

                NumberPicker messageLifeTimeNumberPicker = dialog.findViewById(R.id.message_life_time_number_picker);
                Spinner timeUnitSpinner = dialog.findViewById(R.id.message_life_time_unit_spinner);
                // 1 covers position 0 and any position the switch does not list.
                int unit = 1;

                switch (timeUnitSpinner.getSelectedItemPosition()) {

                    case 1: {

                        unit = Const.MINUTE;
                        break;
                    }
                    case 2: {

                        unit = Const.HOUR;
                        break;
                    }
                    case 3: {

                        unit = Const.DAY;
                        break;
                    }
                }

                // For example, picker 3 with position 3 stores 3 * Const.DAY.
                setValue(messageLifeTimeNumberPicker.getValue() * unit,

                        "positiveButton.setOnClickListener, NOT checkBox.isChecked");
            }

            // value has just been set by setValue, so this saves the new lifetime under the
            // preference key; apply writes in the background.
            getSharedPreferences().edit()
                    .putLong(getKey(), value)
                    .apply();

            getDialog().dismiss();
        });
    }
}
