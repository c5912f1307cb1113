/*
 * Forwards every broadcast it receives to the Callbacks listener given at construction as a
 * profile-photo change, without reading the intent's action or extras.
 */
package ch.dalnelin.privatalk.commons.feature.home.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProfilePhotoChangedBroadcastReceiver extends BroadcastReceiver {

    public interface Callbacks {

        void onProfilePhotoChanged();
    }

    private final Callbacks listener;

    public ProfilePhotoChangedBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        listener.onProfilePhotoChanged();
    }
}
