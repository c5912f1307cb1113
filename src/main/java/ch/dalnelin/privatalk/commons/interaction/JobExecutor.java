/*
 * Runs each submitted task by passing it straight to a shared executor from a common library.
 * UseCase wraps this executor in an RxJava scheduler to subscribe its work.
 */
package ch.dalnelin.privatalk.commons.interaction;

import androidx.annotation.NonNull;

import com.dalrovia.commons.execution.Executor;

import java.util.concurrent.ThreadFactory;

public class JobExecutor implements ThreadExecutor {

    public JobExecutor() {

    }

    @Override
    public void execute(final @NonNull Runnable command) {

        Executor.MAIN.execute(command);
    }

    private static class JobThreadFactory implements ThreadFactory {

        private int counter = 0;

        @Override
        public Thread newThread(final @NonNull Runnable runnable) {

            return new Thread(runnable, "priva_talk_" + counter++);
        }

    }
}
