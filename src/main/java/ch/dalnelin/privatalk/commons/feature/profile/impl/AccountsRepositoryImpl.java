/*
 * Carries out the signed-in user's profile operations against the REST API and keeps the local
 * user cache in step with the server. Most methods read the user from UserCache and send its SIP
 * username with the request. They pass the reply through one of the injected error managers and,
 * once it passes, update the cache and return the Observable. Clearing history also wipes local
 * messages, shares and chats through the SekurData managers, ending in removeAllChats. The two
 * push-token methods instead run a blocking call as a task on Executor.MAIN, report through an
 * OnObtain callback and share one in-progress flag.
 */
package ch.dalnelin.privatalk.commons.feature.profile.impl;

import android.text.TextUtils;

import annotations.FieldKeep;

import ch.dalnelin.privatalk.commons.data.Account;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.data.storage.SekurData;
import ch.dalnelin.privatalk.commons.data.storage.entities.Messages;
import ch.dalnelin.privatalk.commons.feature.login.UserCache;
import ch.dalnelin.privatalk.commons.feature.profile.AccountsRepository;
import ch.dalnelin.privatalk.commons.feature.profile.data.UploadProfilePhotoResponseData;
import ch.dalnelin.privatalk.commons.rest.DefaultResponseErrorManager;
import ch.dalnelin.privatalk.commons.rest.RestApi;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;
import ch.dalnelin.privatalk.commons.util.Util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.callback.Callbacks;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.management.DataPushResult;
import com.dalrovia.commons.obtain.OnObtain;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Response;

public class AccountsRepositoryImpl implements AccountsRepository {

    private final RestApi restApi;
    private final UserCache userCache;
    /**
     * Checks search replies, which carry a list of accounts; the other REST calls use the default
     * or the photo-upload manager.
     */
    private final AccountListErrorManager accountListErrorManager;
    private final DefaultResponseErrorManager defaultResponseErrorManager;
    private final UploadProfilePhotoErrorManager uploadProfilePhotoErrorManager;
    // Guards against concurrent push token (de)registration requests
    private final AtomicBoolean fcmOperation = new AtomicBoolean();
    /**
     * Every callback passed to either push-token method is added here once, because isRegistered
     * is checked before each register call.
     */
    private final Callbacks<OnObtain<Boolean>> fcmCallbacks = new Callbacks<>("FCM");

    /**
     * All collaborators are passed in; AccountsRepositorySingletonImpl supplies new error managers
     * together with the shared user cache and REST client.
     */
    public AccountsRepositoryImpl(AccountListErrorManager accountListErrorManager,
                                  DefaultResponseErrorManager defaultResponseErrorManager,
                                  UploadProfilePhotoErrorManager uploadProfilePhotoErrorManager,
                                  UserCache userCache, RestApi restApi) {

        this.restApi = restApi;
        this.userCache = userCache;
        this.accountListErrorManager = accountListErrorManager;
        this.defaultResponseErrorManager = defaultResponseErrorManager;
        this.uploadProfilePhotoErrorManager = uploadProfilePhotoErrorManager;
    }

