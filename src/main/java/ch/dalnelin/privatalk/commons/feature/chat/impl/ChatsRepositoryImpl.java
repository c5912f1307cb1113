/*
 * Stores, fetches and deletes chat messages and chats, and uploads audio messages, by combining a
 * local data manager (SekurDataManager) with REST calls made through one RestApiExecutor. The
 * asynchronous obtainMessages and pageMessages post their work to Executor.MAIN. They serve
 * messages from the local store when the device is offline, or when a cached result is asked for
 * and the chat already exists locally; otherwise they fetch from the server and hand the response
 * to the store, whose put call answers the caller's callback. A blocking obtainMessages wraps the
 * asynchronous one with a latch. Every server call first needs the current user from
 * UserCacheSingletonImpl. Chat deletion changes the local store only after the server confirms,
 * while user removal just forwards the server's answer.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.Message;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.data.storage.SekurData;
import ch.dalnelin.privatalk.commons.data.storage.SekurDataDTO;
import ch.dalnelin.privatalk.commons.feature.chat.ChatsRepository;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.impl.UploadShareErrorManager;
import ch.dalnelin.privatalk.commons.feature.login.UserCache;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl;
import ch.dalnelin.privatalk.commons.message.MessagesLifetimeManager;
import ch.dalnelin.privatalk.commons.rest.RestApi;
import ch.dalnelin.privatalk.commons.rest.RestApiImpl;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiFunction;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.RestApiExecutor;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;
import ch.dalnelin.privatalk.commons.util.Util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.extensions.CountDownLatch;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.management.DataPushResult;
import com.dalrovia.commons.obtain.OnObtain;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import annotations.FieldKeep;

/**
 * All server calls from one instance share the executor and identifiers below, so two instances do
 * not share operation keys for delete-all.
 */
public class ChatsRepositoryImpl implements ChatsRepository {

    /**
     * Every REST request from this repository goes through this executor, keyed by an ApiOperation
     * that pairs a UUID with an ApiFunction.
     */
    private final RestApiExecutor restApiExecutor = new RestApiExecutor();

    /**
     * Random once per instance and used as the operation UUID for every deleteAllChats call from
     * this instance. Per-chat operations instead use new UUID(chatId, chatId); for chat 42 that is
     * 00000000-0000-002a-0000-00000000002a.
     */
    private final UUID deleteAllChatsIdentifier = UUID.randomUUID();

    /**
     * Used only by uploadAudioMessage, where each upload result passes through its response-code
     * check before the share and message are updated.
     */
    private final UploadShareErrorManager uploadShareErrorManager = new UploadShareErrorManager();

    /**
     * Asks the manager to store the chat's new messages and report to obtain. When chatId is null
     * nothing is stored and obtain is never called.
     */
    @Override
    public void getNewMessages(@Nullable final Long chatId, final OnObtain<Boolean> obtain) {

        Console.log("New message :: Storing");

        if (chatId != null) {

            getManager().putNewMessages(chatId, true, obtain);
        }
    }

    /**
     * Same as the five-argument obtainMessages with lastKnownMessageId 0, so the server request
     * carries 0 as the last known message id.
     */
    @Override
    public void obtainMessages(
            final boolean cached,
            final long chatId,
            final OnObtain<List<MessageEntity>> callback,
            final String from) {

        obtainMessages(cached, chatId, 0, callback, from);
    }

    /**
     * Stores one message through the manager and returns the long value that putNewMessage gives
     * back.
     */
    @Override
    public long getNewMessages(final MessageEntity entity) {

        Console.log("Storing message with id %d.", entity.getId());

        return getManager().putNewMessage(entity, true);
    }

