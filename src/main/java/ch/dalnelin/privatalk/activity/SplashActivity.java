/*
 * Splash entry point that decides where the user goes next. onCreate reads an optional "chat-id"
 * extra and schedules it on SekurFcmServiceInbox. If a HomeActivity already exists, it reorders
 * that to the front and closes. Otherwise it loads SekurDataManager on Executor.MAIN and, back on
 * Executor.UI, runs continueCreation. That method starts OnClearFromRecentService, shows the logo,
 * then looks up the stored user to route either to login or, through doLogin, to home. The chatId
 * field carries a parsed chat id into the HomeActivity intent.
 */
package ch.dalnelin.privatalk.activity;

import ch.dalnelin.privatalk.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.Fade;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.activity.login.LoginActivity;
import ch.dalnelin.privatalk.commons.context.OnClearFromRecentService;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.feature.login.UserRepository;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;
import ch.dalnelin.privatalk.fcm.SekurFcmServiceInbox;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import annotations.FieldKeep;

public class SplashActivity extends SekurActivity {

    /**
     * Prefix for every log line; methods build longer local tags from it so each step is traceable
     * in logs.
     */
    private final String tag = "Splash ::";

    /**
     * Chat id forwarded to HomeActivity; 0 means none, and only values above 0 are ever put on an
     * intent. Only continueCreation assigns it.
     */
    private long chatId = 0;

    @FieldKeep
    @Override
    protected View mainView() {

        return findViewById(R.id.main);
    }

    /**
     * Runs on Executor.UI once the data manager has loaded. A failure to start the service is only
     * recorded and logged, so the splash flow still continues.
     */
    private void continueCreation() {

        try {

            Intent serviceIntent = new Intent(getBaseContext(), OnClearFromRecentService.class);

            startService(serviceIntent);

            Console.log("%s Service OK", tag);

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            Console.error("%s Service failed to start :: ERROR: %s", tag, e.getMessage());
        }

        // Skips the rest if the activity was closed while the data manager was loading.
        if (!isFinishing()) {

            String tag = this.tag + " Continue creation ::";

            Console.log("%s START", tag);

            Bundle extras = getIntent().getExtras();

            if (extras != null) {

                String passedChatId = extras.getString("chat-id");

                // A value such as "abc" throws NumberFormatException, which is logged; chatId
                // keeps its previous value and the "Extras used" line is not logged.
                try {

                    if (passedChatId != null) {

                        chatId = Long.parseLong(passedChatId);
                    }

                    Console.log("%s Extras used", tag);

                } catch (NumberFormatException e) {

                    Console.error("%s ERROR: %s", tag, e.getMessage());
                }
            }

            ImageView logo = findViewById(R.id.logo);

            // Re-checked just before Glide binds the image request to this activity.
            if (isFinishing()) {
                return;
            }

            Glide.with(SplashActivity.this)
                    .load(R.drawable.icon_logo)
                    .centerCrop()
                    .placeholder(R.drawable.icon_logo_error)
                    .into(logo);

            Console.log("%s Logo set", tag);

            // The user lookup and routing decision are handed to Executor.MAIN rather than run
            // inline on the UI executor.
            Executor.MAIN.execute(
                    () -> {

                        Console.log("%s Next step", tag);

                        String next = tag + " Next ::";

                        Console.log("%s START", next);

                        // The connectivity state is passed so the repository lookup can depend on
                        // whether the device is offline.
                        boolean isOffline = NetworkUtil.isOffline();
                        User user = getRepository().getUser(isOffline);

                        Console.log("%s User obtained", next);

                        // With no stored user, login is the only route and doLogin is never
                        // called.
                        if (user == null) {

                            Console.log("%s No user", next);
                            goToLogin();

                        } else {

                            Console.log("%s User is available", next);
                            // Inherited doLogin receives goToHome and goToLogin as its two
                            // callbacks.
                            doLogin(this::goToHome, this::goToLogin);
                        }
                    }
            );
        }
    }

    /**
     * Parses "chat-id" only when it is non-empty and digits only, so "42" gives 42 while "" or
     * "-5" give 0. The local chatId shadows the field, which this method leaves unchanged.
     */
    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        Console.log("%s START", tag);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            String incomingChatId = extras.getString("chat-id");

            long chatId =
                    !TextUtils.isEmpty(incomingChatId) && TextUtils.isDigitsOnly(incomingChatId) ?
                            Long.parseLong(incomingChatId) : 0L;

