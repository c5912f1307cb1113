/*
 * Offers sign-out choices from a HomeActivity: cancel, log out, log out all, and log out others.
 * Log out and log out all show progress, remove this device's Firebase push token through stopFCM,
 * and from its completion hook ask the server to delete the user; the token step ends in stopCore,
 * which clears the access token and all Storage data, though a false deregistration result keeps
 * them. Server success closes the activity, failure hides progress and shows an error. Log out
 * others only calls the server and changes nothing locally.
 */
package ch.dalnelin.privatalk.activity.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.profile.impl.AccountsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.session.UseSession;

import com.google.firebase.messaging.FirebaseMessaging;
import com.dalrovia.commons.data.Storage;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.obtain.OnObtain;

import annotations.FieldKeep;

import java.util.UUID;

public class SignOutDialog extends DialogFragment {

    /**
     * Generated once per process and passed with every deleteUser call from any instance of this
     * dialog.
     */
    private static final UUID operationLogoutIdentifier = UUID.randomUUID();

    /**
     * Used for dismissing, progress, errors and closing; this fragment never calls its own
     * dismiss.
     */
    final HomeActivity hActivity;

    /**
     * Ends deregistration: true wipes token and storage, false only logs and leaves both in place,
     * and an exception wipes them anyway before logging.
     */
    final OnObtain<Boolean> deregisterCallback = new OnObtain<>() {

        @Override
        public void onCompleted(Boolean s) {

            if (s) {

                stopCore();

            } else {

                Console.error("De-registration failed");
            }
        }

        @Override
        public void onFailure(@FieldKeep Throwable error) {

            stopCore();

            Console.error(error);
        }
    };

    public SignOutDialog(HomeActivity hActivity) {

        this.hActivity = hActivity;
    }

    private void stopCore() {

        RequestData.setAccessToken(RequestData.ACCESS_TOKEN_DEFAULT);

        Storage.INSTANCE.deleteAll();
    }

    /**
     * A failed deletion on the server hides the progress indicator and tells the user so.
     */
    private void showFailure() {

        // The ApiCallback may report on any thread, so the views are touched on the UI thread.
        hActivity.runOnUiThread(() -> {

            hActivity.hideProgress();

            hActivity.showError(R.string.general_error);
        });
    }

    /**
     * In both outcomes onComplete runs before deregisterCallback, so deleteUser starts before
     * local storage is wiped. If a non-IllegalArgumentException is thrown, onComplete never runs.
     */
    private void stopFCM(Runnable onComplete) {

        // Captured so the anonymous OnObtain below can name this fragment's deregisterCallback
        // explicitly.
        SignOutDialog dialog = this;

        FirebaseMessaging.getInstance().getToken()
                .addOnFailureListener(e -> {

                    onComplete.run();

                    deregisterCallback.onFailure(e);
                })
                .addOnSuccessListener(token -> {

                    // An empty or null token skips server deregistration: deleteUser starts and
                    // storage is wiped directly.
                    if (!TextUtils.isEmpty(token)) {

                        Console.log("FCM token obtained");

                        try {

                            AccountsRepositorySingletonImpl.INSTANCE.deregisterPushNotificationToken(
                                    token, new OnObtain<>() {

                                        @Override
                                        public void onCompleted(Boolean s) {

                                            onComplete.run();

                                            dialog.deregisterCallback.onCompleted(s);
                                        }

                                        @Override
                                        public void onFailure(@FieldKeep Throwable error) {

                                            onComplete.run();

                                            dialog.deregisterCallback.onFailure(error);
                                        }
                                    }
                            );

                        } catch (IllegalArgumentException e) {

                            // A rejected argument counts as a false result, so deleteUser still
                            // runs but local storage is kept.
                            Console.error("ERROR: " + e.getMessage());

                            onComplete.run();

                            deregisterCallback.onCompleted(false);

                        } catch (Exception e) {

                            Console.error(e);
                        }

                    } else {

                        Console.error("Obtaining token failed");

                        onComplete.run();

                        stopCore();
                    }
                });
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

                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }

            dialog.setCanceledOnTouchOutside(false);
        }

        View view = inflater.inflate(R.layout.dialog_sign_out, container, false);

        Button cancel = view.findViewById(R.id.cancel);
        Button logout = view.findViewById(R.id.logout);
        Button logOutAllButton = view.findViewById(R.id.logout_all);
        Button logOutOthersButton = view.findViewById(R.id.logout_others);

        // Cancel only asks the host to dismiss its dialog; nothing is signed out.
        cancel.setOnClickListener(v -> hActivity.dismissDialog());

        logout.setOnClickListener(v -> {

            hActivity.dismissDialog();

            // Progress is skipped for a finishing activity, but sign-out still proceeds.
            if (!hActivity.isFinishing()) {

                hActivity.showProgress(R.string.loading);
            }

            // The server deletion starts from stopFCM's hook, after the token lookup has finished.
            stopFCM(() -> UserRepositorySingletonImpl.INSTANCE.deleteUser(
                    new ApiCallback() {

                        @Override
                        public void onFailure(@NonNull Throwable error) {

                            Console.error(error);

                            showFailure();
                        }

                        @Override
                        public <RES> void onSuccess(RES result) {

                            // The session is set to 0 and SekurDataManager data deleted; a throw
                            // there is only logged, so close() always follows.
                            UseSession.INSTANCE.getCURRENT().set(0);

                            try {

                                SekurDataManager.Companion.obtain().deleteAll(true);

                            } catch (Throwable e) {

                                Console.error(e);
                            }

                            hActivity.close();
                        }

                    }, operationLogoutIdentifier
            ));
        });

        logOutAllButton.setOnClickListener(v -> {

            hActivity.dismissDialog();

            if (!hActivity.isFinishing()) {

                hActivity.showProgress(R.string.loading);
            }

            // Same flow as log out, but deleteUser gets true and success closes without resetting
            // the session or clearing SekurDataManager.
            stopFCM(() -> UserRepositorySingletonImpl.INSTANCE.deleteUser(
                    true, new ApiCallback() {

                        @Override
                        public void onFailure(@NonNull Throwable error) {

                            Console.error(error);

                            showFailure();
                        }

                        @Override
                        public <RES> void onSuccess(RES result) {

                            hActivity.close();
                        }

                    }, operationLogoutIdentifier
            ));
        });

        logOutOthersButton.setOnClickListener(v -> {

            hActivity.dismissDialog();

            // No progress and no token removal: nothing local changes, and both outcomes are only
            // logged.
            UserRepositorySingletonImpl.INSTANCE.deleteUser(
                    false, new ApiCallback() {

                        @Override
                        public void onFailure(@NonNull Throwable error) {

                            Console.error(error);
                        }

                        @Override
                        public <RES> void onSuccess(RES result) {

                            Console.info("All other devices were logged out");
                        }

                    }, operationLogoutIdentifier
            );
        });

        return view;
    }
}