    /**
     * Blocking form of obtainMessages: it starts the asynchronous call and waits up to 60 seconds
     * for it. The returned list holds the delivered messages, and it is empty if the call failed
     * or timed out.
     */
    @Override
    public List<MessageEntity> obtainMessages(
            final boolean cached, final long chatId, final String from) {

        // Written on the callback's thread and read on the caller's thread, so every access is
        // synchronized on the list itself.
        final List<MessageEntity> items = new ArrayList<>();

        // A count of 1 is enough because the callback ends with either onCompleted or onFailure,
        // and both count down once.
        final CountDownLatch latch = CountDownLatch.instantiate(
                1, "ChatsRepositoryImpl.obtainMessages");

        Console.log("%s %s",
                "Countdown latch :: Count = 1 :: from = " + from, "START");

        final String latchTag = "Countdown latch :: Count = 1 :: from = " + from;

        // Collects the result into items and releases the waiting caller.
        OnObtain<List<MessageEntity>> callback = new OnObtain<>() {

            @Override
            public void onCompleted(List<MessageEntity> data) {

                synchronized (items) {

                    items.addAll(data);
                }

                Console.log("%s %s", latchTag, "COUNTING DOWN");
                latch.countDown();
                Console.log("%s %s", latchTag, "COUNTED DOWN");
            }

            // A failure also counts down, so the caller is released at once instead of waiting for
            // the timeout. items stays empty.
            @Override
            public void onFailure(@NonNull Throwable error) {

                Console.error(error);

                Console.log("%s %s", latchTag, "COUNTING DOWN: " + error.getMessage());
                latch.countDown();
                Console.log("%s %s", latchTag, "COUNTED DOWN: " + error.getMessage());
            }
        };

        // The " Synchronized ::" suffix marks the blocking path in the log tags of the
        // asynchronous call.
        obtainMessages(cached, chatId, callback, from + " Synchronized ::");

        Console.log("%s %s", latchTag, "AWAIT");

        try {

            // await returns false when the 60 seconds pass first. The method still returns
            // whatever items holds at that moment, which is usually empty.
            boolean finished = latch.await(60, TimeUnit.SECONDS);

            if (!finished) {

                Console.error("%s %s", latchTag, "TIMEOUT");
                Console.error(from + " Synchronized :: Obtaining messages timed-out");
            }

        } catch (Exception e) {

            Console.error("%s %s", latchTag, "ERROR: " + e.getMessage());
            Console.error(e);
        }

        // The copy is made under the lock, so messages delivered after a timeout go only into
        // items and do not change the list already returned.
        synchronized (items) {

            return new ArrayList<>(items);
        }
    }

    /**
     * Returns null instead of throwing when the manager cannot be obtained, and logs the cause.
     * Callers that check for null skip their work or report a failure.
     */
    final SekurDataManager getManager() {

        try {

            return SekurDataManager.Companion.obtain();

        } catch (Throwable t) {

            Console.error(t);

            return null;
        }
    }

    /**
     * Does nothing when no manager is available.
     */
    @Override
    public void deleteMessage(long chatId, long messageId) {

        Console.debug("Deleting message with id %d", messageId);

        SekurDataManager manager = getManager();

        if (manager != null) {

            manager.deleteMessage(chatId, messageId, true);
        }
    }

    /**
     * Reads a single message from the local store only, with no server call.
     */
    @Override
    public MessageEntity getMessage(long chatId, long messageId) {

        Console.debug("Returning message %d from cache.", messageId);

        return getManager().getMessage(chatId, messageId);
    }

    /**
     * True only when the local data holds a chat with this id. A null data object or any
     * throwable, such as the one raised when the manager is unavailable, yields false.
     */
    @Override
    public boolean chatExists(long chatId) {

        try {

            SekurDataDTO data = getManager().obtain();

            if (data != null) {

                return data.getChats().getById(chatId) != null;
            }

        } catch (Throwable t) {

            Console.error(t);
        }

        return false;
    }