            // Only a positive id is stored on the inbox singleton.
            if (chatId > 0) {

                SekurFcmServiceInbox.INSTANCE.getChatId().set(chatId);
                Console.debug(
                        "%s SIPMSG :: Scheduling chat ID: " + SekurFcmServiceInbox.INSTANCE.getChatId().get(),
                        tag
                );
            }
        }

        setContentView(R.layout.activity_splash);

        getWindow().setExitTransition(new Fade(Fade.OUT));

        Console.log("%s Content view set", tag);

        // Check if HomeActivity is already running before proceeding with normal flow
        if (isHomeActivityRunning()) {

            Console.log("%s HomeActivity already running, bringing to front", tag);
            // Returning here skips the data-manager load; bringHomeActivityToFront either finishes
            // this activity or falls back to the normal flow.
            bringHomeActivityToFront();
            return;
        }

        Console.log("%s No existing HomeActivity found, continuing with normal flow", tag);

        // The load runs on Executor.MAIN. On success continueCreation is posted to Executor.UI; on
        // any exception it is recorded and the splash finishes on the UI executor.
        Executor.MAIN.execute(() -> {

            Console.log("%s Loading data manager", tag);

            try {

                SekurDataManager.Companion.obtain().load();

                Console.log("%s Data manager loaded", tag);

                Executor.UI.execute(SplashActivity.this::continueCreation);

            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);
                Console.error("%s ERROR: %s", tag, e.getMessage());

                Executor.UI.execute(() -> {

                    if (!isFinishing()) {

                        finish();
                    }
                });
            }
        });
    }

    /**
     * Same load-then-continueCreation sequence as the end of onCreate, used as the fallback when
     * reordering HomeActivity fails.
     */
    private void continueWithNormalFlow() {

        Console.log("%s Continuing with normal SplashActivity flow", tag);

        Executor.MAIN.execute(() -> {

            Console.log("%s Loading data manager", tag);

            try {

                SekurDataManager.Companion.obtain().load();

                Console.log("%s Data manager loaded", tag);

                Executor.UI.execute(SplashActivity.this::continueCreation);

            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);
                Console.error("%s ERROR: %s", tag, e.getMessage());

                Executor.UI.execute(() -> {

                    if (!isFinishing()) {

                        finish();
                    }
                });
            }
        });
    }

    /**
     * Any exception from the static check is treated as "not running", which sends onCreate down
     * the normal flow.
     */
    private boolean isHomeActivityRunning() {

        try {

            boolean isRunning = HomeActivity.isHomeActivityCreated();

            return isRunning;

        } catch (Exception e) {

            Console.error("%s Error checking HomeActivity state: %s", tag, e.getMessage());
            return false;
        }
    }

    private void bringHomeActivityToFront() {

        try {
            Console.log("%s Attempting to bring HomeActivity to front", tag);

            Intent homeIntent = new Intent(SplashActivity.this, HomeActivity.class);

            if (chatId > 0) {

                Console.log("%s Adding CHAT_ID: %d", tag, chatId);
                homeIntent.putExtra(Const.CHAT_ID, chatId);
            }

            // REORDER_TO_FRONT moves an existing HomeActivity in the task to the top instead of
            // creating another one. SINGLE_TOP delivers the intent to that instance if it is
            // already on top.
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(homeIntent);

            Console.log("%s HomeActivity brought to front successfully", tag);

            // Finishing only after startActivity succeeds. If it throws, the catch block keeps the
            // splash alive for the fallback flow.
            finish();

        } catch (Exception e) {

            Console.error("%s Error bringing HomeActivity to front: %s", tag, e.getMessage());

            // Fall back to normal flow if there's an error
            continueWithNormalFlow();
        }
    }

    @Override
    protected void onDestroy() {

        Console.log("%s END", tag);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {

        super.onNewIntent(intent);

        // Replacing the stored intent makes later getIntent() calls see the new extras.
        setIntent(intent);

        if (intent.getExtras() != null) {

            for (String key : intent.getExtras().keySet()) {

                // getString yields null for extras that are not strings, so such values log as
                // "null".
                String value = intent.getExtras().getString(key);

                Console.log("onMessageReceived :: On new intent :: Key: " + key + " Value: " + value);
            }
        }
    }

    private UserRepository getRepository() {

        return UserRepositorySingletonImpl.INSTANCE;
    }

    /**
     * Calls inherited broadcastFinish first. The splash finishes 100 ms after the start request,
     * whether or not startActivity threw.
     */
    private void goToHome() {

        Console.log("%s Going to home", tag);

        broadcastFinish();

        Intent intent = new Intent(SplashActivity.this, HomeActivity.class);

        if (chatId > 0) {

            Console.log("%s Adding CHAT_ID: %d", tag, chatId);
            intent.putExtra(Const.CHAT_ID, chatId);
        }

        // Add flags to ensure we don't create duplicate instances
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Console.log("%s Starting HomeActivity", tag);
        try {

            startActivity(intent);

            Console.log("%s HomeActivity started successfully", tag);

        } catch (Exception e) {

            Console.error("%s ERROR starting HomeActivity: %s", tag, e.getMessage());
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                if (!isFinishing()) {

                    Console.log("%s Finishing SplashActivity (delayed)", tag);
                    finish();
                }
            }
        }, 100);
    }

    /**
     * finish() is requested before startActivity; the start still proceeds. NEW_TASK with
     * CLEAR_TASK empties the task so LoginActivity becomes its root.
     */
    private void goToLogin() {

        Console.log("%s Going to login", tag);

        broadcastFinish();

        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);

        if (!isFinishing()) {

            finish();
        }

        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        );

        startActivity(intent);
    }
}
