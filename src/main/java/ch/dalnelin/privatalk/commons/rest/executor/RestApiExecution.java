/*
 * Base for API executors: exposes the RestApi and UserCache singletons and a registry of callbacks
 * per operation UUID that subclasses fill through subscribe. A subclass must assign subscribers
 * before subscribe is first called.
 */
package ch.dalnelin.privatalk.commons.rest.executor;

import ch.dalnelin.privatalk.commons.feature.login.UserCache;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl;
import ch.dalnelin.privatalk.commons.rest.RestApi;
import ch.dalnelin.privatalk.commons.rest.RestApiImpl;

import com.dalrovia.commons.logging.Console;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class RestApiExecution implements RestApiExecute {

    /**
     * Keyed by identifier only, so operations sharing a UUID with different functions share one
     * callback queue.
     */
    protected ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> subscribers;

    protected RestApi getApi() {

        return RestApiImpl.INSTANCE;
    }

    protected UserCache getCache() {

        return UserCacheSingletonImpl.INSTANCE;
    }

    public ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> getSubscribers() {

        return subscribers;
    }

    protected boolean subscribe(ApiOperation operation, ApiCallback callback) throws IllegalStateException {

        UUID identifier = operation.getIdentifier();
        LinkedBlockingQueue<ApiCallback> callbacks = subscribers.get(identifier);

        if (callbacks == null) {

            callbacks = new LinkedBlockingQueue<>();
            // putIfAbsent makes threads racing on a new identifier share whichever queue was
            // stored first.
            LinkedBlockingQueue<ApiCallback> existing = subscribers.putIfAbsent(identifier, callbacks);

            if (existing != null) {

                callbacks = existing;
            }
        }

        // Returns false and leaves the queue unchanged when an equal callback is already
        // registered for this identifier.
        if (callbacks.contains(callback)) {

            Console.debug("API :: Subscribing (2): %s -> '%s' -> %s", operation.getFunction(), identifier, callback);

            return false;
        }

        Console.log("API :: Subscribing (1): %s -> '%s' -> %s", operation.getFunction(), identifier, callback);

        callbacks.add(callback);

        return true;
    }
}
