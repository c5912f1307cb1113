/*
 * Marks the java.util.concurrent Executor that use cases subscribe their work on.
 */
package ch.dalnelin.privatalk.commons.interaction;

import java.util.concurrent.Executor;

public interface ThreadExecutor extends Executor {
}
