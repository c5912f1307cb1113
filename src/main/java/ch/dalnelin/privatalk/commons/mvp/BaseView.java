/*
 * Screen operations a presenter drives: progress, messages given as a string resource id plus
 * format arguments, closing, and the screen's Context.
 */
package ch.dalnelin.privatalk.commons.mvp;

import android.content.Context;

public interface BaseView {

    void showProgress();

    void hideProgress();

    void showProgress(int resMessageId, Object... info);

    void showInformation(int resMessageId, Object... info);

    void showError(int resMessageId, Object... info);

    void closeView();

    void showErrorAndClose(int resMessageId, Object... info);

    void showInformationAndClose(int resMessageId, Object... info);

    Context getContext();
}
