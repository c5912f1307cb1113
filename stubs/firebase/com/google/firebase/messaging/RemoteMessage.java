// Stand-in for Firebase Messaging's RemoteMessage: a push's data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {

        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /**
     * Takes the bundle's string values, as a delivered push carries them.
     */
    public RemoteMessage(Bundle bundle) {

        Map<String, String> values = new HashMap<>();

        for (String key : bundle.keySet()) {

            Object value = bundle.get(key);

            if (value instanceof String) {

                values.put(key, (String) value);
            }
        }

        this.data = Collections.unmodifiableMap(values);
    }

    public Map<String, String> getData() {

        return data;
    }

    @Override
    public String toString() {

        return "RemoteMessage" + data;
    }
}
