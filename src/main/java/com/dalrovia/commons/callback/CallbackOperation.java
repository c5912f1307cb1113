/*
 * One action applied to a callback, as doOnAll applies it.
 */
package com.dalrovia.commons.callback;

public interface CallbackOperation<T> {

    void perform(T callback);
}
