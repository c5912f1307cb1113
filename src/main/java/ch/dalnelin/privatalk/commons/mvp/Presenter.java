/*
 * Contract for attaching and detaching a view and getting or setting the model a presenter
 * renders.
 */
package ch.dalnelin.privatalk.commons.mvp;

import androidx.annotation.NonNull;

public interface Presenter<MODEL, VIEW extends BaseView> {

    void bindView(@NonNull VIEW view);

    void unbindView();

    MODEL getModel();

    void setModel(MODEL model);
}
