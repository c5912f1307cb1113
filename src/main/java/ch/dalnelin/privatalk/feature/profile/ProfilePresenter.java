/*
 * Drives a profile settings screen whose fields are stored in the view's SharedPreferences,
 * keeping those values in step with the current User loaded from UserRepositorySingletonImpl.
 * After the view binds, postViewBind loads the user, copies its fields into the preferences and
 * the view, and registers this presenter as the preference listener. Later edits arrive in
 * onSharedPreferenceChanged; name, surname, email and message lifetime start their use case only
 * when the value differs from the model, and each use case reports back here to hide progress and
 * either reload the model or write the old value back. Photo upload and reset also broadcast a
 * ProfilePhotoChangedNotification, and a registration broadcast with a Cleared or Failed state
 * wipes Storage and closes the screen.
 */
package ch.dalnelin.privatalk.feature.profile;

import ch.dalnelin.privatalk.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.profile.data.ProfilePhotoChangedNotification;
import ch.dalnelin.privatalk.commons.feature.profile.data.UploadProfilePhotoResponseData;
import ch.dalnelin.privatalk.commons.feature.profile.impl.ClearAllHistoryUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.ResetProfilePhotoUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.UpdateEmailUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.UpdateMessageLifeTimeUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.UpdateNameUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.UpdatePresenceUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.UpdateSurnameUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.UploadProfilePhotoUseCase;
import ch.dalnelin.privatalk.commons.message.MessagesLifetimeManager;
import ch.dalnelin.privatalk.commons.mvp.BasePresenter;
import ch.dalnelin.privatalk.commons.receivers.RegistrationChangeBroadcastReceiver;
import ch.dalnelin.privatalk.commons.rest.exception.FileSizeTooLargeException;
import ch.dalnelin.privatalk.commons.rest.exception.NotAnImageException;
import ch.dalnelin.privatalk.commons.rest.exception.UnsupportedImageTypeException;
import ch.dalnelin.privatalk.commons.sip.data.SIPError;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.commons.util.FileUtil;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;
import ch.dalnelin.privatalk.commons.util.SIPUtil;

import com.dalrovia.commons.data.Storage;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.io.File;

import org.linphone.core.RegistrationState;
import org.parceler.Parcels;

/**
 * Implements the callback interface of each use case and of the photo and presence preferences, so
 * most requests pass new X.Observer(this) and their results land in the on... methods below; the
 * message lifetime request uses its own anonymous callback instead.
 */
