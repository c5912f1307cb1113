/*
 * Handles a regions API response by replacing the host's cached regionsList and notifying
 * host.messagingCallback. Every failure reaches the listener wrapped in a plain Exception.
 */
package ch.dalnelin.privatalk.commons.message;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import java.util.List;

class RegionsApiCallback implements ApiCallback {

    final MessagingHost host;

    RegionsApiCallback(MessagingHost messagingHost) {

        this.host = messagingHost;
    }

    @Override
    public void onFailure(@NonNull Throwable t) {

        Exception exception = new Exception(t);
        host.messagingCallback.onRegionsListError(exception);
    }

    @Override
    public <RES> void onSuccess(RES response) {


        if (response instanceof List) {

            //noinspection unchecked
            List<Region> regions = (List<Region>) response;
            // Clearing and then adding all items replaces the contents in place, so the host keeps
            // the same list object; on any failure the cache is left untouched.
            host.regionsList.clear();
            host.regionsList.addAll(regions);
            host.messagingCallback.onRegionsListReceived(regions);

        } else {

            // A non-list response goes through onFailure, so it reaches the listener wrapped the
            // same way as a network error.
            onFailure(new IllegalStateException(
                    "Invalid data received"));
        }
    }
}
