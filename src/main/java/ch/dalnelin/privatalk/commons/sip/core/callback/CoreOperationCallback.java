/*
 * Callback that reports only a success flag when a core operation finishes.
 */
package ch.dalnelin.privatalk.commons.sip.core.callback;

public interface CoreOperationCallback {

    void onOperationCompleted(boolean success);
}
