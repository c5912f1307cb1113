/*
 * Reports a chat alias change: the saved alias, or failure.
 */
package ch.dalnelin.privatalk.activity.dialog;

public interface ChatAliasDialogCallback {

    void onSuccess(String alias);

    void onFailure();
}
