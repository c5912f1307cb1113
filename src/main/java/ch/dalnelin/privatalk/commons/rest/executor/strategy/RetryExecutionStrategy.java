/*
 * Decorates another execution strategy by re-running it after each failure until a retry limit is
 * reached. execute resets the counter and delegates with an InnerCallback. That callback either
 * forwards a success, turns a null success into a failure, or increments the shared counter and
 * calls doExecute again. The counter is one field of the instance, so every execution on the same
 * instance reads and resets the same count.
 */
package ch.dalnelin.privatalk.commons.rest.executor.strategy;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;

import com.dalrovia.commons.logging.Console;

public final class RetryExecutionStrategy implements RestApiExecutionStrategy {

    public static int NO_RETRIES_COUNT = 0;

    public static int DEFAULT_MAX_RETRIES_COUNT = 5;

    /**
     * Each attempt gets a fresh instance that carries the operation, data and caller's callback,
     * so a retry can repeat the exact same call.
     */
    private class InnerCallback<D> implements ApiCallback {

        final D data;

        final ApiOperation operation;

        private final ApiCallback callback;

        public InnerCallback(D data, ApiOperation operation, ApiCallback callback) {

            this.data = data;
            this.operation = operation;
            this.callback = callback;
        }

        @Override
        public void onFailure(@NonNull Throwable exception) {

            // The check runs before incrementing, so with maxRetries 5 the sequence is one initial
            // attempt plus retries at counts 1 to 5, six calls in all. With NO_RETRIES_COUNT the
            // first failure is forwarded at once. Only the last exception reaches the caller.
            if (currentRetriesCount == maxRetries) {

                Console.error(new Exception(

                        "API :: Maximal execution count reached: " + currentRetriesCount));

                callback.onFailure(exception);

                return;
            }

            currentRetriesCount = currentRetriesCount + 1;

            Console.log("API :: execution retrying, count: " + currentRetriesCount);

            // The original callback is passed on, not this wrapper, so doExecute wraps it again
            // and the chain of callbacks never grows deeper.
            doExecute(operation, data, callback);
        }

        @Override
        public <R> void onSuccess(R data) {

            // A null result is not retried; it goes straight to the caller as a failure.
            if (data == null) {

                IllegalStateException exception =

                        new IllegalStateException("Null result data");

                callback.onFailure(exception);

                return;
            }

            callback.onSuccess(data);
        }
    }

    private int maxRetries = DEFAULT_MAX_RETRIES_COUNT;

    private final RestApiExecutionStrategy executionStrategy;

    private int currentRetriesCount;

    public RetryExecutionStrategy(RestApiExecutionStrategy executionStrategy) {

        this.executionStrategy = executionStrategy;
    }

    private <D> void doExecute(ApiOperation operation, D data, ApiCallback callback) {

        Console.log("Execution count: " + currentRetriesCount);

        InnerCallback<D> internalCallback = new InnerCallback<D>(data, operation, callback);

        executionStrategy.execute(operation, data, internalCallback);
    }

    @Override
    public <D> void execute(

            ApiOperation operation, D data, ApiCallback callback)

            throws IllegalArgumentException, IllegalStateException {

        // Starting each execution at zero gives every call the full retry budget.
        currentRetriesCount = 0;

        doExecute(operation, data, callback);
    }

    public int getMaxRetries() {

        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {

        this.maxRetries = maxRetries;
    }
}
