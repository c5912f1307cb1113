/*
 * Result handler for a mark-as-read API call that only logs, sending failures to Console.error and
 * success as an end marker, without notifying any listener.
 */
package ch.dalnelin.privatalk.commons.message;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import com.dalrovia.commons.logging.Console;

class MarkReadCallback implements ApiCallback {

    final MessagingHost host;

    MarkReadCallback(MessagingHost messagingHost) {

        this.host = messagingHost;
    }

    @Override
    public void onFailure(@NonNull Throwable t) {

        Console.error(t);
    }

    @Override
    public <RES> void onSuccess(RES response) {

        Console.log("Mark as read :: End");
    }
}
