/*
 * Contract for delivering an operation's result, error or both to a callback.
 */
package ch.dalnelin.privatalk.commons.rest.executor;

public interface RestApiNotifying {

    void notifySubscribers(ApiOperation operation, Object data, Exception error, ApiCallback callback);
}
