/*
 * Contract for holding the signed-in User: get and put the whole object, delete it through a
 * Maybe<Void>, and update single fields of the stored user.
 */
package ch.dalnelin.privatalk.commons.feature.login;

import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.data.User;

import io.reactivex.rxjava3.core.Maybe;

public interface UserCache {

    Maybe<Void> delete();

    User get();

    void put(User user);

    void updateEmail(String email);

    void updateMessageLifeTime(long messageLifeTime);

    void updateName(String name);

    void updatePresence(PRESENCE presence);

    void updateProfileImageURLs(String img128, String img256, String img512);

    void updateSurname(String surname);
}