    /**
     * Works like the five-argument obtainMessages, with two differences: it sends PAGE_MESSAGES
     * with pagedFromMessageId, and it stores the server's page without first deleting the chat's
     * local messages.
     */
    @Override
    public void pageMessages(
            final boolean cached,
            final long chatId,
            final String from,
            final long pagedFromMessageId,
            final OnObtain<List<MessageEntity>> callback) {

        Console.log("%s %d :: START", "" + from + " Paging from repo ::", chatId);

        final String tag = "" + from + " Paging from repo ::";

        try {

            // All work runs on Executor.MAIN. If that executor rejects the task, the outer catch
            // passes the RejectedExecutionException to the callback.
            Executor.MAIN.execute(() -> {

                Console.log("%s %d :: EXECUTING", tag, chatId);
                boolean offline = NetworkUtil.isOffline();
                // The cache is used only when it is requested and the chat already exists locally.
                // A cached request for an unknown chat therefore still goes to the server when
                // online.
                boolean cache = cached && chatExists(chatId);
                // result serves only as a log label. Offline reads log OFFLINE, and online cached
                // reads log CACHED.
                String result = "OFFLINE";

                if (offline) {

                    result = "OFFLINE";
                    Console.debug("%s %d :: %s", tag, chatId, result);

                } else {

                    result = "CACHED";
                    if (cache) {

                        Console.log("%s %d :: %s", tag, chatId, result);
                    }
                }

                // Offline always wins: even with cached false, an offline device is served from
                // the local store. Online reads use the store only when cache is true.
                if (offline || cache) {

                    // If the manager is missing, the callback gets an IllegalStateException
                    // instead of a message list.
                    SekurDataManager manager = getManager();

                    if (manager != null) {

                        String r = result;

                        manager.getMessages(chatId, new OnObtain<>() {

                            @Override
                            public void onCompleted(List<MessageEntity> data) {

                                Console.log("%s %d :: %s: Obtained, size: %d",
                                        tag, chatId, r, data.size());
                                callback.onCompleted(data);
                            }

                            @Override
                            public void onFailure(@NonNull Throwable error) {

                                Console.error("%s %d :: %s: Error", tag, chatId, r);
                                callback.onFailure(error);
                            }
                        });

                    } else {

                        callback.onFailure(new IllegalStateException("Null data manager"));
                    }

                } else { // Online & not cached

                    // The user's SIP username goes into the request, so with no cached user the
                    // failure is recorded to Crashlytics, passed to the callback, and the task
                    // ends.
                    User user = UserCacheSingletonImpl.INSTANCE.get();

                    if (user == null) {

                        IllegalArgumentException exc =
                                new IllegalArgumentException("Null user instance");

                        FirebaseCrashlytics.getInstance().recordException(exc);

                        callback.onFailure(exc);

                        Console.error("%s %d :: END: No user", tag, chatId);

                        return;
                    }

                    Console.log("%s %d :: RETRIEVING", tag, chatId);

                    try {

                        // Page and obtain requests for the same chat share the UUID new
                        // UUID(chatId, chatId) but differ in their ApiFunction.
                        restApiExecutor.execute(new ApiOperation(
                                        new UUID(chatId, chatId), ApiFunction.PAGE_MESSAGES),

                                new MessagesPageRequest(
                                        user.getSipUsername(), chatId, pagedFromMessageId),

                                new ApiCallback() {

                                    @Override
                                    public void onFailure(@NonNull Throwable error) {

                                        // A server failure falls back to the local messages when
                                        // the connection turns out to be lost. Otherwise the error
                                        // reaches the callback wrapped in a new Exception.
                                        if (NetworkUtil.isOffline()) { // Is the connection lost?

                                            getManager().getMessages(
                                                    chatId, new OnObtain<>() {

                                                        @Override
                                                        public void onCompleted(
                                                                List<MessageEntity> data) {

                                                            callback.onCompleted(data);
                                                        }

                                                        @Override
                                                        public void onFailure(
                                                                @NonNull Throwable error) {

                                                            Console.log("%s %d :: END, Failure (2)",
                                                                    tag, chatId);

                                                            callback.onFailure(new Exception(error));
                                                        }
                                                    });

                                        } else {

                                            Console.log("%s %d :: END, Failure", tag, chatId);

                                            callback.onFailure(new Exception(error));
                                        }
                                    }

                                    @Override
                                    public <RES> void onSuccess(RES data) {

                                        // Any payload that is not a List is handled like a
                                        // failure: it falls back to the local store when offline,
                                        // and otherwise yields "Null data received".
                                        if (data instanceof List) {

                                            Console.log("%s %d :: END :: RETRIEVED", tag, chatId);

                                            // The cast takes the list's elements to be Message
                                            // objects; the elements themselves are not checked.
                                            List<Message> response = (List<Message>) data;

                                            if (response.isEmpty()) {

                                                Console.log("%s %d :: -> to callback, size = 'EMPTY'",
                                                        tag, chatId);

                                            } else {

                                                Console.log("%s %d :: ->  to cache, size = %d, last = %s",
                                                        tag, chatId,
                                                        response.size(),
                                                        response.get(response.size() - 1).getMessage());
                                            }

                                            // The callback gets its answer from putMessages rather
                                            // than from the raw response. An empty page also
                                            // passes through putMessages.
                                            getManager().putMessages(chatId, response, true, callback,
                                                    from + " :: Repository :: Put messages");

                                        } else {

                                            if (NetworkUtil.isOffline()) { // Is the connection lost?

                                                getManager().getMessages(
                                                        chatId, new OnObtain<>() {

                                                            @Override
                                                            public void onCompleted(
                                                                    List<MessageEntity> data) {

                                                                callback.onCompleted(data);
                                                            }

                                                            @Override
                                                            public void onFailure(
                                                                    @NonNull Throwable error) {

                                                                Console.log("%s %d :: END, Failure (5)",
                                                                        tag, chatId);

                                                                callback.onFailure(new Exception(error));
                                                            }
                                                        });

                                            } else {

                                                Console.log("%s %d :: END, Failure (6)", tag, chatId);

                                                IllegalStateException exc =
                                                        new IllegalStateException("Null data received");

                                                callback.onFailure(exc);
                                            }
                                        }
                                    }
                                });

                    } catch (RejectedExecutionException e) {

                        // Rejection by the REST executor falls back to local messages when
                        // offline. Otherwise the RejectedExecutionException is passed on without
                        // wrapping, unlike the wrapped errors from the ApiCallback.
                        if (NetworkUtil.isOffline()) { // Is the connection lost?

                            getManager().getMessages(chatId, new OnObtain<>() {

                                @Override
                                public void onCompleted(List<MessageEntity> data) {

                                    callback.onCompleted(data);
                                }

                                @Override
                                public void onFailure(@NonNull Throwable error) {

                                    Console.log("%s %d :: END, Failure (4)", tag, chatId);

                                    callback.onFailure(new Exception(error));
                                }
                            });

                        } else {

                            Console.log("%s %d :: END, Failure (3)", tag, chatId);

                            callback.onFailure(e);
                        }
                    }
                }
            });

        } catch (RejectedExecutionException e) {

            // Reached only when Executor.MAIN itself rejects the task.
            callback.onFailure(e);
        }
    }

