/*
 * Collects an invitee's first name, last name, region and phone number in a dialog, checks them,
 * and hands a PhonebookInvitee to the host through AddBySMSDialogCallback. onCreateView ties each
 * field to the default shared preferences, so a half-typed draft and the chosen region survive
 * closing and reopening; both cancel and add wipe that draft. Region titles come from the
 * Messaging singleton. The cached list fills the spinner at once, and RegionsMessagingCallback
 * refills it on the main thread when a fresh list arrives; it is registered at the end of
 * onCreateView and unregistered in onDestroy. Choosing a region sets the phone prefix and a length
 * limit from that Region.
 */
package ch.dalnelin.privatalk.activity.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.PhoneNumberUtil;
import ch.dalnelin.privatalk.activity.PickFromAddressBookActivity;
import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;
import ch.dalnelin.privatalk.commons.message.IMessaging;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.message.MessagingCallback;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.chat.AddBySMSDialogCallback;
import ch.dalnelin.privatalk.util.PhoneNumberValidationUtil;
import ch.dalnelin.privatalk.util.RegionUtil;

import com.google.android.material.textfield.TextInputLayout;
import com.dalrovia.commons.activity.BaseActivity;
import com.dalrovia.commons.data.Storage;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AddInviteeBySMSDialog extends DialogFragment {

    /**
     * Preference keys for the saved draft; the same keys are written by the field watchers and the
     * spinner listener, and reset by both buttons.
     */
    public static final String LAST_SUR_NAME = "LAST_SUR_NAME_SMS_KEY";
    public static final String LAST_PHONE_NUMBER = "LAST_PHONE_NUMBER_SMS_KEY";
    public static final String LAST_FIRST_NAME = "LAST_FIRST_NAME_SMS_KEY";
    public static final String LAST_COUNTRY_CODE_INDEX = "LAST_COUNTRY_CODE_INDEX_KEY";
    public static final String LAST_COUNTRY_CODE_TITLE = "LAST_COUNTRY_CODE_KEY";

    /**
     * Chosen once per process, from 300 to 1000 inclusive (nextInt(701) gives 0 to 700, plus 300);
     * the host must compare results from PickFromAddressBookActivity against this same value.
     */
    public static final int PICK_FROM_ADDRESS_BOOK_REQUEST_CODE = new Random().nextInt(701) + 300;
    private RegionSpinnerAdapter arrayAdapter;
    private TextInputLayout phoneInputLayout;
    private EditText lastName;
    private EditText phone;
    private Button pick;
    private EditText firstName;
    private SharedPreferences pref;
    /**
     * Dial prefix of the selected region, prepended to the typed number on add; stays empty until
     * a region other than the placeholder is chosen.
     */
    private String countryCode = "";
    private String countryTitle = "";
    private Button add;
    private Spinner countrySpinner;
    /**
     * Backs getRegionByName; replaced by the cached list in onCreateView and refilled in place by
     * RegionsMessagingCallback.
     */
    List<Region> regionList = new LinkedList<>();

    /**
     * Created per dialog instance so that onDestroy unregisters exactly the object that
     * onCreateView registered.
     */
    private final MessagingCallback messagingCallback = new RegionsMessagingCallback(this);

    @Nullable
    AddBySMSDialogCallback callback;

    /**
     * Used by the framework when it recreates the dialog; onAttach then takes the callback and the
     * preferences from the host.
     */
    public AddInviteeBySMSDialog() {

        callback = null;
    }

    /**
     * Reads the preferences here as well as in onAttach, so pref is set before onCreateView reads
     * the saved draft.
     */
    public AddInviteeBySMSDialog(@Nullable AddBySMSDialogCallback callback, Context context) {

        this.callback = callback;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A recreated dialog has no preferences and no callback of its own: the preferences come from
     * the host, and so does the callback when the host is one, as the callers hand it.
     */
    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        pref = PreferenceManager.getDefaultSharedPreferences(context);

        if (callback == null && context instanceof AddBySMSDialogCallback) {

            callback = (AddBySMSDialogCallback) context;
        }
    }

    /**
     * Dismisses first and then notifies the host, so the callback sees the dialog already on its
     * way out.
     */
    private void cancel() {

        dismiss();

        if (callback != null) {

            callback.onCancel();
        }
    }

    /**
     * Returns true only when READ_CONTACTS is already granted. Otherwise it returns false, so the
     * pick button does nothing on this tap. If the stored KEY_PERMISSIONS_REQUESTED flag is true,
     * it shows a prompt that opens the app's system settings; if not, it asks for the permission
     * on the main executor.
     */
    private boolean checkAndRequestPermissions() {

        Context context = getContext();
        if (context == null) {

            Console.error("Context is null");
            return false;
        }

        int readContactsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        List<String> permissionsNeeded = new ArrayList<>();

        if (readContactsPermission != PackageManager.PERMISSION_GRANTED) {

            permissionsNeeded.add(Manifest.permission.READ_CONTACTS);
        }

        if (!permissionsNeeded.isEmpty()) {

            // The request needs an Activity; a non-activity context only logs and still returns
            // false.
            if (context instanceof Activity activity) {

                Storage storage = Storage.INSTANCE;
                boolean permissionsAlreadyRequested = storage.get("KEY_PERMISSIONS_REQUESTED", Boolean.FALSE,
                        "AddInviteeBySMSDialog.checkAndRequestPermissions");

                if (permissionsAlreadyRequested) {

                    new AlertDialog.Builder(requireActivity(), R.style.BaseAlertDialogStyle)
                            .setTitle(R.string.no)
                            .setMessage(R.string.access_contacts_permission)
                            .setPositiveButton(R.string.ok, (dialog, which) -> {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();

                    Console.warning("Contacts access permission has been already requested");
                } else {

                    Executor.MAIN.execute(() -> ActivityCompat.requestPermissions(activity,
                            permissionsNeeded.toArray(new String[0]),
                            Const.REQUEST_PERMISSIONS));
                }
            } else {

                Console.error("Context must be an activity");
            }

            return false;
        }

        return true;
    }

    /**
     * Linear search by exact title, returning the first match or null; the spinner passes its
     * displayed text, so titles must match the strings built in setRegions.
     */
    private Region getRegionByName(String title) {

        for (Region r : regionList) {

            if (title.equals(r.getTitle())) {

                return r;
            }
        }

        return null;
    }

    /**
     * Builds the spinner contents: a prompt string at position 0, then Switzerland, United States
     * and Canada where present, then the rest sorted. Example: [Canada, Austria, Switzerland]
     * gives [prompt, Switzerland, Canada, Austria]. It removes the promoted entries from the list
     * passed in.
     */
    final void setRegions(ArrayList<String> array) {

        if (array == null) {

            return;
        }

        ArrayList<String> prioritizedArray = new ArrayList<>();


        prioritizedArray.add(getString(R.string.select_phone_number));

        if (array.contains("Switzerland")) {

            int indexCh = array.indexOf("Switzerland");
            prioritizedArray.add(array.get(indexCh)); // Add Switzerland
            array.remove(indexCh);
        }

        if (array.contains("United States")) {

            int indexUsa = array.indexOf("United States");
            prioritizedArray.add(array.get(indexUsa)); // Add United States
            array.remove(indexUsa);
        }

        if (array.contains("Canada")) {

            int indexCanada = array.indexOf("Canada");
            prioritizedArray.add(array.get(indexCanada)); // Add Canada
            array.remove(indexCanada);
        }

        Collections.sort(array);

        prioritizedArray.addAll(array); // Add remaining elements

        // The first call creates the adapter; onCreateView relies on that before configuring it.
        // Later calls swap its contents in place, and setNotifyOnChange(true) makes the spinner
        // redraw.
        if (arrayAdapter == null) {

            arrayAdapter = new RegionSpinnerAdapter(getContext(), android.R.layout.simple_spinner_item, prioritizedArray);

        } else {

            arrayAdapter.clear();
            arrayAdapter.addAll(prioritizedArray);
        }
    }

    private void showToastMessage(int messageResId) {

        Toast.makeText(getContext(), getString(messageResId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Add needs a chosen region and all three trimmed fields non-empty; pick needs only the
     * region, since the address book is filtered by it. An item id of 0 counts as no region
     * chosen.
     */
    private void updateButtonState() {

        String firstNameValue = firstName.getText().toString().trim();
        String lastNameValue = lastName.getText().toString().trim();
        String phoneValue = phone.getText().toString().trim();

        add.setEnabled(countrySpinner.getSelectedItemId() != 0 &&
                !TextUtils.isEmpty(phoneValue) &&
                !TextUtils.isEmpty(firstNameValue) &&
                !TextUtils.isEmpty(lastNameValue));

        pick.setEnabled(countrySpinner.getSelectedItemId() != 0);
    }

    /**
     * Returns titles in the same order as the regions; an empty input gives a new empty list,
     * never null.
     */
    public ArrayList<String> getRegionsTitles(List<Region> regionList) {

        if (regionList.isEmpty()) {
            return new ArrayList<>();
        }

        ArrayList<String> regionTitles = new ArrayList<>();
        for (Region region : regionList) {

            regionTitles.add(region.getTitle());
        }

        return regionTitles;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Back press runs the same cancel path as the button, then forwards to the host; the cast
        // requires the host activity to be a BaseActivity.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {

                AddInviteeBySMSDialog.this.cancel();

                ((BaseActivity)requireActivity()).onBack();
            }
        };

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        AddInviteeBySMSDialog self = this;

        // The window feature must be requested before the content is attached, which is why this
        // runs at the start of onCreateView.
        Dialog dialog = getDialog();
        if (null != dialog) {

            if (null != dialog.getWindow()) {

                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }

            dialog.setCanceledOnTouchOutside(false);
        }

        View rootView = inflater.inflate(R.layout.reybo_new_invite_item_sms, container, false);

        add = rootView.findViewById(R.id.positiveButton);
        phone = rootView.findViewById(R.id.reybo_edittext_phone);
        lastName = rootView.findViewById(R.id.reybo_edittext_lastname);
        firstName = rootView.findViewById(R.id.reybo_edittext_firstname);
        countrySpinner = rootView.findViewById(R.id.reybo_country_code);
        phoneInputLayout = rootView.findViewById(R.id.reybo_phone_input_layout);
        phoneInputLayout.setCounterMaxLength(10);
        pick = rootView.findViewById(R.id.pick_from_address_book_btn);
        Button cancel = rootView.findViewById(R.id.cancel);

        // Each field is filled from the saved draft before its watcher is added, so restoring does
        // not write the value back or run updateButtonState on half-bound views.
        phone.setText(pref.getString(LAST_PHONE_NUMBER, ""));
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty
            }

            @Override
            public void afterTextChanged(Editable s) {
                // commit writes synchronously, so the draft is saved even if the dialog is torn
                // down right after the keystroke.
                pref.edit().putString(LAST_PHONE_NUMBER, s.toString()).commit();
                updateButtonState();
            }
        });

        lastName.setText(pref.getString(LAST_SUR_NAME, ""));
        lastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty
            }

            @Override
            public void afterTextChanged(Editable s) {
                pref.edit().putString(LAST_SUR_NAME, s.toString()).commit();

                updateButtonState();
            }
        });

        firstName.setText(pref.getString(LAST_FIRST_NAME, ""));
        firstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty
            }

            @Override
            public void afterTextChanged(Editable s) {
                pref.edit().putString(LAST_FIRST_NAME, s.toString()).commit();

                updateButtonState();
            }
        });

        // Wipes the whole draft, including the saved region index and title, so the next dialog
        // opens empty with the placeholder selected.
        cancel.setOnClickListener(v -> {

            self.pref.edit().putString(LAST_SUR_NAME, "").commit();
            self.pref.edit().putString(LAST_FIRST_NAME, "").commit();
            self.pref.edit().putString(LAST_PHONE_NUMBER, "").commit();
            self.pref.edit().putInt(LAST_COUNTRY_CODE_INDEX, 0).commit();
            self.pref.edit().putString(LAST_COUNTRY_CODE_TITLE, "").commit();

            cancel();
        });

        add.setOnClickListener(v -> {

            // The draft is cleared before validation, so a rejected entry stays in the fields but
            // is no longer saved; the next field edit saves it again.
            self.pref.edit().putString(LAST_SUR_NAME, "").commit();
            self.pref.edit().putString(LAST_FIRST_NAME, "").commit();
            self.pref.edit().putString(LAST_PHONE_NUMBER, "").commit();
            self.pref.edit().putInt(LAST_COUNTRY_CODE_INDEX, 0).commit();
            self.pref.edit().putString(LAST_COUNTRY_CODE_TITLE, "").commit();

            String firstName = self.firstName.getText().toString().trim();
            String lastName = self.lastName.getText().toString().trim();
            String phoneNumber = self.phone.getText().toString().trim();

            if (countrySpinner.getSelectedItemId() == 0) {

                Toast.makeText(getContext(), getString(R.string.select_country_error), Toast.LENGTH_SHORT).show();
                countrySpinner.requestFocus();

                return;
            }

            if (TextUtils.isEmpty(firstName)) {

                self.firstName.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(lastName)) {

                self.lastName.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(phoneNumber)) {

                self.phone.requestFocus();
                return;
            }

            if (!TextUtils.isEmpty(firstName) &&
                    !TextUtils.isEmpty(lastName) &&
                    !TextUtils.isEmpty(phoneNumber)) {

                // The prefix and local number are joined without a separator, e.g. prefix "+41"
                // and "791234567" give "+41791234567", and validation runs on that joined string.
                String combinedPhone = countryCode + phoneNumber;

                if (PhoneNumberValidationUtil.isValidPhoneNumber(combinedPhone)) {

                    PhonebookInvitee invitee = new PhonebookInvitee(
                            firstName,
                            lastName,
                            "",
                            combinedPhone,
                            null);

                    if (callback != null) {

                        boolean isUSA = false;

                        if (!TextUtils.isEmpty(combinedPhone) &&
                                PhoneNumberUtil.isUSANumber(combinedPhone)) {

                            isUSA = true;
                        }

                        // The host receives the invitee together with whether PhoneNumberUtil
                        // classes the joined number as a US number.
                        callback.onInvitee(invitee, isUSA);
                    }

                    dismiss();
                } else {

                    showToastMessage(R.string.invalid_phone_number);
                    Console.warning("Invalid phone number: %s", combinedPhone);
                }
            } else {

                Console.warning("All fields are required");
            }
        });

        // Starts the address-book picker only while the activity is alive and the contacts
        // permission is held. The result goes to the activity, not to this fragment, and the
        // extras ask for contacts with a phone number in the chosen region.
        pick.setOnClickListener(v -> {

            Activity activity = getActivity();
            if (activity != null &&
                    !activity.isFinishing() &&
                    checkAndRequestPermissions()) {

                Intent intent = new Intent(activity, PickFromAddressBookActivity.class);
                intent.putExtra("REQUIRE_PHONE", true);
                intent.putExtra("REQUIRED_COUNTRY", countryTitle);
                activity.startActivityForResult(intent, PICK_FROM_ADDRESS_BOOK_REQUEST_CODE);
            }
        });

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();

        IMessaging messaging = Messaging.INSTANCE;

        // Asks for a fresh list, which arrives later through the registered callback; the cached
        // list read next fills the spinner right away.
        messaging.getRegionsList(RegionUtil.getFormattedLanguage(language));

        regionList = messaging.getCachedRegions();

        setRegions(getRegionsTitles(regionList));

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrayAdapter.setNotifyOnChange(true);

        countrySpinner.setAdapter(arrayAdapter);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the prompt from setRegions, so it leaves the prefix, filter and
                // saved region untouched.
                if (phoneInputLayout != null && position != 0) {
                    String regionName = countrySpinner.getSelectedItem().toString();
                    Region region = getRegionByName(regionName);

                    if (region != null) {
                        boolean savedRegion = region.getTitle().equals(pref.getString(LAST_COUNTRY_CODE_TITLE, ""));
                        countryTitle = region.getTitle();
                        countryCode = region.getCountryCode();

                        // Stores both the position and the title; the title lets a reopened dialog
                        // tell that the restored selection is the saved one and keep the number.
                        pref.edit().putInt(LAST_COUNTRY_CODE_INDEX, position).commit();
                        pref.edit().putString(LAST_COUNTRY_CODE_TITLE, countryTitle).commit();

                        phoneInputLayout.setPrefixText(countryCode);

                        // A number typed for another region may not fit this prefix or length, so
                        // it is cleared. The phone watcher then stores the empty draft. Selecting
                        // the saved region again, as reopening does, keeps the saved number.
                        if (!savedRegion) {

                            phone.setText("");
                        }

                        String maxLengthStr = region.getLength();

                        try {

                            // A plain number such as "10" limits input to 10 characters.
                            int maxLength = Integer.parseInt(maxLengthStr);
                            phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

                        } catch (NumberFormatException e) {

                            // Length given as a range: the upper bound limits the input
                            boolean parsed = false;
                            int max;
                            try {

                                // Example: "9-12" splits into "9" and "12", so the limit is 12.
                                // With "9-x" the parse fails, parsed stays false, and the previous
                                // filter remains. With no dash at all, parts[1] throws, the filter
                                // drops to 0 and the error propagates.
                                String[] parts = maxLengthStr.split("-");
                                try {

                                    max = Integer.parseInt(parts[1]);
                                    parsed = true;

                                } catch (NumberFormatException ex) {

                                    max = 0;
                                }
                            } catch (Throwable ex) {

                                phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(0)});
                                throw ex;
                            }

                            if (parsed) {

                                phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
                            }
                        }

                        updateButtonState();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores the saved region. This fires onItemSelected, which reapplies the prefix and
        // length limit; the saved title matches, so the restored number is kept.
        countrySpinner.setSelection(pref.getInt(LAST_COUNTRY_CODE_INDEX, 0));

        updateButtonState();

        // Registered last, after the adapter exists, since a delivered list goes through
        // setRegions.
        messaging.register(messagingCallback);

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Stops the singleton from holding and calling into this destroyed dialog.
        Messaging.INSTANCE.unregister(messagingCallback);
    }
}
