/*
 * Process-wide receiver for ACTION_RESPONSE_CODE broadcasts that reacts to HTTP status codes. A
 * 403 resets the access token, wipes stored data and broadcasts ACTION_LOGOUT. A 500 that carries
 * response text is logged and sent to Crashlytics, and other codes are ignored. getInstance hands
 * out the single lazily created instance, and register attaches it once to the application
 * context.
 */
package ch.dalnelin.privatalk.commons.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;
import ch.dalnelin.privatalk.commons.util.Const;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.data.Storage;
import com.dalrovia.commons.logging.Console;

import java.util.concurrent.atomic.AtomicBoolean;

public class RestApiResponseCodeReceiver extends BroadcastReceiver {

    /**
     * Declared volatile so that the double-checked creation in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile RestApiResponseCodeReceiver instance;
    /**
     * Set by register and never cleared in this class, so every later register call only logs a
     * warning.
     */
    private final AtomicBoolean registered = new AtomicBoolean();

    private RestApiResponseCodeReceiver() {

        // Hidden constructor
    }

    private void close() {

        ContextProviderImpl.INSTANCE.getContext().sendBroadcast(new Intent(Const.ACTION_LOGOUT));
    }

    /**
     * A failure in the SekurDataManager deletion is reported to Crashlytics and swallowed, so
     * Storage is still wiped afterwards.
     */
    private void deleteAll() {

        try {

            SekurDataManager.Companion.obtain().deleteAll(true);

        } catch (Throwable e) {

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            crashlytics.recordException(e);
        }

        Storage.INSTANCE.deleteAll();
    }

    public static RestApiResponseCodeReceiver getInstance() {

        if (instance == null) {

            synchronized (RestApiResponseCodeReceiver.class) {

                if (instance == null) {

                    instance = new RestApiResponseCodeReceiver();
                }
            }
        }

        return instance;
    }

    public boolean isRegistered() {

        return registered.get();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || !Const.ACTION_RESPONSE_CODE.equals(intent.getAction())) {

            Console.warning("Invalid action");

            return;
        }

        // A missing extra defaults to 0, which takes the "No response code" branch, as any
        // negative value does.
        int code = intent.getIntExtra(Const.EXTRA_RESPONSE_CODE, 0);

        if (code > 0) {

            // Codes other than 403 and 500, for example 401 or 404, fall through the switch with
            // no action.
            switch (code) {

                case 403:

                    Console.warning("Error 403 detected");

                    RequestData.setAccessToken(RequestData.ACCESS_TOKEN_DEFAULT);

                    deleteAll();
                    close();

                    break;

                case 500:

                    String data = intent.getStringExtra(Const.EXTRA_RESPONSE_DATA);

                    // A 500 with empty or missing response data is ignored without logging.
                    if (!TextUtils.isEmpty(data)) {

                        IllegalStateException error = new IllegalStateException("Error 500 received: " + data);

                        Console.error(error);

                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

                        crashlytics.recordException(error);
                    }

                    break;
            }

        } else {

            Console.warning("No response code");
        }
    }

    public void register(Context context) {

        if (isRegistered()) {

            Console.warning("Already registered");

            return;
        }

        // Registering on the application context ties the receiver to the application rather than
        // the caller's Activity. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        ContextCompat.registerReceiver(context.getApplicationContext(), this,
                new IntentFilter(Const.ACTION_RESPONSE_CODE), ContextCompat.RECEIVER_NOT_EXPORTED);

        registered.set(true);

        Console.info("Registered");
    }
}
