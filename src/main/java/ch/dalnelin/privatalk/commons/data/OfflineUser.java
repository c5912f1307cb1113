/*
 * Snapshots the cached current user when constructed, copying each listed field by reference, so
 * contacts and chats stay shared with that user. If no user is cached, every field keeps its
 * default.
 */
package ch.dalnelin.privatalk.commons.data;

import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl;

public final class OfflineUser extends User {

    public OfflineUser() {

        User current = UserCacheSingletonImpl.INSTANCE.get();

        if (current != null) {

            access = current.access;
            sipUsername = current.sipUsername;
            sipPassword = current.sipPassword;
            accountID = current.accountID;
            active = current.active;
            email = current.email;
            img128 = current.img128;
            img256 = current.img256;
            img512 = current.img512;
            firstName = current.firstName;
            lastName = current.lastName;
            phone = current.phone;
            messageLifeTime = current.messageLifeTime;
            userType = current.userType;
            // ptm is copied through its getter and setter rather than by direct field access.
            setPtm(current.getPtm());
            username = current.username;
            password = current.password;
            presence = current.presence;
            contacts = current.contacts;
            chats = current.chats;
        }
    }
}
