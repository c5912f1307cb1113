/*
 * Adapts a deletion API result onto host.messageDeletionCallback, passing failures and raw
 * responses through unchanged so the host decides how to interpret them.
 */
package ch.dalnelin.privatalk.commons.message;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

class MessageDeletionCallback implements ApiCallback {

    final MessagingHost host;

    MessageDeletionCallback(MessagingHost messagingHost) {

        this.host = messagingHost;
    }

    @Override
    public void onFailure(@NonNull Throwable t) {

        host.messageDeletionCallback.onFailure(t);
    }

    @Override
    public <RES> void onSuccess(RES response) {

        // The response is forwarded as is, with no type check.
        host.messageDeletionCallback.onSuccess(response);
    }
}