    /**
     * Asynchronous read behind both overloads above. It chooses between the local store and the
     * server as pageMessages does, and sends OBTAIN_MESSAGES with lastKnownMessageId.
     */
    @Override
    public void obtainMessages(
            final boolean cached,
            final long chatId,
            final int lastKnownMessageId,
            final OnObtain<List<MessageEntity>> callback,
            final String from) {

        Console.log("%s %d :: START", "" + from + " Obtaining from repo ::", chatId);

        final String tag = "" + from + " Obtaining from repo ::";

        try {

            Executor.MAIN.execute(() -> {

                Console.log("%s %d :: EXECUTING", tag, chatId);
                boolean offline = NetworkUtil.isOffline();
                // As in pageMessages, cached applies only to chats the local store already holds.
                boolean cache = cached && chatExists(chatId);
                String result = "OFFLINE";

                if (offline) {

                    result = "OFFLINE";
                    Console.debug("%s %d :: %s", tag, chatId, result);

                } else {

                    result = "CACHED";
                    if (cache) {

                        Console.log("%s %d :: %s", tag, chatId, result);
                    }
                }

                if (offline || cache) {

                    String r = result;

                    // Unlike pageMessages, this path does not check the manager for null before
                    // reading local messages.
                    getManager().getMessages(chatId, new OnObtain<>() {

                        @Override
                        public void onCompleted(List<MessageEntity> data) {

                            Console.log("%s %d :: %s: Obtained, size: %d",
                                    tag, chatId, r, data.size());
                            callback.onCompleted(data);
                        }

                        @Override
                        public void onFailure(@NonNull Throwable error) {

                            Console.error("%s %d :: %s: Error", tag, chatId, r);
                            callback.onFailure(error);
                        }
                    });

                } else { // Online & not cached

                    // With no cached user the failure is recorded to Crashlytics and passed to the
                    // callback, and no request is sent.
                    User user = UserCacheSingletonImpl.INSTANCE.get();

                    if (user == null) {

                        IllegalArgumentException exc =
                                new IllegalArgumentException("Null user instance");

                        FirebaseCrashlytics.getInstance().recordException(exc);

                        callback.onFailure(exc);

                        Console.error("%s %d :: END: No user", tag, chatId);

                        return;
                    }

                    Console.log("%s %d :: RETRIEVING", tag, chatId);

                    try {

                        // Operation key is new UUID(chatId, chatId) with OBTAIN_MESSAGES. For chat
                        // 7 that is 00000000-0000-0007-0000-000000000007.
                        restApiExecutor.execute(new ApiOperation(
                                        new UUID(chatId, chatId), ApiFunction.OBTAIN_MESSAGES),

                                new MessagesObtainRequest(
                                        user.getSipUsername(), chatId, lastKnownMessageId),

                                new ApiCallback() {

                                    @Override
                                    public void onFailure(@NonNull Throwable error) {

                                        // A lost connection turns a server failure into a local
                                        // read, and any other failure is wrapped and passed on.
                                        if (NetworkUtil.isOffline()) { // Is the connection lost?

                                            getManager().getMessages(
                                                    chatId, new OnObtain<>() {

                                                        @Override
                                                        public void onCompleted(
                                                                List<MessageEntity> data) {

                                                            callback.onCompleted(data);
                                                        }

                                                        @Override
                                                        public void onFailure(
                                                                @NonNull Throwable error) {

                                                            Console.log("%s %d :: END, Failure (2)",
                                                                    tag, chatId);

                                                            callback.onFailure(new Exception(error));
                                                        }
                                                    });

                                        } else {

                                            Console.log("%s %d :: END, Failure", tag, chatId);

                                            callback.onFailure(new Exception(error));
                                        }
                                    }

                                    @Override
                                    public <RES> void onSuccess(RES data) {

                                        // Only a List payload is stored. Any other payload takes
                                        // the offline fallback or ends in "Null data received".
                                        if (data instanceof List) {

                                            Console.log("%s %d :: END :: RETRIEVED", tag, chatId);

                                            List<Message> response = (List<Message>) data;

                                            if (response.isEmpty()) {

                                                Console.log("%s %d :: -> to callback, size = 'EMPTY'",
                                                        tag, chatId);

                                            } else {

                                                Console.log("%s %d :: ->  to cache, size = %d, last = %s",
                                                        tag, chatId,
                                                        response.size(),
                                                        response.get(response.size() - 1).getMessage());
                                            }

                                            // A non-empty response replaces the chat's local
                                            // messages: for example, 3 messages from the server
                                            // first clear the stored ones, then those 3 are put.
                                            // An empty response leaves the local messages in place
                                            // and passes an empty list to putMessages.
                                            if (!response.isEmpty()) {

                                                try {

                                                    // The clearing is skipped while
                                                    // MessagesLifetimeManager reports that it is
                                                    // processing messages, so that work does not lose
                                                    // messages under it.
                                                    if (!MessagesLifetimeManager.INSTANCE.isProcessingMessages()) {

                                                        getManager().deleteMessages(chatId, false);
                                                    }

                                                } catch (Throwable t) {

                                                    // If the processing check throws, the messages are
                                                    // cleared anyway, as in the not-processing case.
                                                    getManager().deleteMessages(chatId, false);
                                                }
                                            }

                                            // The callback is answered through putMessages with
                                            // persist set to true, as on the paging path.
                                            getManager().putMessages(chatId, response, true, callback,
                                                    from + " :: Repository :: Put messages");

                                        } else {

                                            // Non-list payload: local fallback when offline,
                                            // otherwise an IllegalStateException to the callback.
                                            if (NetworkUtil.isOffline()) { // Is the connection lost?

                                                getManager().getMessages(
                                                        chatId, new OnObtain<>() {

                                                            @Override
                                                            public void onCompleted(
                                                                    List<MessageEntity> data) {

                                                                callback.onCompleted(data);
                                                            }

                                                            @Override
                                                            public void onFailure(
                                                                    @NonNull Throwable error) {

                                                                Console.log("%s %d :: END, Failure (5)",
                                                                        tag, chatId);

                                                                callback.onFailure(new Exception(error));
                                                            }
                                                        });

                                            } else {

                                                Console.log("%s %d :: END, Failure (6)", tag, chatId);

                                                IllegalStateException exc =
                                                        new IllegalStateException("Null data received");

                                                callback.onFailure(exc);
                                            }
                                        }
                                    }
                                });

                    } catch (RejectedExecutionException e) {

                        // Rejection by the REST executor: local messages when offline, otherwise
                        // the raw exception.
                        if (NetworkUtil.isOffline()) { // Is the connection lost?

                            getManager().getMessages(chatId, new OnObtain<>() {

                                @Override
                                public void onCompleted(List<MessageEntity> data) {

                                    callback.onCompleted(data);
                                }

                                @Override
                                public void onFailure(@NonNull Throwable error) {

                                    Console.log("%s %d :: END, Failure (4)", tag, chatId);

                                    callback.onFailure(new Exception(error));
                                }
                            });

                        } else {

                            Console.log("%s %d :: END, Failure (3)", tag, chatId);

                            callback.onFailure(e);
                        }
                    }
                }
            });

        } catch (RejectedExecutionException e) {

            callback.onFailure(e);
        }
    }

