/*
 * Routes each REST API call to one of a fixed set of per-function executors, all built around one
 * shared map from operation identifier to a queue of pending callbacks. Callers enter through
 * execute, which hands the call to a RetryExecutionStrategy wrapping an anonymous dispatcher. The
 * dispatcher compares the operation's function string against each ApiFunction constant in turn
 * and forwards operation, data and callback to the matching executor. Login and unmatched
 * functions go through the protected hooks handleLogin and handleUnknown, so a subclass can change
 * those two paths without touching the chain.
 */
package ch.dalnelin.privatalk.commons.rest.executor;

import ch.dalnelin.privatalk.commons.rest.executor.functions.chat.ChatDetailsExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.chat.ChatRegionsExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.chat.ChatsObtainExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.chat.DeleteAllChatsExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.chat.DeleteChatExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.chat.RemoveUserFromChatExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.contact.ContactAddExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.contact.ContactBlockExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.contact.ContactDeleteExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.contact.ContactDetailsExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.contact.ContactsObtainExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.login.LoginApiExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.login.LogoutApiExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.login.LogoutDevicesApiExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.message.DeleteMessageExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.message.MarkMessageAsReadApiExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.message.MessagesObtainExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.message.MessagesPageExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.strategy.RestApiExecutionStrategy;
import ch.dalnelin.privatalk.commons.rest.executor.strategy.RetryExecutionStrategy;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds one executor per function; each field is created with the instance, so a RestApiExecutor
 * owns its own executors, but they all share the one subscribers map.
 */
public class RestApiExecutor {

    /**
     * Keyed by operation identifier, each queue holds the callbacks waiting on that operation. It
     * must stay declared above the executor fields: instance initializers run in textual order, so
     * moving it below would hand null to every executor constructor. This same map instance is
     * what getSubscribers returns and what every executor receives.
     */
    protected final ConcurrentHashMap<UUID,
            LinkedBlockingQueue<ApiCallback>> subscribers = new ConcurrentHashMap<>();

    // Login
    private final LoginApiExecutor loginApiExecutor = new LoginApiExecutor(subscribers);
    private final LogoutApiExecutor logoutApiExecutor = new LogoutApiExecutor(subscribers);
    private final LogoutDevicesApiExecutor logoutDevicesApiExecutor = new LogoutDevicesApiExecutor(subscribers);

    // Chats
    private final DeleteChatExecutor deleteChatExecutor = new DeleteChatExecutor(subscribers);
    private final ChatDetailsExecutor chatDetailsExecutor = new ChatDetailsExecutor(subscribers);
    private final ChatsObtainExecutor chatsObtainExecutor = new ChatsObtainExecutor(subscribers);
    private final DeleteAllChatsExecutor deleteAllChatsExecutor = new DeleteAllChatsExecutor(subscribers);
    private final ChatRegionsExecutor chatRegionsExecutor = new ChatRegionsExecutor(subscribers);
    private final RemoveUserFromChatExecutor removeUserFromChatExecutor = new RemoveUserFromChatExecutor(subscribers);

    // Messages
    private final MessagesPageExecutor messagesPageExecutor = new MessagesPageExecutor(subscribers);
    private final DeleteMessageExecutor deleteMessageExecutor = new DeleteMessageExecutor(subscribers);
    private final MessagesObtainExecutor messagesObtainExecutor = new MessagesObtainExecutor(subscribers);
    private final MarkMessageAsReadApiExecutor markMessageAsReadApiExecutor = new
            MarkMessageAsReadApiExecutor(subscribers);

    // Contacts
    private final ContactAddExecutor contactAddExecutor = new ContactAddExecutor(subscribers);
    private final ContactBlockExecutor contactBlockExecutor = new ContactBlockExecutor(subscribers);
    private final ContactDeleteExecutor contactDeleteExecutor = new ContactDeleteExecutor(subscribers);
    private final ContactDetailsExecutor contactDetailsExecutor = new ContactDetailsExecutor(subscribers);
    /**
     * Two instances of one class differ only in the boolean flag; OBTAIN_CONTACTS_WITH_BLOCKED
     * selects the true one and OBTAIN_CONTACTS_WITHOUT_BLOCKED the false one.
     */
    private final ContactsObtainExecutor contactsObtainExecutorWithBlocked =
            new ContactsObtainExecutor(true, subscribers);
    private final ContactsObtainExecutor contactsObtainExecutorWithoutBlocked =
            new ContactsObtainExecutor(false, subscribers);

    /**
     * The dispatcher is built once per RestApiExecutor and wrapped by RetryExecutionStrategy, so
     * every call made through execute passes the wrapper before reaching the if-chain. The
     * anonymous class reads the executor fields only when called, after construction has finished.
     */
    private final RestApiExecutionStrategy executionStrategy =

