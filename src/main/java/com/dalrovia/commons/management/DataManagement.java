package com.dalrovia.commons.management;

import androidx.annotation.Nullable;

import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.obtain.OnObtain;
import com.dalrovia.commons.transaction.Transaction;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A manager of one persisted data object. Java, so that Kotlin callers may read its getters as
 * properties (environment, data, who, logTag) in every subclass.
 */
public interface DataManagement<T> {

    AtomicBoolean DEBUG = new AtomicBoolean();

    String getEnvironment();

    @Nullable
    T getData();

    String getWho();

    String getLogTag();

    @Nullable
    Transaction transaction(String action);

    /**
     * Stores the current data (later, when saving lazily) and, with notify, tells the push
     * listeners. Returns whether the data was stored or queued for storing.
     */
    boolean apply(String who, boolean notify);

    void registerDataPushListener(OnObtain<DataPushResult> listener);

    void unregisterDataPushListener(OnObtain<DataPushResult> listener);

    void injectContext(BaseApplication context);

    void register(BaseApplication context);

    boolean isRegistered(BaseApplication context);
}