    /**
     * Passes straight to the manager, adding " ChatsRepositoryImpl" to the log origin.
     */
    @Override
    public void putMessages(
            long chatId,
            List<Message> messages,
            boolean persist,
            OnObtain<List<MessageEntity>> callback,
            String from) {

        getManager().putMessages(chatId, messages, persist, callback, from + " ChatsRepositoryImpl");
    }

    /**
     * Asks the server to delete all chats for this user and device, and only on a true answer
     * clears the local chats and commits.
     */
    @Override
    public void deleteAllChats(ApiCallback callback) {

        UserCache userCache = UserCacheSingletonImpl.INSTANCE;
        BaseApplication context = ContextProviderImpl.INSTANCE.getContext();

        Console.debug("Deleting all chats from the server.");

        User user = userCache.get();

        // Without a cached user, the IllegalArgumentException is recorded, passed to the callback,
        // and no request is sent.
        if (user == null) {

            IllegalArgumentException exc = new IllegalArgumentException("Null user instance");

            FirebaseCrashlytics.getInstance().recordException(exc);

            callback.onFailure(exc);

            return;
        }

        // Every delete-all call from this instance uses the same operation UUID,
        // deleteAllChatsIdentifier.
        restApiExecutor.execute(new ApiOperation(deleteAllChatsIdentifier, ApiFunction.DELETE_ALL_CHATS),

                new DeleteAllChatsRequest(user.getSipUsername(), Util.getDeviceId(context)),
                new ApiCallback() {

                    @Override
                    public void onFailure(@NonNull Throwable error) {

                        Console.error(error);

                        callback.onFailure(error);
                    }

                    @Override
                    public <RES> void onSuccess(RES data) {

                        // A Boolean payload is the server's verdict. True clears the local chats,
                        // and false is only logged, yet the caller still gets onSuccess(false)
                        // below.
                        if (data instanceof Boolean) {

                            boolean result = (Boolean) data;

                            if (result) {

                                try {

                                    // The local cleanup runs only when a manager and its data are
                                    // available; otherwise it is skipped without telling the
                                    // caller.
                                    SekurDataManager manager = getManager();

                                    if (manager != null) {

                                        SekurData chatData = getManager().obtain();

                                        if (chatData != null) {

                                            // deleteAll takes a completion action, and the commit
                                            // is issued from it so that it runs after the chats
                                            // are removed.
                                            chatData.getChats().deleteAll(true,
                                                    () -> {

                                                        Console.log("All chats have been removed, committing");

                                                        // The commit's outcome is only logged and never
                                                        // reaches the caller's callback, which gets
                                                        // onSuccess on its own path.
                                                        manager.commit("repo.deleteAllChats", new OnObtain<>() {

                                                            @Override
                                                            public void onCompleted(DataPushResult data) {

                                                                // getSuccess false means the commit returned without
                                                                // applying the removal, which is logged as an error.
                                                                if (data.getSuccess()) {

                                                                    Console.log("All chats have been removed");

                                                                } else {

                                                                    Console.error("All chats have NOT been removed");
                                                                }
                                                            }

                                                            // A commit failure is only logged.
                                                            @Override
                                                            public void onFailure(@FieldKeep Throwable error) {

                                                                Console.error(error);
                                                            }
                                                        });
                                                    });
                                        }
                                    }

                                } catch (Throwable t) {

                                    // Any error during local cleanup is logged and the caller
                                    // still receives onSuccess, because the server already deleted
                                    // the chats.
                                    Console.error(t);
                                }

                            } else {

                                // The server answered false, so the local chats are left as they
                                // are.
                                Console.error("All chats have NOT been removed");
                            }

                        } else {

                            // A payload that is not a Boolean is treated as a failure of this
                            // request.
                            IllegalStateException exc =
                                    new IllegalStateException("Invalid data received");

                            // Calls this anonymous callback's own onFailure, which logs the error
                            // and forwards it to the caller, and then returns before onSuccess.
                            onFailure(exc);

                            return;
                        }

                        // This runs only for a Boolean payload, so the caller's callback receives
                        // either onFailure or onSuccess.
                        callback.onSuccess(data);
                    }
                });
    }

