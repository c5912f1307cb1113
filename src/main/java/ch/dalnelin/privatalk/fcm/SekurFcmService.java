/*
 * An FCM service that ignores incoming pushes while no user is signed in. Otherwise it wakes the
 * screen, logs the payload and hands the message to the base FcmService. Message handling is
 * posted to Executor.MAIN. Each new token goes through registerToken to the accounts repository.
 * The shared callback logs success, and on failure sends a local broadcast so the app can react to
 * a failed token renewal.
 */
package ch.dalnelin.privatalk.fcm;

import annotations.FieldKeep;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.profile.impl.AccountsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.util.Const;

import com.google.firebase.messaging.RemoteMessage;
import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.messaging.firebase.FcmService;
import com.dalrovia.commons.obtain.OnObtain;

import java.util.Map;

public class SekurFcmService extends FcmService {

    /**
     * Shared by every registration attempt. Failures reach listeners only through
     * LocalBroadcastManager, so only receivers in this process see them.
     */
    private static final OnObtain<Boolean> callback = new OnObtain<Boolean>() {

        @Override
        public void onCompleted(Boolean result) {

            Console.info("New FCM token has been registered: %s", result);
        }

        @Override
        public void onFailure(@FieldKeep Throwable error) {

            Intent intent = new Intent(Const.BROADCAST_TOKEN_RENEWAL_FAILED);

            LocalBroadcastManager.getInstance(BaseApplication.Companion.takeContext()).sendBroadcast(intent);
        }
    };

    /**
     * An empty token is logged and dropped without reaching the callback, so no renewal-failed
     * broadcast goes out. Exceptions thrown synchronously by the repository call are routed to the
     * same onFailure path as asynchronous failures.
     */
    public static void registerToken(@NonNull final String token) {

        if (TextUtils.isEmpty(token)) {

            Console.error("Empty FCM token.");
            return;
        }

        try {

            AccountsRepositorySingletonImpl.INSTANCE.registerPushNotificationToken(token, callback);

        } catch (IllegalArgumentException e) {

            // An IllegalArgumentException, like any other exception, is logged and reported to the
            // callback as a failure.
            Console.error("ERROR: " + e.getMessage());

            callback.onFailure(e);

        } catch (Exception e) {

            Console.error(e);

            callback.onFailure(e);
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        Console.log("SekurFcmService onCreate");
    }

    /**
     * Does anything only when the device is not interactive. The full lock with
     * ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit briefly after
     * release. The partial lock keeps the CPU running.
     */
    private void wakeUpScreen() {

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (powerManager != null && !powerManager.isInteractive()) {

            PowerManager.WakeLock wl = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "Sekur:WakeLock:1");

            // The timeout releases each lock after 2000 ms, so neither lock is released
            // explicitly.
            wl.acquire(2000L);

            PowerManager.WakeLock wbu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Sekur:WakeLock:1");

            wbu.acquire(2000L);
        }
    }

    @Override
    public void onMessageReceived(@NonNull final RemoteMessage message) {

        // Work is posted to the main executor, so onMessageReceived returns before the user check
        // and the base handling have run.
        Executor.MAIN.execute(() -> {

            Console.log("onMessageReceived");

            // Without a signed-in user the message is dropped before any wake-up, and the base
            // class never sees it.
            if (UserRepositorySingletonImpl.INSTANCE.getUser(false) == null) {

                Console.log("onMessageReceived: SKIPPING, no user available.");
                return;
            }

            Console.log("onMessageReceived: %s", message);

            wakeUpScreen();

            Map<String, String> data = message.getData();

            Console.log("onMessageReceived: FCM data: %s", data);

            String participantsPushMessage = data.get("participants");

            Console.log("onMessageReceived: FCM data, participants: %s", participantsPushMessage);

            if (!TextUtils.isEmpty(participantsPushMessage)) {

                Console.debug("onMessageReceived: Participants push received: %s",
                        participantsPushMessage);
            }

            // Runs last, after the screen wake-up, so the base class processes the message with
            // the screen already on.
            super.onMessageReceived(message);
        });
    }

    @Override
    public void onNewToken(@NonNull String token) {

        super.onNewToken(token);

        registerToken(token);
    }
}
