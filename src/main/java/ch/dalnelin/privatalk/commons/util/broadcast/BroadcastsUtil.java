/*
 * A singleton, reached as INSTANCE, that turns call and login failures into system-wide
 * broadcasts. Each event maps to a fixed action constant from Const. The broadcast is sent through
 * the context that ContextProviderImpl supplies.
 */
package ch.dalnelin.privatalk.commons.util.broadcast;

import android.content.Context;
import android.content.Intent;

import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.util.Const;

public enum BroadcastsUtil implements IBroadcastsUtil {

    INSTANCE {

        private Context getContext() {

            return ContextProviderImpl.INSTANCE.getContext();
        }

        // Sends an Intent that carries only the action, with no extras and no target component.
        // Any registered receiver for that action gets it.
        private void sendBroadcast(String action) {

            Context context = getContext();

            Intent intent = new Intent();
            intent.setAction(action);
            context.sendBroadcast(intent);
        }

        @Override
        public void callDrop() {

            sendBroadcast(Const.BROADCAST_POPUP_CALL_DROP);
        }

        @Override
        public void callFail() {

            sendBroadcast(Const.BROADCAST_POPUP_CALL_FAIL);
        }

        @Override
        public void loginFails(boolean credentialsInsteadOfEmail) {

            // The flag picks which of two login-failure actions goes out, so receivers can tell
            // the two failure kinds apart.
            if (credentialsInsteadOfEmail) {

                sendBroadcast(Const.BROADCAST_POPUP_LOGIN_FAILS_CREDENTIALS);

            } else {

                sendBroadcast(Const.BROADCAST_POPUP_LOGIN_FAILS);
            }
        }
    };
}
