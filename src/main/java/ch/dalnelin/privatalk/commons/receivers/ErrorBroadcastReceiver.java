/*
 * Receives error broadcasts, unwraps the Parceler-wrapped SIPError from the BROADCAST_PAYLOAD
 * extra and passes it to the listener; BasePresenter registers one for Const.BROADCAST_ERROR.
 */
package ch.dalnelin.privatalk.commons.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import ch.dalnelin.privatalk.commons.sip.data.SIPError;
import ch.dalnelin.privatalk.commons.util.Const;

import org.parceler.Parcels;

public class ErrorBroadcastReceiver extends BroadcastReceiver {

    private final Callbacks listener;

    public ErrorBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();

        Parcelable data = extras.getParcelable(Const.BROADCAST_PAYLOAD);
        SIPError sipError = Parcels.unwrap(data);

        // No null check comes first, so onSIPError gets whatever unwrap yields and must cope with
        // a null error.
        listener.onSIPError(sipError);
    }

    public interface Callbacks {

        void onSIPError(SIPError error);
    }
}
