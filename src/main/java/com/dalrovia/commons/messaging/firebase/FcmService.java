/*
 * Base for the app's Firebase Messaging service. A new token is handed to the application context.
 * Each message's data map becomes the extras of a local broadcast.
 */
package com.dalrovia.commons.messaging.firebase;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.logging.Console;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Hands a new push token to the application and passes a push's data on as a local broadcast.
 */
public abstract class FcmService extends FirebaseMessagingService {

    /**
     * Receivers must register for this action with LocalBroadcastManager, and the broadcast stays
     * inside the app.
     */
    private static final String ACTION_MESSAGE = "com.dalrovia.commons.messaging.firebase.MESSAGE";

    @Override
    public void onNewToken(@NonNull String token) {

        super.onNewToken(token);

        Console.log("FCM :: New token");

        BaseApplication.Companion.takeContext().onFcmToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {

        super.onMessageReceived(message);

        Map<String, String> data = message.getData();

        // Only the keys are logged, not the values.
        Console.log("FCM :: Message received :: Keys = %s", data.keySet());

        Intent intent = new Intent(ACTION_MESSAGE);

        for (Map.Entry<String, String> entry : data.entrySet()) {

            // Only the data payload is copied, each value as a String extra under its key.
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
