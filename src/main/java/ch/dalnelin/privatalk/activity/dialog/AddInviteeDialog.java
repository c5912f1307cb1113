/*
 * Collects a new invitee's first name, last name and email and hands them as a PhonebookInvitee to
 * an AddInviteeDialogCallback once all three are filled and the email matches the platform email
 * pattern. Each edit is stored at once in the default SharedPreferences, so a reopened dialog
 * starts with the last draft; the cancel and add buttons erase that draft. A text watcher on each
 * field re-evaluates whether add is enabled. Opening the address book first needs READ_CONTACTS,
 * and the picker is started from the host activity, which receives its result under
 * PICK_FROM_ADDRESS_BOOK_REQUEST_CODE.
 */
package ch.dalnelin.privatalk.activity.dialog;

import static android.Manifest.permission.READ_CONTACTS;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.PickFromAddressBookActivity;
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.chat.AddInviteeDialogCallback;

import com.dalrovia.commons.activity.BaseActivity;
import com.dalrovia.commons.data.Storage;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AddInviteeDialog extends DialogFragment {

    /**
     * Preference keys for the draft fields; changing a string stops an already saved draft from
     * being read back.
     */
    public static final String LAST_EMAIL = "LAST_EMAIL_KEY";
    public static final String LAST_SUR_NAME = "LAST_SUR_NAME_EMAIL_KEY";
    public static final String LAST_FIRST_NAME = "LAST_FIRST_NAME_EMAIL_KEY";
    /**
     * Drawn once when the class loads: nextInt(701) yields 0 to 700, so the code lies between 300
     * and 1000 inclusive and is shared by every dialog in the process, so a host must compare
     * results against this field, not a literal.
     */
    public static final int PICK_FROM_ADDRESS_BOOK_REQUEST_CODE = new Random().nextInt(701) + 300;

    /**
     * Set by the two-argument constructor or, after recreation, by onAttach from the host; it may
     * stay null, and every use checks for that.
     */
    @Nullable
    AddInviteeDialogCallback callback;

    private EditText email;
    private EditText lastName;
    private EditText firstName;
    private SharedPreferences pref;
    private Button add;

    /**
     * Used by the framework when it recreates the dialog; onAttach then takes the callback and the
     * preferences from the host.
     */
    public AddInviteeDialog() {

        callback = null;
    }

    public AddInviteeDialog(@Nullable AddInviteeDialogCallback callback, Context context) {

        this.callback = callback;
        this.pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A recreated dialog has no preferences and no callback of its own: the preferences come from
     * the host, and so does the callback when the host is one, as the callers hand it.
     */
    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        // Reassigned on each attach, so a dialog built with the no-argument constructor also has
        // preferences before onCreateView reads them.
        pref = PreferenceManager.getDefaultSharedPreferences(context);

        if (callback == null && context instanceof AddInviteeDialogCallback) {

            callback = (AddInviteeDialogCallback) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Back runs cancel(), which dismisses and reports onCancel, then the host's onBack; the
        // host must be a BaseActivity or the cast throws ClassCastException.
        return new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {

                AddInviteeDialog.this.cancel();
                ((BaseActivity) requireActivity()).onBack();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        Dialog dialog = getDialog();

        if (dialog != null) {

            if (dialog.getWindow() != null) {

                // requestFeature only takes effect before the window receives content, which the
                // fragment supplies after onCreateView returns.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }

            dialog.setCanceledOnTouchOutside(false);
        }

        View view = inflater.inflate(R.layout.dialog_add_invitee, container, false);

        add = view.findViewById(R.id.add);
        email = view.findViewById(R.id.account_email);
        lastName = view.findViewById(R.id.last_name);
        firstName = view.findViewById(R.id.first_name);
        Button pickFromAddressBook = view.findViewById(R.id.pick_from_address_book);
        Button cancel = view.findViewById(R.id.cancel);

        // Each field is filled from its draft before its watcher is attached, so restoring text
        // writes nothing back and skips updateButtonState; the call at the end sets the initial
        // button state instead.
        email.setText(pref.getString(LAST_EMAIL, ""));
        email.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {


                // Watchers fire only on later edits, after add has been assigned, so
                // updateButtonState always finds the button; commit() then writes the draft
                // synchronously on each keystroke.
                updateButtonState();

                String currentEmail = s.toString();
                pref.edit().putString(LAST_EMAIL, currentEmail).commit();
            }
        });

        lastName.setText(pref.getString(LAST_SUR_NAME, ""));
        lastName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {


                updateButtonState();

                String currentLastName = s.toString();
                pref.edit().putString(LAST_SUR_NAME, currentLastName).commit();
            }
        });

        firstName.setText(pref.getString(LAST_FIRST_NAME, ""));
        firstName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                updateButtonState();

                String currentFirstName = s.toString();
                pref.edit().putString(LAST_FIRST_NAME, currentFirstName).commit();
            }
        });

        // The draft is erased so the next dialog opens empty, then cancel() dismisses and informs
        // the callback.
        cancel.setOnClickListener(v -> {

            pref.edit().putString(LAST_SUR_NAME, "").commit();
            pref.edit().putString(LAST_FIRST_NAME, "").commit();
            pref.edit().putString(LAST_EMAIL, "").commit();

            cancel();
        });

        add.setOnClickListener(v -> {

            // The draft is erased on every click, before the checks below, so even an early return
            // or a rejected email leaves nothing stored; the fields keep their text, and the next
            // edit stores it again.
            pref.edit().putString(LAST_SUR_NAME, "").commit();
            pref.edit().putString(LAST_FIRST_NAME, "").commit();
            pref.edit().putString(LAST_EMAIL, "").commit();

            String firstNameText = firstName.getText().toString().trim();
            String lastNameText = lastName.getText().toString().trim();
            String emailText = email.getText().toString().trim();

            // Focus moves to the first empty trimmed field, in the order first name, last name,
            // email, and the click stops there.
            if (TextUtils.isEmpty(firstNameText)) {

                firstName.requestFocus();

                return;
            }

            if (TextUtils.isEmpty(lastNameText)) {

                lastName.requestFocus();

                return;
            }

            if (TextUtils.isEmpty(emailText)) {

                email.requestFocus();

                return;
            }

            if (!TextUtils.isEmpty(firstNameText)
                    && !TextUtils.isEmpty(lastNameText)
                    && !TextUtils.isEmpty(emailText)) {

                if (isValid(emailText)) {

                    PhonebookInvitee invitee = new PhonebookInvitee(
                            firstNameText, lastNameText, emailText, "", null);

                    if (callback != null) {

                        callback.onInvitee(invitee);
                    }

                    dismiss();

                } else {

                    showToastMessage(R.string.wrong_email_address);
                    Console.warning("Invalid email address: %s", emailText);
                }

            } else {

                Console.warning("All fields are required");
            }
        });

        pickFromAddressBook.setOnClickListener(v -> {

            Activity activity = getActivity();

            if (activity != null && !activity.isFinishing()) {

                // With permission missing, this click only requests it or points to settings; the
                // user must tap again after granting to open the picker.
                if (checkAndRequestPermissions()) {

                    Intent pickFromAddressBook1 = new Intent(activity, PickFromAddressBookActivity.class);
                    pickFromAddressBook1.putExtra("REQUIRE_PHONE", false);
                    // Started from the activity rather than the fragment, so the activity's
                    // onActivityResult gets the picked contact, not this dialog.
                    activity.startActivityForResult(pickFromAddressBook1, PICK_FROM_ADDRESS_BOOK_REQUEST_CODE);
                }
            }
        });

        updateButtonState();

        return view;
    }

    private void cancel() {

        dismiss();

        if (callback != null) {

            callback.onCancel();
        }
    }

    private boolean isValid(String emailAddress) {

        return !TextUtils.isEmpty(emailAddress) && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    private void updateButtonState() {

        // Trimming makes a field of only spaces count as empty, so "  " keeps add disabled.
        boolean fieldsValid;

        String firstNameText = firstName.getText().toString().trim();
        String lastNameText = lastName.getText().toString().trim();
        String emailText = email.getText().toString().trim();

        fieldsValid = !TextUtils.isEmpty(emailText) && !TextUtils.isEmpty(firstNameText)
                && !TextUtils.isEmpty(lastNameText);

        add.setEnabled(fieldsValid);
    }

    private void showToastMessage(int id) {

        Toast.makeText(getContext(), getString(id), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when READ_CONTACTS is already granted; every other path returns false.
     * Without the grant, a stored KEY_PERMISSIONS_REQUESTED flag selects an alert leading to the
     * app's settings page; otherwise the system prompt is requested through the main executor, and
     * its result reaches the activity under Const.REQUEST_PERMISSIONS. Nothing in this method sets
     * that flag.
     */
    private boolean checkAndRequestPermissions() {

        Context context = getContext();

        if (context == null) {

            com.dalrovia.commons.logging.Console.error("Context is null");

            return false;
        }

        // Initialize a list of required permissions to request runtime
        List<String> list = new ArrayList<>();
        int writeExternalStorage = ContextCompat.checkSelfPermission(
                context, READ_CONTACTS);

        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {

            list.add(READ_CONTACTS);
        }

        // Decide to show permissions alert dialog
        if (!list.isEmpty()) {

            // requestPermissions needs an Activity; any other context only logs an error and still
            // returns false.
            if (context instanceof Activity) {

                boolean permissionsRequested = Storage.INSTANCE.get(
                        "KEY_PERMISSIONS_REQUESTED", false,
                        "AddInviteeDialog.checkAndRequestPermissions");

                if (permissionsRequested) {

                    new AlertDialog.Builder(requireActivity(), R.style.MyAlertDialogTheme)
                            .setTitle(R.string.warning)
                            .setMessage(R.string.permissions_alert_message)
                            .setPositiveButton(R.string.button_go_to_settings, (dialog, which) -> {

                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            })
                            .setNegativeButton(R.string.button_cancel, null)
                            .create()
                            .show();
                    Console.warning("Contacts access permission has been already requested");

                } else {

                    Executor.MAIN.execute(() -> ActivityCompat.requestPermissions(
                            (Activity) context, list.toArray(new String[0]),
                            Const.REQUEST_PERMISSIONS));
                }
            } else {

                Console.error("Context must be an activity");
            }

            return false;
        }

        return true;
    }
}
