/*
 * Single-instance PostExecutionThread that delivers results on the Android main thread through
 * AndroidSchedulers.
 */
package ch.dalnelin.privatalk.commons.interaction;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;

public enum UIThread implements PostExecutionThread{

    INSTANCE;

    @Override
    public Scheduler getScheduler() {

        return AndroidSchedulers.mainThread();
    }

}
