/*
 * Receives either a result of any type or a failure.
 */
package ch.dalnelin.privatalk.commons.rest.executor;

import androidx.annotation.NonNull;

public interface ApiCallback {

    <RES> void onSuccess(RES result);

    void onFailure(@NonNull Throwable t);
}