    /**
     * Deletes one chat on the server, then removes it from the local store using the id the server
     * returns.
     */
    @Override
    public void deleteChat(long chatId, ApiCallback callback) {

        UserCache userCache = UserCacheSingletonImpl.INSTANCE;
        BaseApplication context = ContextProviderImpl.INSTANCE.getContext();

        Console.debug("Deleting chat with id %d.", chatId);

        User user = userCache.get();

        // With no cached user this reports a failure to the callback and returns.
        if (user == null) {

            IllegalStateException exc = new IllegalStateException("Null user instance");

            FirebaseCrashlytics.getInstance().recordException(exc);

            callback.onFailure(exc);

            return;
        }

        // Operation key is new UUID(chatId, chatId) with DELETE_CHAT, and the request also carries
        // the device id.
        restApiExecutor.execute(new ApiOperation(new UUID(chatId, chatId), ApiFunction.DELETE_CHAT),

                new ChatDeleteRequest(user.getSipUsername(), chatId, Util.getDeviceId(context)),
                new ApiCallback() {

                    @Override
                    public void onFailure(@NonNull Throwable error) {

                        Console.error(error);

                        callback.onFailure(error);
                    }

                    @Override
                    public <RES> void onSuccess(RES data) {

                        // The Long payload is the id passed to the local delete, so the local
                        // removal follows the server's answer rather than the chatId argument.
                        if (data instanceof Long) {

                            long result = (Long) data;

                            try {

                                SekurData chatData = getManager().obtain();

                                if (chatData != null) {

                                    // Errors here are caught and logged, and the caller still
                                    // receives onSuccess.
                                    chatData.getChats().delete(result, "repo.deleteChat", true);

                                    Console.log("Chat has been removed");
                                }

                            } catch (Throwable t) {

                                Console.error(t);
                            }

                        } else {

                            // A payload that is not a Long is reported through this callback's
                            // onFailure, which logs it and forwards it to the caller.
                            IllegalStateException exc =
                                    new IllegalStateException("Invalid data received");

                            onFailure(exc);

                            return;
                        }

                        // As in deleteAllChats, this is not reached after onFailure for an
                        // unexpected payload.
                        callback.onSuccess(data);
                    }
                });
    }