public class ProfilePresenter extends BasePresenter<User, ProfileContract.View>

        implements ProfileContract.Presenter,
        SharedPreferences.OnSharedPreferenceChangeListener,
        ProfilePhotoPreference.Callbacks,
        ProfilePresencePreference.Callbacks,
        UpdatePresenceUseCase.Callbacks,
        UploadProfilePhotoUseCase.Callbacks,
        ResetProfilePhotoUseCase.Callbacks,
        UpdateNameUseCase.Callbacks,
        UpdateSurnameUseCase.Callbacks,
        UpdateEmailUseCase.Callbacks,
        UpdateMessageLifeTimeUseCase.Callbacks,
        ClearAllHistoryUseCase.Callbacks, RegistrationChangeBroadcastReceiver.Callbacks {

    /**
     * Each use case is set once in the constructor and shared by every request of its kind;
     * callers pass the input value to execute together with an observer.
     */
    private final UpdatePresenceUseCase updatePresenceUseCase;
    private final UploadProfilePhotoUseCase uploadProfilePhotoUseCase;
    private final ResetProfilePhotoUseCase resetProfilePhotoUseCase;
    private final UpdateNameUseCase updateNameUseCase;
    private final UpdateSurnameUseCase updateSurnameUseCase;
    private final UpdateEmailUseCase updateEmailUseCase;
    private final UpdateMessageLifeTimeUseCase updateMessageLifeTimeUseCase;
    private final ClearAllHistoryUseCase clearAllHistoryUseCase;
    /**
     * Receives registration broadcasts while the view is bound and forwards them to
     * onRegistrationChanged.
     */
    private final RegistrationChangeBroadcastReceiver sipRegistrationReceiver;

    /**
     * Left empty; view refreshes are done by the use case callbacks and by the runnables passed to
     * setModel.
     */
    @Override
    protected void updateView() {

    }

    /**
     * The progress shown here is hidden by onPresenceChanged or onPresenceChangeError, whichever
     * the use case reports.
     */
    @Override
    public void changePresenceTo(final PRESENCE presence) {

        final ProfileContract.View view = view();

        if (view != null) {

            view.showProgress(R.string.SAVING_PRESENCE);
        }

        updatePresenceUseCase.execute(new UpdatePresenceUseCase.Observer(this), presence);
    }

    @Override
    public void clearAllHistory() {

        final ProfileContract.View view = view();

        if (view != null) {

            view.showProgress(R.string.CLR_ALL_MESSAGES);
        }

        // The use case takes no input, so null is passed as its parameter.
        clearAllHistoryUseCase.execute(new ClearAllHistoryUseCase.Observer(this), null);
    }

    @Override
    public void onClearAllHistoryDone() {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();
            view.showInformation(R.string.CLR_ALL_MESSAGES_DONE);
        }
    }

    @Override
    public void onClearAllHistoryFailed(final Throwable error) {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();
            view.showError(R.string.CLR_ALL_MESSAGES_FAILED);
        }
    }

    /**
     * Puts the model's email back into both the view and the stored preference, so the screen
     * shows the last saved value. If this write changes the stored value, the listener sees the
     * email key again; handleEmailChanged then finds it equal to the model and only updates the
     * view, so no second update request is started.
     */
    @Override
    public void onEmailChangeError(final Throwable error) {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();

            if (model != null) {

                view.setEmail(model.getEmail());
                view.getPreferenceManager().getSharedPreferences().edit().putString("PROFILE_KEYS.EMAIL",
                        model.getEmail()).apply();
            }

            view.showError(R.string.COULD_NOT_UPDATE_USER_DATA);
        }
    }

    /**
     * Hides progress at once, then reloads the user so the view shows the email as the repository
     * now holds it rather than the typed text.
     */
    @Override
    public void onEmailChanged() {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();
        }

        // The user is fetched on Executor.MAIN; the view update is posted to Executor.UI and runs
        // only after the model field has been replaced.
        setModel(() -> Executor.UI.execute(() -> {

            if (view != null) {

                view.setEmail(model.getEmail());
            }
        }));
    }

    /**
     * Same recovery as onEmailChangeError, but the lifetime is stored with putLong because the
     * preference holds a long.
     */
    @Override
    public void onMessageLifeTimeChangeError(Throwable error) {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();

            if (model != null) {

                // The second argument is a caller label string; handleMessageLifeTimeChanged and
                // setPreference append to such labels as calls nest.
                view.setMessageLifeTime(model.getMessageLifeTime(), "onMessageLifeTimeChangeError");
                view.getPreferenceManager().getSharedPreferences().edit().putLong(
                        "PROFILE_KEYS.MESSAGE_LIFETIME", model.getMessageLifeTime()).apply();
            }

            view.showError(R.string.COULD_NOT_UPDATE_USER_DATA);
        }
    }

    @Override
    public void onMessageLifeTimeChanged() {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();
        }

        // Reloads the user so the view shows the lifetime as now stored, then updates the view on
        // the UI executor.
        setModel(() -> Executor.UI.execute(() -> {

            if (view != null) {

                view.setMessageLifeTime(model.getMessageLifeTime(), "onMessageLifeTimeChanged");
            }
        }));
    }

    /**
     * Restores the first name from the model; the preference write leads back to
     * handleNameChanged, which sees a match and only sets the view.
     */
    @Override
    public void onNameChangeError(final Throwable error) {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();

            if (model != null) {

                view.setName(model.getFirstName());
                view.getPreferenceManager().getSharedPreferences().edit().putString(
                        "PROFILE_KEYS.NAME", model.getFirstName()).apply();
            }

            view.showError(R.string.COULD_NOT_UPDATE_USER_DATA);
        }
    }

    /**
     * Reloads the user and then shows its first name on the UI executor.
     */
    @Override
    public void onNameChanged() {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();
        }

        setModel(() -> Executor.UI.execute(() -> {

            if (view != null) {

                view.setName(model.getFirstName());
            }
        }));
    }

    /**
     * Unlike the other error handlers, the preference is not rewritten here; only the progress is
     * hidden and an error shown.
     */
    @Override
    public void onPresenceChangeError(final Throwable error) {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();
            view.showError(R.string.COULD_NOT_UPDATE_PRESENCE_INFO);
        }
    }

    /**
     * Stores the presence under its toString form, which the preference listener parses back
     * through SIPUtil, and also sets it on the view directly.
     */
    @Override
    public void onPresenceChanged(final PRESENCE presence) {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();

            view.getPreferenceManager().getSharedPreferences().edit().putString(
                    "PROFILE_KEYS.PRESENCE", presence.toString()).apply();

            view.setPresence(presence);
        }
    }

    /**
     * Removing the key makes getString in the listener return null, which clears the image;
     * setProfileImage(null) also clears it directly.
     */
    @Override
    public void onProfilePhotoReset() {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();
            view.getPreferenceManager().getSharedPreferences().edit().remove(
                    "PROFILE_KEYS.PHOTO").apply();
            view.setProfileImage(null);
        }

        // The notification carries three null URLs and is broadcast whether or not the view is
        // bound, so other receivers can drop the old photo.
        ProfilePhotoChangedNotification notification = new ProfilePhotoChangedNotification(
                null, null, null);

        final Intent intent = new Intent(Const.BROADCAST_PROFILE_PHOTO);
        intent.putExtra(Const.BROADCAST_PAYLOAD, Parcels.wrap(notification));
        context.sendBroadcast(intent);
    }

    @Override
    public void onProfilePhotoResetError(final Throwable error) {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();
            view.showError(R.string.COULD_NOT_REMOVE_PROFILE_PHOTO);
        }
    }

    /**
     * Only three exception types are mapped to messages; any other throwable is logged and the
     * progress hidden without an error text. Nothing is logged when the view is unbound.
     */
    @Override
    public void onProfilePhotoUploadError(final Throwable error) {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();
            Console.warning(error);

            if (error instanceof NotAnImageException) {

                view.showError(R.string.NOT_AN_IMAGE);
            } else if (error instanceof UnsupportedImageTypeException) {

                view.showError(R.string.WRONG_IMAGE_TYPE);
            } else if (error instanceof FileSizeTooLargeException) {

                view.showError(R.string.TOO_LARGE_IMAGE);
            }
        }
    }

    /**
     * Only the 512 URL is stored for this screen, while the broadcast carries all three sizes for
     * other receivers.
     */
    @Override
    public void onProfilePhotoUploaded(UploadProfilePhotoResponseData data) {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();
            view.getPreferenceManager().getSharedPreferences().edit().putString(
                    "PROFILE_KEYS.PHOTO", data.getImg512()).apply();
        }

        ProfilePhotoChangedNotification notification = new ProfilePhotoChangedNotification(
                data.getImg128(), data.getImg256(), data.getImg512());

        final Intent intent = new Intent(Const.BROADCAST_PROFILE_PHOTO);
        intent.putExtra(Const.BROADCAST_PAYLOAD, Parcels.wrap(notification));
        context.sendBroadcast(intent);
    }

    /**
     * States are matched by their toString names; only Cleared and Failed act, and every other
     * state is ignored. Those two unregister the receiver, delete everything in Storage and close
     * the view.
     */
    @Override
    public void onRegistrationChanged(RegistrationState state) {

        if (state.toString().equals(RegistrationState.Cleared.toString()) ||
                state.toString().equals(RegistrationState.Failed.toString())) {

            unregisterBroadcastReceiver(sipRegistrationReceiver);
            Storage.INSTANCE.deleteAll();

            ProfileContract.View view = view();

            if (view != null) {

                view.hideProgress();
                view.closeView();
            }
        }
    }

    /**
     * SIP errors from the receiver are ignored on this screen.
     */
    @Override
    public void onSIPError(SIPError error) {

    }

    /**
     * Dispatches each changed preference key to the view or to a handler. The mix of break and
     * return has the same effect because nothing follows the switch, and keys not listed here are
     * ignored.
     */
    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences sharedPreferences, final String key) {

        // TextUtils.isEmpty treats null as empty, so a null key stops here; a switch on a null
        // String would throw NullPointerException.
        if (TextUtils.isEmpty(key)) {

            Console.warning("Empty key");
            return;
        }

        final ProfileContract.View view = view();

        switch (key) {

            case "PROFILE_KEYS.AUTO_DOWNLOADS":

                boolean autoDownload = sharedPreferences.getBoolean(key, false);

                {
                    // Storage is written on Executor.MAIN and reads the preference again inside
                    // the lambda.
                    Executor.MAIN.execute(() -> Storage.INSTANCE.put(Const.AUTO_DOWNLOAD_FILES,
                            sharedPreferences.getBoolean(key, false)));
                }


                if (view != null) {

                    view.setAutomaticDownloads(autoDownload);
                }

                break;

            case "PROFILE_KEYS.PHOTO":

                if (view != null) {

                    view.setProfileImage(sharedPreferences.getString(key, null));
                }

                break;

            case "PROFILE_KEYS.PRESENCE":

                if (view != null) {

                    // An absent presence key falls back to the "offline" string before it is
                    // parsed.
                    view.setPresence(SIPUtil.presenceActivityTypeFromString(sharedPreferences.getString(
                            key, "offline")));
                }

                return;

            case "PROFILE_KEYS.PTM":

                if (view != null) {

                    view.setPTM(sharedPreferences.getString(key, null));
                }

                break;

            case "PROFILE_KEYS.MESSAGE_LIFETIME":

                Executor.MAIN.execute(() -> {

                    // The user is read on Executor.MAIN with the offline flag from NetworkUtil,
                    // and nothing happens if it returns null.
                    final User userModel = UserRepositorySingletonImpl.INSTANCE.getUser(NetworkUtil.isOffline());

                    if (userModel != null) {

                        // The user's own lifetime is the default when the key is absent. For
                        // example, with the user at 3600 and the preference at 7200, 7200 is
                        // passed on, differs from the model and starts the update.
                        long lifetime = sharedPreferences.getLong(
                                "PROFILE_KEYS.MESSAGE_LIFETIME", userModel.getMessageLifeTime());

                        // The label records the user's lifetime, for example
                        // "userMessageLifetime=3600, onSharedPreferenceChanged".
                        Executor.UI.execute(() -> handleMessageLifeTimeChanged(lifetime, String.format(
                                "userMessageLifetime=%d, onSharedPreferenceChanged",
                                userModel.getMessageLifeTime())));
                    }
                });

                return;

            case "PROFILE_KEYS.NAME":

                handleNameChanged(sharedPreferences.getString(key, null));
                return;

            case "PROFILE_KEYS.SURNAME":

                handleSurnameChanged(sharedPreferences.getString(key, null));
                return;

            case "PROFILE_KEYS.EMAIL":

                handleEmailChanged(sharedPreferences.getString(key, null));
                return;
        }
    }

    /**
     * Restores the last name from the model in the view and preference; the write leads back to
     * handleSurnameChanged, which then only updates the view.
     */
    @Override
    public void onSurnameChangeError(final Throwable error) {

        final ProfileContract.View view = view();

        if (view != null) {

            view.hideProgress();

            if (model != null) {

                view.setSurname(model.getLastName());
                view.getPreferenceManager().getSharedPreferences().edit().putString(
                        "PROFILE_KEYS.SURNAME", model.getLastName()).apply();
            }

            view.showError(R.string.COULD_NOT_UPDATE_USER_DATA);
        }
    }

    /**
     * Reloads the user and then shows its last name on the UI executor.
     */
    @Override
    public void onSurnameChanged() {

        final ProfileContract.View view = view();

        if (view != null) {

            view().hideProgress();
        }

        setModel(() -> Executor.UI.execute(() -> {

            if (view != null) {

                view.setSurname(model.getLastName());
            }
        }));
    }

    /**
     * Writes the bitmap to a file, rejects files over the size limit and otherwise starts the
     * upload, whose result arrives in onProfilePhotoUploaded or onProfilePhotoUploadError.
     */
    @Override
    public void photoAcquired(Bitmap bitmap) {

        final ProfileContract.View view = view();

        try {

            // Progress is shown only after the file exists, so a failure here goes straight to the
            // catch block without a progress indicator.
            final File file = FileUtil.createFileFromBitmap(bitmap);

            if (view != null) {

                view.showProgress(R.string.UPLOADING_PHOTO);
            }

            Console.log("Profile picture file size: %s bytes", file.length());
            // Bytes divided by 1024 twice give megabytes; for example 2,621,440 bytes logs as 2.5.
            Console.log("Profile picture file size: %s megabytes", (file.length() / 1024.0 / 1024.0));

            // The limit is 5 * 1024 * 1024 = 5,242,880 bytes; a 6,000,000 byte file shows
            // PHOTO_TOO_LARGE and is never uploaded.
            if (file.length() > 5 * 1024 * 1024) {

                if (view != null) {

                    view.hideProgress();
                    view.showError(R.string.PHOTO_TOO_LARGE);
                }

                return;
            }

            uploadProfilePhotoUseCase.execute(new UploadProfilePhotoUseCase.Observer(this), file);

        } catch (Exception error) {

            Console.error(error);

            if (view != null) {

                view.showError(R.string.COULD_NOT_UPLOAD_PROFILE_PHOTO);
            }
        }
    }

    /**
     * Capturing the image is left to the view, which later hands the bitmap to photoAcquired.
     */
    @Override
    public void photoFromCamera() {

        final ProfileContract.View view = view();

        if (view != null) {

            view.acquireProfileImageFromCamera();
        }
    }

    @Override
    public void photoFromGallery() {

        final ProfileContract.View view = view();

        if (view != null) {

            view.acquireProfileImageFromGallery();
        }
    }

    /**
     * The lint warning about commit() is suppressed; commit() writes synchronously on the
     * Executor.MAIN thread.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    protected void postViewBind() {

        // Registered before the model loads so registration changes are seen for the whole time
        // the view is bound.
        registerBroadcastReceiver(sipRegistrationReceiver, new IntentFilter(Const.BROADCAST_REGISTRATION));

        this.setModel(() -> Executor.UI.execute(() -> {

            final ProfileContract.View view = view();

            if (view != null) {

                final SharedPreferences preferences = view.getPreferenceManager().getSharedPreferences();
                // The listener is registered before the bulk write, so changes from that write
                // flow back through onSharedPreferenceChanged. The handlers compare against the
                // model just loaded and only refresh the view.
                preferences.registerOnSharedPreferenceChangeListener(this);

                //noinspection ConstantConditions
                if (model != null) {

                    // All profile keys are written in one edit; auto download comes from Storage
                    // with false as the default.
                    Executor.MAIN.execute(() -> preferences
                            .edit()
                            .putString("PROFILE_KEYS.PHOTO", model.getImg512())
                            .putString("PROFILE_KEYS.PRESENCE", model.getPresence())
                            .putString("PROFILE_KEYS.PTM", model.getPtm())
                            .putString("PROFILE_KEYS.NAME", model.getFirstName())
                            .putString("PROFILE_KEYS.SURNAME", model.getLastName())
                            .putString("PROFILE_KEYS.EMAIL", model.getEmail())
                            .putBoolean("PROFILE_KEYS.AUTO_DOWNLOADS",
                                    (boolean) Storage.INSTANCE.get(Const.AUTO_DOWNLOAD_FILES,
                                            false, "ProfilePresenter.postViewBind"))
                            .putLong("PROFILE_KEYS.MESSAGE_LIFETIME", model.getMessageLifeTime())
                            .commit());

                    // These calls fill the view directly instead of waiting for listener
                    // callbacks; name, surname and email go through their handlers, which match
                    // the model and only set the view.
                    setPreference("PROFILE_KEYS.PHOTO", model.getImg512());
                    setPreference("PROFILE_KEYS.PRESENCE", model.getPresence());
                    setPreference("PROFILE_KEYS.PTM", model.getPtm());
                    setPreference("PROFILE_KEYS.NAME", model.getFirstName());
                    setPreference("PROFILE_KEYS.SURNAME", model.getLastName());
                    setPreference("PROFILE_KEYS.EMAIL", model.getEmail());
                    // The label "postViewBind" grows to "postViewBind :: setPreference ::
                    // handleMessageLifeTimeChanged" by the time it reaches the view.
                    setPreference(model.getMessageLifeTime(), "postViewBind");

                    // Storage is read on Executor.MAIN and the result is applied to the view on
                    // the UI executor.
                    Executor.MAIN.execute(() -> {

                        boolean autoDownload = (boolean) Storage.INSTANCE.get(Const.AUTO_DOWNLOAD_FILES,
                                false, "ProfilePresenter.postViewBind.2");

                        Executor.UI.execute(() -> setPreference(autoDownload));
                    });
                }
            }
        }));
    }

    /**
     * Undoes what postViewBind set up. The listener is removed before clear(), so emptying the
     * preferences does not reach onSharedPreferenceChanged and start updates; the next
     * postViewBind rewrites every key from a freshly loaded model.
     */
    @Override
    protected void preViewUnbind() {

        unregisterBroadcastReceiver(sipRegistrationReceiver);

        final ProfileContract.View view = view();

        if (view != null) {

            view.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            view.getPreferenceManager().getSharedPreferences().edit().clear().apply();
        }
    }

    @Override
    public void removeProfilePhoto() {

        final ProfileContract.View view = view();

        if (view != null) {

            view.showProgress(R.string.DELETE_PROFILE_PHOTO);
        }

        // The reset takes no input; the result arrives in onProfilePhotoReset or
        // onProfilePhotoResetError.
        resetProfilePhotoUseCase.execute(new ResetProfilePhotoUseCase.Observer(this), null);
    }


    /**
     * An email equal to the model's is only shown; any other value, including one that arrives
     * while the model is null, shows progress and starts the email update, reported to
     * onEmailChanged or onEmailChangeError.
     */
    private void handleEmailChanged(final String email) {

        final ProfileContract.View view = view();

        if (model != null && model.getEmail() != null && model.getEmail().equals(email)) {

            if (view != null) {

                view.setEmail(email);
            }

        } else {

            if (view != null) {

                view.showProgress(R.string.SAVING_USER_DATA);
            }

            updateEmailUseCase.execute(new UpdateEmailUseCase.Observer(this), email);
        }
    }

    /**
     * Same matching rule as the other handlers, but for a long value, where == compares the
     * numbers directly.
     */
    private void handleMessageLifeTimeChanged(final long newMessageLifeTime, final String tabJob) {

        final ProfileContract.View view = view();

        if (model != null && model.getMessageLifeTime() == newMessageLifeTime) {

            if (view != null) {

                view.setMessageLifeTime(newMessageLifeTime, String.format("%s :: handleMessageLifeTimeChanged", tabJob));
            }

        } else {

            if (view != null) {

                view.showProgress(R.string.SAVING_USER_DATA);
            }

            // An anonymous callback is used so that success can also apply the new lifetime;
            // errors are forwarded unchanged.
            updateMessageLifeTimeUseCase.execute(new UpdateMessageLifeTimeUseCase.Observer(new UpdateMessageLifeTimeUseCase.Callbacks() {

                @Override
                public void onMessageLifeTimeChangeError(Throwable error) {

                    ProfilePresenter.this.onMessageLifeTimeChangeError(error);
                }

                @Override
                public void onMessageLifeTimeChanged() {

                    ProfilePresenter.this.onMessageLifeTimeChanged();

                    // Runs right after onMessageLifeTimeChanged returns, which has only queued the
                    // model reload, and uses the value captured from the enclosing call.
                    MessagesLifetimeManager.INSTANCE.applyLifetime(newMessageLifeTime, true);
                }

            }), newMessageLifeTime);
        }
    }

    /**
     * An equal first name only updates the view; otherwise the name update starts and reports to
     * onNameChanged or onNameChangeError.
     */
    private void handleNameChanged(final String name) {

        final ProfileContract.View view = view();

        if (model != null && model.getFirstName().equals(name)) {

            if (view != null) {

                view.setName(name);
            }

        } else {

            if (view != null) {

                view.showProgress(R.string.SAVING_USER_DATA);
            }

            updateNameUseCase.execute(new UpdateNameUseCase.Observer(this), name);
        }
    }

    /**
     * Same rule as handleNameChanged, applied to the last name.
     */
    private void handleSurnameChanged(final String surname) {

        final ProfileContract.View view = view();

        if (model != null && model.getLastName().equals(surname)) {

            if (view != null) {

                view.setSurname(surname);
            }

        } else {

            if (view != null) {

                view.showProgress(R.string.SAVING_USER_DATA);
            }

            updateSurnameUseCase.execute(new UpdateSurnameUseCase.Observer(this), surname);
        }
    }

    /**
     * Fetches the user on Executor.MAIN, stores it through the setModel(User) overload and then
     * runs done on that thread, so done always sees the new model.
     */
    private void setModel(final Runnable done) {

        Executor.MAIN.execute(() -> {

            final boolean offline = NetworkUtil.isOffline();
            setModel(UserRepositorySingletonImpl.INSTANCE.getUser(offline));

            done.run();
        });
    }

    /**
     * Pushes one model value into the view during postViewBind. It does nothing but log when the
     * view is unbound, and it ignores keys not listed.
     */
    private void setPreference(String key, String value) {

        final ProfileContract.View view = view();

        if (view == null) {

            Console.error("setPreference(): view is null");
            return;
        }

        switch (key) {

            case "PROFILE_KEYS.PHOTO":

                view.setProfileImage(value);
                break;

            case "PROFILE_KEYS.PRESENCE":

                // An empty or null presence is shown as "offline".
                if (TextUtils.isEmpty(value)) {

                    view.setPresence(SIPUtil.presenceActivityTypeFromString("offline"));

                } else {

                    view.setPresence(SIPUtil.presenceActivityTypeFromString(value));
                }

                break;

            case "PROFILE_KEYS.PTM":

                view.setPTM(value);
                break;

            case "PROFILE_KEYS.NAME":

                handleNameChanged(value);
                break;

            case "PROFILE_KEYS.SURNAME":

                handleSurnameChanged(value);
                break;

            case "PROFILE_KEYS.EMAIL":

                handleEmailChanged(value);
                break;
        }
    }

    /**
     * Adds its own name to the caller label and hands the lifetime to the same handler used by the
     * preference listener.
     */
    private void setPreference(long messageLifetime, String tabJob) {

        final ProfileContract.View view = view();

        if (view == null) {

            Console.error("setPreference(): view is null");
            return;
        }

        handleMessageLifeTimeChanged(messageLifetime, String.format("%s :: setPreference", tabJob));
    }

    /**
     * Saves the flag back to Storage on Executor.MAIN and shows it in the view; from postViewBind
     * the value was just read from Storage.
     */
    private void setPreference(boolean autoDownload) {

        final ProfileContract.View view = view();

        if (view == null) {

            Console.error("setPreference(): view is null");
            return;
        }

        {
            Executor.MAIN.execute(() -> Storage.INSTANCE.put(Const.AUTO_DOWNLOAD_FILES, autoDownload));
        }

        view.setAutomaticDownloads(autoDownload);
    }

    /**
     * Package-private, so instances are created from this package. The context goes into the
     * inherited field used to send the photo broadcasts.
     */
    ProfilePresenter(final Context context,
                     final UpdatePresenceUseCase updatePresenceUseCase,
                     final UploadProfilePhotoUseCase uploadProfilePhotoUseCase,
                     final ResetProfilePhotoUseCase resetProfilePhotoUseCase,
                     final UpdateNameUseCase updateNameUseCase,
                     final UpdateSurnameUseCase updateSurnameUseCase,
                     final UpdateEmailUseCase updateEmailUseCase,
                     final UpdateMessageLifeTimeUseCase updateMessageLifeTimeUseCase,
                     final ClearAllHistoryUseCase clearAllHistoryUseCase) {

        this.context = context;
        this.updatePresenceUseCase = updatePresenceUseCase;
        this.uploadProfilePhotoUseCase = uploadProfilePhotoUseCase;
        this.resetProfilePhotoUseCase = resetProfilePhotoUseCase;
        this.updateNameUseCase = updateNameUseCase;
        this.updateSurnameUseCase = updateSurnameUseCase;
        this.updateEmailUseCase = updateEmailUseCase;
        this.updateMessageLifeTimeUseCase = updateMessageLifeTimeUseCase;
        this.clearAllHistoryUseCase = clearAllHistoryUseCase;

        // The receiver reports registration changes back to this presenter. postViewBind
        // registers it; preViewUnbind and onRegistrationChanged unregister it.
        this.sipRegistrationReceiver = new RegistrationChangeBroadcastReceiver(this);
    }
}
