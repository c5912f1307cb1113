// Stand-in for Firebase Messaging's FirebaseMessaging: the token is made on this device, no Play services.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {

    private static final String PREFERENCES = "firebase_messaging_stand_in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {

        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {

        if (instance == null) {

            instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        }

        return instance;
    }

    /**
     * A random token, kept in preferences so every call returns the same one.
     */
    public synchronized Task<String> getToken() {

        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        String token = preferences.getString(KEY_TOKEN, null);

        if (token == null) {

            token = UUID.randomUUID().toString();

            preferences.edit().putString(KEY_TOKEN, token).apply();
        }

        return Tasks.forResult(token);
    }
}
