/*
 * Shows and edits the signed-in user's profile as a preference screen, passing user actions to a
 * ProfilePresenter and taking its updates back through the ProfileContract.View methods. onCreate
 * builds the presenter from eight use cases that share one JobExecutor, loads the preference XML
 * and attaches validators to the name, surname and email entries. onCreateView wires the photo and
 * presence preferences to the presenter, sets up the clear-history and clear-cache actions and
 * binds the presenter to this view, and onDestroyView undoes that wiring. Most setters look up a
 * preference by its "PROFILE_KEYS.*" key and write its value and summary, and several of them do
 * nothing once the activity is gone or finishing.
 */
package ch.dalnelin.privatalk.feature.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.SekurActivity;
import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager;
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.data.manager.SekurMessagesManager;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.profile.impl.AccountsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.profile.impl.ClearAllHistoryUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.ResetProfilePhotoUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.UpdateEmailUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.UpdateMessageLifeTimeUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.UpdateNameUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.UpdatePresenceUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.UpdateSurnameUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.UploadProfilePhotoUseCase;
import ch.dalnelin.privatalk.commons.interaction.JobExecutor;
import ch.dalnelin.privatalk.commons.interaction.UIThread;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.navigation.Navigator;
import ch.dalnelin.privatalk.util.DialogFactory;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.activity.BaseActivity;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.messaging.firebase.FirebaseConfigurationManager;

/**
 *  Profile view implementation.
 */
public class ProfileFragment extends PreferenceFragment implements ProfileContract.View {

    /**
     * Created in onCreate, bound in onCreateView and unbound in onDestroyView. It is also
     * registered as the listener of the photo and presence preferences, so it must exist before
     * onCreateView runs.
     */
    public ProfilePresenter presenter;
    /**
     * The progress dialog from the last showProgress call, or null. It is only read and written
     * inside runOnUiThread lambdas, so every access happens on the UI thread.
     */
    public Dialog progressDialog;

    public ProfileFragment() {

        super();
    }

    @Override
    public void acquireProfileImageFromCamera() {

        // The cast requires the host activity to be a SekurActivity. The camera request code tells
        // the activity which flow to start once the permission is granted.
        if (getActivity() != null && !((SekurActivity) getActivity()).isFinishing()) {
            ((SekurActivity) getActivity()).checkAndRequestPermissions(false, Const.REQUEST_CAMERA_PHOTO);

        }
    }

