/*
 * Supplies the RxJava scheduler on which use case results are observed.
 */
package ch.dalnelin.privatalk.commons.interaction;

import io.reactivex.rxjava3.core.Scheduler;

public interface PostExecutionThread {

    Scheduler getScheduler();

}
