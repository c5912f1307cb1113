/*
 * Runs an ApiOperation with request data, reporting through an ApiCallback.
 */
package ch.dalnelin.privatalk.commons.rest.executor;

public interface RestApiExecute {

    <D> void execute(ApiOperation operation, D data, ApiCallback callback) throws IllegalArgumentException, IllegalStateException;
}
