/*
 * Base for per-function REST executors that share the caller's subscriber map and report results
 * through one fixed notification path. notifySubscribers is final: it hands a task to
 * Executor.MAIN that logs, runs the subclass hook doNotifySubscribers, then drops the delivered
 * callback from its operation's queue, and the queue itself once empty.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions;

import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.RestApiExecution;
import ch.dalnelin.privatalk.commons.rest.executor.RestApiNotifying;
import ch.dalnelin.privatalk.commons.rest.executor.response.ResponseHandler;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class RestApiFunctionExecution extends RestApiExecution implements RestApiNotifying {

    protected ResponseHandler responseHandler = new ResponseHandler();

    public RestApiFunctionExecution(ConcurrentHashMap<UUID,
            LinkedBlockingQueue<ApiCallback>> subscribers) {

        // Stores the map passed in, so removals here act on the same map RestApiExecutor and every
        // sibling executor hold.
        this.subscribers = subscribers;
    }

    /**
     * Subclass hook for the actual delivery; it runs inside the task before any unsubscribing, so
     * the callback is still queued while it executes.
     */
    protected abstract void doNotifySubscribers(

            ApiOperation operation, Object data, Exception error, ApiCallback callback);

    @Override
    public final void notifySubscribers(

            ApiOperation operation, Object data, Exception error, ApiCallback callback) {

        RestApiFunctionExecution instance = this;

        Executor.MAIN.execute(() -> {

            Console.log("API :: Notifying: %s -> '%s' -> %s",

                    operation.getFunction().getFunction(), operation.getIdentifier(),
                    String.format("[callback=%s, error='%s', data='%s']", callback, error, data));

            doNotifySubscribers(operation, data, error, callback);

            var callbacks = instance.subscribers.get(operation.getIdentifier());

            if (callbacks != null) {

                // Removes one matching occurrence; when the callback was not queued, an error is
                // logged, but the empty-queue check below still runs.
                boolean removedCallback = callbacks.remove(callback);

                if (removedCallback) {

                    Console.log("API :: Unsubscribing: %s -> '%s' -> %s",

                            operation.getFunction().getFunction(), operation.getIdentifier(),
                            String.format("[callback=%s, error='%s', data='%s']", callback, error, data));
                } else {

                    Console.error("API :: Unsubscribing failed: %s -> '%s' -> %s",

                            operation.getFunction(), operation.getIdentifier(),
                            String.format("[callback=%s, error='%s', data='%s']", callback, error, data));
                }

                if (callbacks.isEmpty()) {

                    // Removal is by key alone; a null result means the entry was already gone,
                    // which is logged as a warning.
                    var callbacksRemoved = instance.subscribers.remove(operation.getIdentifier()) != null;

                    if (callbacksRemoved) {

                        Console.log("API :: Unsubscribing: %s -> %s -> EMPTY",

                                operation.getFunction().getFunction(), operation.getIdentifier());
                    } else {

                        Console.warning("API :: Unsubscribing: %s -> %s -> NOT EMPTY",

                                operation.getFunction().getFunction(), operation.getIdentifier());
                    }
                }
            } else {

                // No queue exists for this identifier, yet doNotifySubscribers has already run
                // above, so delivery happens regardless of subscription.
                Console.warning("API :: Unsubscribing: callbacks is null");
            }
        });
    }
}