    /**
     * Asks the server to drop the user's history for this device, then empties local storage. The
     * returned Observable completes as soon as the local deletions have been started: the lambda
     * returns Observable.empty() without waiting for any commit, and commit outcomes are only
     * logged, so subscribers see success even if a local commit fails.
     */
    @Override
    public Observable<Void> clearAllHistory() {

        Console.debug("Clearing all history...");

        User user = userCache.get();

        // A missing user is reported to Crashlytics but not treated as fatal: a freshly
        // constructed User is used instead, so the request is still sent with whatever SIP
        // username that object returns. The same handling recurs in most methods below.
        if (user == null) {

            Console.error("Preventing null user instance.");
            user = new User();

            IllegalArgumentException error = new IllegalArgumentException("Null user instance");
            FirebaseCrashlytics.getInstance().recordException(error);
        }

        String sipUsername = user.getSipUsername();
        String deviceId = Util.getDeviceId(BaseApplication.Companion.takeContext());

        return restApi
                .clearAllHistory(sipUsername, deviceId)
                .flatMap(defaultResponseErrorManager::checkResponseCodeForError)
                .flatMap(response -> {

                    SekurDataManager sekurDataManager = SekurDataManager.Companion.obtain();
                    SekurData sekurData = sekurDataManager.obtain();

                    // With no SekurData loaded nothing local is deleted, yet the Observable still
                    // completes normally.
                    if (sekurData != null) {

                        // Delete the messages of every chat first, then the shares, then the chats themselves
                        for (ChatEntity chatEntity : sekurData.getChats().getAll()) {

                            // Chats without an id are skipped because the MessagesManager is
                            // looked up by chat id.
                            if (chatEntity != null && chatEntity.getId() != null) {

                                MessagesManager messagesManager = MessagesManager.Companion.obtain(chatEntity.getId());
                                Messages messages = messagesManager.getMessages();

                                if (messages != null) {

                                    // Each chat's messages are deleted and committed separately,
                                    // so a failed commit for one chat is only logged and the loop
                                    // still goes on to the others.
                                    messages.deleteAll(true, () -> {

                                        messagesManager.commit("Clearing all history", new OnObtain<DataPushResult>() {
                                            @Override
                                            public void onCompleted(DataPushResult data) {

                                                if (data.getSuccess()) {

                                                    Console.debug("Successfully cleared all history");

                                                } else {

                                                    Console.error("Failed to clear all history");
                                                }
                                            }

                                            @Override
                                            public void onFailure(@FieldKeep Throwable error) {

                                                Console.error(error);
                                            }
                                        });
                                    });
                                }
                            }
                        }

                        // Shares are removed after the loop, and removeAllChats is called from
                        // both commit outcomes, so chats are deleted even when the shares commit
                        // fails.
                        sekurData.getShares().deleteAll(true, () -> {

                            sekurDataManager.commit("Clearing all history", new OnObtain<DataPushResult>() {
                                @Override
                                public void onCompleted(DataPushResult data) {

                                    removeAllChats(sekurData, sekurDataManager);
                                }

                                @Override
                                public void onFailure(@FieldKeep Throwable error) {

                                    Console.error(error);
                                    removeAllChats(sekurData, sekurDataManager);
                                }
                            });
                        });
                    }

                    // Emits nothing and completes, which the use case observers treat as success.
                    return Observable.empty();
                });
    }

    /**
     * Removes a push token from the server for the cached user. A null or empty token throws at
     * once, before the callback is registered. Otherwise the work runs as a task on Executor.MAIN:
     * a blocking Retrofit call's HTTP outcome becomes onCompleted(true or false), and any thrown
     * exception becomes onFailure.
     */
    @Override
    public void deregisterPushNotificationToken(String token, OnObtain<Boolean> callback)
            throws IllegalArgumentException {

        if (TextUtils.isEmpty(token)) {

            throw new IllegalArgumentException("FCM :: API :: OFF :: Token is null or empty");
        }

        try {

            Executor.MAIN.execute(() -> {

                User user = userCache.get();

                // Here the user is checked inside the task, and a missing one is replaced by a new
                // User so the request still goes out; registration instead fails before
                // scheduling.
                if (user == null) {

                    Console.error("Preventing null user instance.");
                    user = new User();

                    IllegalArgumentException error = new IllegalArgumentException("Null user instance");
                    FirebaseCrashlytics.getInstance().recordException(error);
                }

                // The callback is added before the in-progress check, so even a rejected request
                // leaves it in fcmCallbacks.
                if (!fcmCallbacks.isRegistered(callback)) {

                    fcmCallbacks.register(callback);
                }

                // One flag covers both register and deregister. A deregistration made while either
                // is running fails through its callback.
                if (fcmOperation.get()) {

                    Console.log("%s ALREADY IN PROGRESS", "FCM :: API :: OFF ::");
                    callback.onFailure(new IllegalStateException("FCM :: API :: OFF :: Already in progress"));
                    return;

                } else {

                    fcmOperation.set(true);
                }

                String sipUsername = user.getSipUsername();

                Console.debug("De-registering push notification token %s for SIP user %s.", token, sipUsername);

                try {

                    // execute() is Retrofit's synchronous call, so the executor's thread is held
                    // until the server answers or the call throws.
                    Response<ResponseData> response = restApi.deregisterPushNotificationToken(sipUsername, token)
                            .execute();

                    // The flag is cleared before the callback runs, so a request issued from
                    // inside the callback is not refused as already in progress.
                    fcmOperation.set(false);
                    // isSuccessful() is true only for HTTP 2xx, so a server-side rejection arrives
                    // as onCompleted(false), not onFailure.
                    callback.onCompleted(response.isSuccessful());

                } catch (Exception error) {

                    // Clearing the flag on failure too keeps one failed call from blocking every
                    // later request.
                    fcmOperation.set(false);
                    callback.onFailure(error);
                }
            });

        } catch (Exception error) {

            // Reached when Executor.MAIN.execute itself throws; the task has not run, so
            // fcmOperation is unchanged.
            callback.onFailure(error);
        }
    }