    /**
     * Stores a message together with its file share. The result is false when no manager is
     * available, and otherwise whatever putShare returns.
     */
    @Override
    public boolean putShare(MessageEntity message, FileShareEntity share) {

        Console.log("Storing share message with id %d.", message.getId());

        SekurDataManager manager = getManager();

        if (manager != null) {

            return manager.putShare(message, share, true);
        }

        return false;
    }

    /**
     * Sends the removal of one user from a chat to the server and passes the answer to the
     * callback unchanged. The local store is not changed here.
     */
    @Override
    public void removeUserFromChat(
            long chatId,
            ApiCallback callback,
            final String removedUserId,
            final String removedUserName) {

        UserCache userCache = UserCacheSingletonImpl.INSTANCE;
        BaseApplication context = ContextProviderImpl.INSTANCE.getContext();

        Console.debug("Removing user from chat with id %d.", chatId);

        User user = userCache.get();

        // As in deleteChat, a missing user ends the call with a failure to the callback.
        if (user == null) {

            IllegalStateException exc = new IllegalStateException("Null user instance");

            FirebaseCrashlytics.getInstance().recordException(exc);

            callback.onFailure(exc);

            return;
        }

        // Operation key is new UUID(chatId, chatId) with REMOVE_USER_FROM_CHAT, and the request
        // names the removed user by both id and name.
        restApiExecutor.execute(new ApiOperation(
                        new UUID(chatId, chatId), ApiFunction.REMOVE_USER_FROM_CHAT),

                new ChatRemoveUserRequest(
                        user.getSipUsername(),
                        chatId,
                        Util.getDeviceId(context),
                        removedUserId,
                        removedUserName),

                new ApiCallback() {

                    @Override
                    public void onFailure(@NonNull Throwable error) {

                        callback.onFailure(error);
                    }

                    @Override
                    public <RES> void onSuccess(RES data) {

                        callback.onSuccess(data);
                    }
                });
    }

