/*
 * Common contract for running an API operation with input data and reporting its outcome to a
 * callback.
 */
package ch.dalnelin.privatalk.commons.rest.executor.strategy;

import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;

public interface RestApiExecutionStrategy {

    public <D> void execute(ApiOperation operation, D data, ApiCallback callback)

            throws IllegalArgumentException, IllegalStateException;
}