    /**
     * Sends a push token plus this device's id to the server for the cached user. The token check
     * throws synchronously as in deregistration. The user is checked before anything is scheduled:
     * if it is missing, the callback fails at once and no task is queued.
     */
    @Override
    public void registerPushNotificationToken(String token, OnObtain<Boolean> callback)
            throws IllegalArgumentException {

        if (TextUtils.isEmpty(token)) {

            throw new IllegalArgumentException("FCM :: API :: ON :: Token is null or empty");
        }

        User user = userCache.get();

        if (user == null) {

            callback.onFailure(new IllegalArgumentException("Null user instance"));
            return;
        }

        try {

            Executor.MAIN.execute(() -> {

                Console.log("%s START", "FCM :: API :: ON ::");

                if (!fcmCallbacks.isRegistered(callback)) {

                    fcmCallbacks.register(callback);
                }

                // When an operation is already running, this request returns without calling its
                // callback at all, whereas deregistration reports an IllegalStateException.
                if (fcmOperation.get()) {

                    Console.log("%s ALREADY IN PROGRESS", "FCM :: API :: ON ::");
                    return;

                } else {

                    fcmOperation.set(true);
                }

                String sipUsername = user.getSipUsername();

                String deviceId = Util.getDeviceId(BaseApplication.Companion.takeContext());

                Console.debug("Registering push notification token %s for SIP user %s on device %s.",
                        token, sipUsername, deviceId);
                try {

                    Response<ResponseData> response = restApi.registerPushNotificationToken(sipUsername, token, deviceId)
                            .execute();

                    // As in deregistration, the flag is cleared before the callback, and non-2xx
                    // replies are reported as false.
                    fcmOperation.set(false);

                    callback.onCompleted(response.isSuccessful());

                } catch (Exception error) {

                    fcmOperation.set(false);
                    callback.onFailure(error);
                }
            });

        } catch (Exception error) {

            // Only a failure to schedule the task lands here.
            callback.onFailure(error);
        }
    }

    /**
     * Resets the profile photo on the server and, once the reply passes the default check, clears
     * all three cached image URLs by passing null for each.
     */
    @Override
    public Observable<Void> resetProfilePhoto() {

        Console.debug("Resetting profile photo.");

        User user = userCache.get();

        if (user == null) {

            Console.error("Preventing null user instance.");
            user = new User();

            IllegalArgumentException error = new IllegalArgumentException("Null user instance");
            FirebaseCrashlytics.getInstance().recordException(error);
        }

        return restApi.resetProfileImage(user.getSipUsername())
                .flatMap(defaultResponseErrorManager::checkResponseCodeForError)
                .flatMap(response -> {

                    userCache.updateProfileImageURLs(null, null, null);

                    return Observable.empty();
                });
    }

    /**
     * Looks up accounts by the given string; the list comes back through accountListErrorManager
     * and is not written to the cache.
     */
    @Override
    public Observable<List<Account>> search(String searchString) {

        Console.debug("Querying server for account with username '%s'", searchString);

        User user = userCache.get();

        if (user == null) {

            Console.error("Preventing null user instance.");
            user = new User();

            IllegalArgumentException error = new IllegalArgumentException("Null user instance");
            FirebaseCrashlytics.getInstance().recordException(error);
        }

        return restApi.searchAccounts(user.getSipUsername(), searchString)
                .flatMap(accountListErrorManager::checkResponseCodeForError);
    }

    /**
     * Same flow as the other profile setters: server update, default response check, then the new
     * email written to UserCache, then completion with no item.
     */
    @Override
    public Observable<Void> updateEmail(String email) {

        Console.debug("Updating email to %s.", email);

        User user = userCache.get();

        if (user == null) {

            Console.error("Preventing null user instance.");
            user = new User();

            IllegalArgumentException error = new IllegalArgumentException("Null user instance");
            FirebaseCrashlytics.getInstance().recordException(error);
        }

        return restApi.updateEmail(user.getSipUsername(), email)
                .flatMap(defaultResponseErrorManager::checkResponseCodeForError)
                .flatMap(response -> {

                    userCache.updateEmail(email);

                    return Observable.empty();
                });
    }