    /**
     * Uploads the share attached to an already stored audio message and returns an Observable that
     * emits that same message once the server ids are applied and it is stored again. Its
     * preconditions are checked before the upload starts.
     */
    @Override
    public Observable<MessageEntity> uploadAudioMessage(MessageEntity audioMessage)
            throws IllegalArgumentException {

        Long messageId = audioMessage.getId();

        // Null and 0 both count as a missing message id and end in an IllegalArgumentException.
        if (messageId == null || messageId == 0) {

            throw new IllegalArgumentException("Message id is invalid");
        }

        // The share is looked up by the current message id, so it must already be stored through
        // putShare.
        FileShareEntity share = getManager().obtain().getShares().getByMessageId(messageId);

        if (share == null) {

            throw new IllegalArgumentException("No share for the message id: " + messageId);
        }

        Console.log("Uploading audio message to chat %d", audioMessage.chatId);

        RestApi restApi = RestApiImpl.INSTANCE;
        UserCache userCache = UserCacheSingletonImpl.INSTANCE;
        BaseApplication context = ContextProviderImpl.INSTANCE.getContext();

        User user = userCache.get();

        // Unlike the preconditions, a missing user does not throw: the exception is recorded to
        // Crashlytics and the method returns null instead of an Observable.
        if (user == null) {

            IllegalArgumentException exc = new IllegalArgumentException("Null user instance");

            FirebaseCrashlytics.getInstance().recordException(exc);

            return null;
        }

        // The share's MIME type, file and duration are sent, and each result passes through
        // uploadShareErrorManager's response-code check before the side effects run.
        return restApi.uploadAudioMessage(
                        user.getSipUsername(),
                        audioMessage.chatId,
                        Util.getDeviceId(context),
                        share.mimeType,
                        share.file,
                        share.duration)
                .flatMap(uploadShareErrorManager::checkResponseCodeForError)
                .doOnNext(uploadShareResult -> {

                    // The file key and file share id from the server are stored on the share.
                    share.key = uploadShareResult.getFileKey();
                    share.fileShareId = uploadShareResult.getFileShareId();

                    // The message takes the id assigned by the server before it is stored, so the
                    // local copy is keyed by the server id. The share follows it, so that the
                    // message's row finds it.
                    audioMessage.setId(uploadShareResult.getMessageId());
                    share.setMessageId(uploadShareResult.getMessageId());
                    // The shares are refreshed after the share's fields change, so the shares view
                    // reflects the new key, file share id and message id.
                    getManager().obtain().getShares().refresh(false);

                    // The message is stored under its new server id, and then the same instance is
                    // emitted to the subscriber.
                    getManager().putNewMessage(audioMessage, true);
                })
                .flatMap(data -> Observable.just(audioMessage));
    }
}
