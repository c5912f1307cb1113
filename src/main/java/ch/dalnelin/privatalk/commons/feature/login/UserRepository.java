/*
 * Contract for getting the user, either asynchronously through an ApiCallback tagged with a UUID
 * request code or synchronously, and for deleting the user, with an optional boolean that picks
 * the scope.
 */
package ch.dalnelin.privatalk.commons.feature.login;

import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import java.util.UUID;

public interface UserRepository {

    void getUser(String username, String password, ApiCallback callback, UUID requestCode, boolean offline);

    @Nullable
    User getUser(boolean offline);

    void deleteUser(ApiCallback callback, UUID requestCode);

    void deleteUser(boolean everywhere, ApiCallback callback, UUID requestCode);
}
