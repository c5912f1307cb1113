/*
 * Callback pair for an asynchronous result: the value, or an error.
 */
package com.dalrovia.commons.obtain;

public interface OnObtain<T> {

    void onCompleted(T data);

    void onFailure(Throwable error);
}