    @Override
    public void acquireProfileImageFromGallery() {

        // Same as the camera path, but with the gallery request code.
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((SekurActivity) getActivity()).checkAndRequestPermissions(false, Const.REQUEST_GALLERY_PHOTO);

        }
    }

    @Override
    public void closeView() {

        // Once the host activity is finishing, no login screen is started.
        if(getActivity().isFinishing()) {
            return;
        }

        Navigator.startLoginActivity(getActivity().getApplicationContext());
    }

    @Override
    public void hideProgress() {

        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {

            // runOnUiThread runs the lambda at once when called on the UI thread and queues it
            // otherwise, so hideProgress can be called from any thread.
            activity.runOnUiThread(() -> {

                if(progressDialog != null){

                    progressDialog.dismiss();

                    // Clearing the field makes repeated hideProgress calls do nothing and lets the
                    // next showProgress build a new dialog.
                    progressDialog = null;
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // All use cases share one executor
        JobExecutor executor = new JobExecutor();

        // The presenter gets the activity here, so the fragment must already be attached when
        // onCreate runs.
        presenter = new ProfilePresenter(getActivity(),
                new UpdatePresenceUseCase(executor, UIThread.INSTANCE, AccountsRepositorySingletonImpl.INSTANCE),
                new UploadProfilePhotoUseCase(executor, UIThread.INSTANCE, AccountsRepositorySingletonImpl.INSTANCE),
                new ResetProfilePhotoUseCase(executor, UIThread.INSTANCE, AccountsRepositorySingletonImpl.INSTANCE),
                new UpdateNameUseCase(executor, UIThread.INSTANCE, AccountsRepositorySingletonImpl.INSTANCE),
                new UpdateSurnameUseCase(executor, UIThread.INSTANCE, AccountsRepositorySingletonImpl.INSTANCE),
                new UpdateEmailUseCase(executor, UIThread.INSTANCE, AccountsRepositorySingletonImpl.INSTANCE),
                new UpdateMessageLifeTimeUseCase(executor, UIThread.INSTANCE, AccountsRepositorySingletonImpl.INSTANCE),
                new ClearAllHistoryUseCase(executor, UIThread.INSTANCE, AccountsRepositorySingletonImpl.INSTANCE));

        // The preferences must be loaded before any findPreference call. The casts below need the
        // XML to declare these keys with matching preference types, or they fail at runtime.
        addPreferencesFromResource(R.xml.fragment_profile_preferences);

        ValidatedEditTextPreference name = (ValidatedEditTextPreference) findPreference("PROFILE_KEYS.NAME");
        // Entries that are empty are rejected, and the given message is shown to the user.
        name.setValidator(ValidatorUtil.createNotEmptyEntryValidator(getString(R.string.alert_name_cant_be_empty)));

        ValidatedEditTextPreference surname = (ValidatedEditTextPreference) findPreference("PROFILE_KEYS.SURNAME");
        surname.setValidator(ValidatorUtil.createNotEmptyEntryValidator(getString(R.string.alert_surname_cant_be_empty)));

        ValidatedEditTextPreference email = (ValidatedEditTextPreference) findPreference("PROFILE_KEYS.EMAIL");
        // The email validator takes two messages: the first for an empty entry, the second for a
        // badly formed address.
        email.setValidator(ValidatorUtil.createEmailEntryValidator(
                getString(R.string.alert_email_cant_be_empty),
                getString(R.string.alert_email_unacceptable_format)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_profile, container, false);

        // findPreference works here because onCreate already added the preferences.
        ProfilePhotoPreference profilePhoto = (ProfilePhotoPreference) findPreference("PROFILE_KEYS.PHOTO");
        profilePhoto.registerListener(presenter);

        User user = UserRepositorySingletonImpl.INSTANCE.getUser(true);

        if (user != null) {
            String initials = "";

            // Initials are built only when the user has no 512 image URL. For example, "anna" and
            // "berg" give "AB", and only "anna" gives "A". When an image URL exists, the text
            // stays empty and the preference hides the overlay.
            if (TextUtils.isEmpty(user.getImg512())) {
                if (!TextUtils.isEmpty(user.getFirstName())) {
                    initials += user.getFirstName().substring(0, 1).toUpperCase();
                }
                if (!TextUtils.isEmpty(user.getLastName())) {
                    initials += user.getLastName().substring(0, 1).toUpperCase();
                }
            }
            profilePhoto.setInitialsText(initials);
        } else {
            Console.error("User is null");
        }

        ProfilePresencePreference profilePresence = (ProfilePresencePreference) findPreference("PROFILE_KEYS.PRESENCE");
        profilePresence.registerListener(presenter);

        BiometryPreference biometry = (BiometryPreference) findPreference("PROFILE_KEYS.BIOMETRY");
        ActionPreference clearAllHistory = (ActionPreference) findPreference("PROFILE_KEYS.CLEAR_ALL_HISTORY");
        ActionPreference clearCache = (ActionPreference) findPreference("PROFILE_KEYS.CLEAR_CACHE");

        clearAllHistory.setOnPreferenceClickListener(preference -> {

            // presenter.clearAllHistory runs only if the user confirms in the dialog.
            DialogFactory.createConfirmationDialog((BaseActivity)getActivity(), R.string.alert_clear_all, R.string.button_void, () -> presenter.clearAllHistory());

            return true;
        });

        clearCache.setOnPreferenceClickListener(preference -> {

            DialogFactory.createConfirmationDialog((BaseActivity)getActivity(),
                    R.string.alert_clear_cache, R.string.yes, () -> {
                try{

                    // The managers are reset one after another, each tagged with
                    // "Profile.clearCache". Any exception stops the remaining resets: a
                    // NullPointerException is dropped, and any other Throwable is sent to
                    // Crashlytics.
                    SekurDataManager.Companion.obtain().reset("Profile.clearCache");
                    ContactsManager.Companion.obtain().reset("Profile.clearCache");
                    SekurDataManager.Companion.obtain().reset("Profile.clearCache");
                    // Resets every MessagesManager held in the companion's INSTANCES map.
                    for (MessagesManager manager : MessagesManager.Companion.getINSTANCES().values()) {
                        manager.reset("Profile.clearCache");
                    }

                    FirebaseConfigurationManager.INSTANCE.reset("Profile.clearCache");
                    SekurMessagesManager.Companion.obtain().reset("Profile.clearCache");
                } catch (NullPointerException e) {}
                catch (Throwable t) {
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            });
            return true;
        });

        // Binding happens last, after the preferences have their listeners, so values the
        // presenter pushes land on a fully wired screen.
        presenter.bindView(this);

        return root;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // The photo and presence preferences drop their reference to the presenter, so dialog taps
        // after this point are ignored.
        ProfilePhotoPreference profilePhoto = (ProfilePhotoPreference) findPreference("PROFILE_KEYS.PHOTO");
        profilePhoto.unregisterListener();

        ProfilePresencePreference profilePresence = (ProfilePresencePreference) findPreference("PROFILE_KEYS.PRESENCE");
        profilePresence.unregisterListener();

        ActionPreference clearAllHistory = (ActionPreference) findPreference("PROFILE_KEYS.CLEAR_ALL_HISTORY");
        clearAllHistory.setOnPreferenceClickListener(null);

        // The presenter is unbound only after the preference listeners have been cleared.
        presenter.unbindView();
    }

    @Override
    public void setAutomaticDownloads(boolean checked) {
    }

    @Override
    public void setEmail(String email) {

        // setText fills the edit dialog's value, and setSummary shows the same string under the
        // title.
        EditTextPreference preference = (EditTextPreference) findPreference("PROFILE_KEYS.EMAIL");
        preference.setText(email);
        preference.setSummary(email);
    }

    @Override
    public void setMessageLifeTime(long hours, String source) {

        // Adds this method to the caller's tag. For example, source "load" becomes "load ::
        // ProfileFragment.setMessageLifeTime", which is passed on to the preference.
        String tmp = String.format("%s :: ProfileFragment.setMessageLifeTime", source);
        MessageLifeTimePreference mlt = (MessageLifeTimePreference) findPreference("PROFILE_KEYS.MESSAGE_LIFETIME");
        mlt.setValue(hours, tmp);
    }

    @Override
    public void setName(String name) {

        EditTextPreference preference = (EditTextPreference) findPreference("PROFILE_KEYS.NAME");
        preference.setText(name);
        preference.setSummary(name);
    }

    @Override
    public void setPTM(String ptm) {

        Preference preference = findPreference("PROFILE_KEYS.PTM");
        preference.setSummary(ptm);
        // Each setPTM call replaces the click listener, and the new listener captures the latest
        // ptm value.
        preference.setOnPreferenceClickListener(preference1 -> {

            // Copying is skipped when ptm is null or empty, but the toast below is shown either
            // way.
            if (!TextUtils.isEmpty(ptm)) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    Console.log("Copied to the clipboard: '%s'", ptm);
                    ClipData clipData = ClipData.newPlainText("message_text", ptm);
                    clipboard.setPrimaryClip(clipData);
                }
            }

            Toast.makeText(getContext(), R.string.toast_clipboard, Toast.LENGTH_SHORT).show();

            // Returning false leaves the click to the preference's default handling.
            return false;
        });
    }

    @Override
    public void setPresence(PRESENCE status) {

        if (getActivity() != null && !getActivity().isFinishing()) {
            ProfilePresencePreference preference = (ProfilePresencePreference) findPreference("PROFILE_KEYS.PRESENCE");
            // The indicator image is updated first. The summary changes only for the four listed
            // states, and any other value keeps the previous summary.
            preference.setPresence(status);

            switch (status) {
                case Online:
                    preference.setSummary(R.string.title_online);
                    break;
                case Offline:
                    preference.setSummary(R.string.title_offline);
                    break;
                case Busy:
                    preference.setSummary(R.string.title_busy);
                    break;
                case Away:
                    preference.setSummary(R.string.title_away);
                    break;
                default:
            }
        }
    }

    @Override
    public void setProfileImage(String url) {

        if (getActivity() != null && !getActivity().isFinishing()) {
            ProfilePhotoPreference preference = (ProfilePhotoPreference) findPreference("PROFILE_KEYS.PHOTO");

            // Uses the same initials rule as onCreateView. The text is set before the URL so that
            // setProfileImageUrl's call to setInitials sees the new initials.
            User user = UserRepositorySingletonImpl.INSTANCE.getUser(true);

            if (user != null) {
                String initials = "";

                if (TextUtils.isEmpty(user.getImg512())) {
                    if (!TextUtils.isEmpty(user.getFirstName())) {
                        initials += user.getFirstName().substring(0, 1).toUpperCase();
                    }
                    if (!TextUtils.isEmpty(user.getLastName())) {
                        initials += user.getLastName().substring(0, 1).toUpperCase();
                    }
                }
                preference.setInitialsText(initials);
            } else {
                Console.error("User is null");
            }
            preference.setProfileImageUrl(url);
        }
    }

    @Override
    public void setSurname(String surname) {

        EditTextPreference preference = (EditTextPreference) findPreference("PROFILE_KEYS.SURNAME");
        preference.setText(surname);
        preference.setSummary(surname);
    }

    @Override
    public void showError(int resourceId, Object ... params) {

        if (getActivity() != null && !getActivity().isFinishing()) {
            Activity activity = getActivity();

            if (activity != null && !activity.isFinishing()) {

                // Any progress dialog is dismissed before the error alert. resourceId is the alert
                // message, and params are not used.
                activity.runOnUiThread(()->{
                    hideProgress();
                    DialogFactory.createAlertDialog((BaseActivity)getActivity(), R.string.alert_error, resourceId).show();
                });
            }
        }
    }

    @Override
    public void showErrorAndClose(int resourceID, Object ... params) {
    }

    @Override
    public void showInformation(int resourceId, Object ... params) {

        if (getActivity() != null && !getActivity().isFinishing()) {

            // A Snackbar needs a view to attach to, so nothing is shown before the fragment's view
            // exists.
            if(getView() == null){

                return;
            }

            String message = getString(resourceId);

            Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void showInformationAndClose(int resourceId, Object ... params) {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void showProgress(int resourceId, Object ... params) {

        Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {

            activity.runOnUiThread(()->{

                // A dialog that is still showing is dismissed before it is replaced.
                if(progressDialog != null && progressDialog.isShowing()){

                    progressDialog.dismiss();

                    progressDialog = null;
                }

                // The dialog is stored so that hideProgress can dismiss it later.
                progressDialog = DialogFactory.createProgressDialog((BaseActivity)activity, 2131886662, resourceId);
            });
        }
    }
}
