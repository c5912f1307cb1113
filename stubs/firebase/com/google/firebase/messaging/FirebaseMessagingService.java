// Stand-in for Firebase Messaging's FirebaseMessagingService: plain Service, intents dispatched as FCM does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * A NEW_TOKEN intent goes to onNewToken, any other intent with extras to onMessageReceived.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Callbacks run here on the thread that called onStartCommand, the main thread; the real
        // FirebaseMessagingService runs them on a background thread.
        if (intent != null) {

            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {

                onNewToken(intent.getStringExtra(EXTRA_TOKEN));

            } else {

                Bundle extras = intent.getExtras();

                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            }
        }

        stopSelf(startId);

        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