    /**
     * The lifetime is sent and cached as the same long; no range is checked here.
     */
    @Override
    public Observable<Void> updateMessageLifeTime(long messageLifeTime) {

        Console.debug("Updating message life time to %d.", messageLifeTime);

        User user = userCache.get();

        if (user == null) {

            Console.error("Preventing null user instance.");
            user = new User();

            IllegalArgumentException error = new IllegalArgumentException("Null user instance");
            FirebaseCrashlytics.getInstance().recordException(error);
        }

        return restApi.updateMessageLifeTime(user.getSipUsername(), messageLifeTime)
                .flatMap(defaultResponseErrorManager::checkResponseCodeForError)
                .flatMap(response -> {

                    userCache.updateMessageLifeTime(messageLifeTime);

                    return Observable.empty();
                });
    }

    /**
     * The cache gets the new name only after the reply passes the check, so a rejected request
     * leaves the cached name as it was.
     */
    @Override
    public Observable<Void> updateName(String name) {

        Console.debug("Updating name to %s.", name);

        User user = userCache.get();

        if (user == null) {

            Console.error("Preventing null user instance.");
            user = new User();

            IllegalArgumentException error = new IllegalArgumentException("Null user instance");
            FirebaseCrashlytics.getInstance().recordException(error);
        }

        return restApi.updateName(user.getSipUsername(), name)
                .flatMap(defaultResponseErrorManager::checkResponseCodeForError)
                .flatMap(response -> {

                    userCache.updateName(name);

                    return Observable.empty();
                });
    }

    /**
     * Unlike the other setters, a missing user throws IllegalArgumentException synchronously,
     * before any Observable exists, and a null presence fails at presence.toString(). On success
     * the presence is cached and emitted once, then the stream completes.
     */
    @Override
    public Observable<PRESENCE> updatePresence(PRESENCE presence) throws IllegalArgumentException {

        Console.debug("Updating presence to %s.", presence.toString());

        User user = userCache.get();

        if (user == null) {

            throw new IllegalArgumentException("Null user instance");
        }

        return restApi.updatePresence(user.getSipUsername(), presence)
                .flatMap(defaultResponseErrorManager::checkResponseCodeForError)
                .flatMap(response -> {

                    userCache.updatePresence(presence);

                    return Observable.just(presence);
                });
    }

    /**
     * Follows updateName exactly, with the surname field of the cache.
     */
    @Override
    public Observable<Void> updateSurname(String surname) {

        Console.debug("Updating surname to %s.", surname);

        User user = userCache.get();

        if (user == null) {

            Console.error("Preventing null user instance.");
            user = new User();

            IllegalArgumentException error = new IllegalArgumentException("Null user instance");
            FirebaseCrashlytics.getInstance().recordException(error);
        }

        return restApi.updateSurname(user.getSipUsername(), surname)
                .flatMap(defaultResponseErrorManager::checkResponseCodeForError)
                .flatMap(response -> {

                    userCache.updateSurname(surname);

                    return Observable.empty();
                });
    }

    /**
     * attachment must be non-null because its path is logged first. After
     * uploadProfilePhotoErrorManager passes the reply, the getImg128, getImg256 and getImg512
     * values from it are cached, and the same data object is emitted to the caller.
     */
    @Override
    public Observable<UploadProfilePhotoResponseData> uploadProfilePhoto(File attachment) {

        Console.debug("Uploading new profile photo %s", attachment.getAbsolutePath());

        User user = userCache.get();

        if (user == null) {

            Console.error("Preventing null user instance.");
            user = new User();

            IllegalArgumentException error = new IllegalArgumentException("Null user instance");
            FirebaseCrashlytics.getInstance().recordException(error);
        }

        return restApi.uploadProfileImage(user.getSipUsername(), attachment)
                .flatMap(uploadProfilePhotoErrorManager::checkResponseCodeForError)
                .flatMap(data -> {

                    userCache.updateProfileImageURLs(data.getImg128(), data.getImg256(), data.getImg512());

                    return Observable.just(data);
                });
    }

    /**
     * Final step of clearAllHistory: deletes every chat from SekurData, commits, and logs whether
     * the commit succeeded. Its outcome never reaches the Observable returned by clearAllHistory.
     */
    final void removeAllChats(SekurData sekurData, SekurDataManager sekurDataManager) {

        sekurData.getChats().deleteAll(true, () -> {

            sekurDataManager.commit("Clearing all history", new OnObtain<DataPushResult>() {
                @Override
                public void onCompleted(DataPushResult data) {

                    if (data.getSuccess()) {

                        Console.debug("Successfully cleared all history");

                    } else {

                        Console.error("Failed to clear all history");
                    }
                }

                @Override
                public void onFailure(@FieldKeep Throwable error) {

                    Console.error(error);
                }
            });
        });
    }
}