            new RetryExecutionStrategy(

                    new RestApiExecutionStrategy() {

                        @Override
                        public <D> void execute(

                                ApiOperation operation, D data, ApiCallback callback)

                                throws IllegalArgumentException, IllegalStateException {

                            // Matching is by equals on the function strings, tried top to bottom
                            // with the first match winning; for example an operation whose string
                            // equals DELETE_MESSAGE's fails the nine login and chat checks above
                            // it and lands in deleteMessageExecutor.
                            ApiFunction function = operation.getFunction();

                            // Login:
                            if (function.getFunction().equals(ApiFunction.LOGIN.getFunction())) {

                                // Unlike the other branches, this one goes through the overridable
                                // handleLogin rather than calling loginApiExecutor directly.
                                handleLogin(operation, data, callback);
                            }

                            // Login: logout
                            else if (function.getFunction().equals(ApiFunction.LOGOUT.getFunction())) {

                                logoutApiExecutor.execute(operation, data, callback);
                            }

                            // Login : remote logout
                            else if (function.getFunction().equals(ApiFunction.LOGOUT_DEVICES.getFunction())) {

                                logoutDevicesApiExecutor.execute(operation, data, callback);
                            }

                            // Chats: obtain chats
                            else if (function.getFunction().equals(ApiFunction.OBTAIN_CHATS.getFunction())) {

                                chatsObtainExecutor.execute(operation, data, callback);
                            }

                            // Chats: obtain region chats
                            else if (function.getFunction().equals(ApiFunction.OBTAIN_REGIONS.getFunction())) {

                                chatRegionsExecutor.execute(operation, data, callback);
                            }

                            // Chats: remove user from chat
                            else if (function.getFunction().equals(ApiFunction.REMOVE_USER_FROM_CHAT.getFunction())) {

                                removeUserFromChatExecutor.execute(operation, data, callback);
                            }

                            // Chats: delete chat
                            else if (function.getFunction().equals(ApiFunction.DELETE_CHAT.getFunction())) {

                                deleteChatExecutor.execute(operation, data, callback);
                            }

                            // Chats: delete chats
                            else if (function.getFunction().equals(ApiFunction.DELETE_ALL_CHATS.getFunction())) {

                                deleteAllChatsExecutor.execute(operation, data, callback);
                            }

                            // Chats: chat details
                            else if (function.getFunction().equals(ApiFunction.OBTAIN_CHAT_DETAILS.getFunction())) {

                                chatDetailsExecutor.execute(operation, data, callback);
                            }

                            // Messages: delete message
                            else if (function.getFunction().equals(ApiFunction.DELETE_MESSAGE.getFunction())) {

                                deleteMessageExecutor.execute(operation, data, callback);
                            }

                            // Messages: mark message as read
                            else if (function.getFunction().equals(ApiFunction.MARK_MESSAGE_AS_READ.getFunction())) {

                                markMessageAsReadApiExecutor.execute(operation, data, callback);
                            }

                            // Messages: obtain messages
                            else if (function.getFunction().equals(ApiFunction.OBTAIN_MESSAGES.getFunction())) {

                                messagesObtainExecutor.execute(operation, data, callback);
                            }

                            // Messages: page messages
                            else if (function.getFunction().equals(ApiFunction.PAGE_MESSAGES.getFunction())) {

                                messagesPageExecutor.execute(operation, data, callback);
                            }

                            // Contacts: get
                            else if (function.getFunction().equals(ApiFunction.OBTAIN_CONTACT.getFunction())) {

                                contactDetailsExecutor.execute(operation, data, callback);
                            }

                            // Contacts: block
                            else if (function.getFunction().equals(ApiFunction.BLOCK_CONTACT.getFunction())) {

                                contactBlockExecutor.execute(operation, data, callback);
                            }

                            // Contacts: add
                            else if (function.getFunction().equals(ApiFunction.ADD_CONTACT.getFunction())) {

                                contactAddExecutor.execute(operation, data, callback);
                            }

                            // Contacts: delete
                            else if (function.getFunction().equals(ApiFunction.DELETE_CONTACT.getFunction())) {

                                contactDeleteExecutor.execute(operation, data, callback);
                            }

                            // Contacts: obtain all including blocked
                            else if (function.getFunction().equals(ApiFunction.OBTAIN_CONTACTS_WITH_BLOCKED.getFunction())) {

                                contactsObtainExecutorWithBlocked.execute(operation, data, callback);
                            }

                            // Contacts: obtain all without blocked
                            else if (function.getFunction().equals(ApiFunction.OBTAIN_CONTACTS_WITHOUT_BLOCKED.getFunction())) {

                                contactsObtainExecutorWithoutBlocked.execute(operation, data, callback);
                            }

                            else {

                                // Reached only when no constant's string matched; by default this
                                // throws before the callback is touched.
                                handleUnknown(operation, data, callback);
                            }
                        }
                    });

    /**
     * Public entry point; all dispatching, and any exception it raises, comes through the wrapped
     * strategy, including the IllegalArgumentException from handleUnknown unless the wrapper
     * intercepts it.
     */
    public <D> void execute(

            ApiOperation operation, D data, ApiCallback callback)

            throws IllegalArgumentException, IllegalStateException {

        executionStrategy.execute(operation, data, callback);
    }

    /**
     * Returns the retry wrapper, not the inner dispatcher, so calls made through it behave like
     * execute.
     */
    public RestApiExecutionStrategy getExecutionStrategy() {

        return executionStrategy;
    }

    /**
     * Exposes the live shared map; changes made through it are seen by every executor and by the
     * notification cleanup.
     */
    public ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> getSubscribers() {

        return subscribers;
    }

    /**
     * Hook for the LOGIN branch; the default forwards to loginApiExecutor, and an override
     * replaces that path only.
     */
    protected <D> void handleLogin(

            ApiOperation operation, D data, ApiCallback callback) {

        loginApiExecutor.execute(operation, data, callback);
    }

    /**
     * Fallback for unmatched functions; overriding it lets a subclass handle extra functions
     * instead of failing.
     */
    protected <D> void handleUnknown(

            ApiOperation operation, D data, ApiCallback callback)

            throws IllegalArgumentException {

        // The message carries the unmatched function string: "Unsupported function: " followed by
        // whatever getFunction() returned.
        throw new IllegalArgumentException("Unsupported function: " +
                operation.getFunction().getFunction());
    }
}
