/*
 * Supplies the application object as the context through a single shared instance, taking it from
 * BaseApplication on every call.
 */
package ch.dalnelin.privatalk.commons.context;

import annotations.FieldKeep;
import app.nullness.MaybeNull;

import android.content.Context;

import com.dalrovia.commons.application.BaseApplication;

public final class ContextProviderImpl implements ContextProvider {

    @FieldKeep
    public static final ContextProviderImpl INSTANCE = new ContextProviderImpl();

    @Override
    public void setContext(@MaybeNull Context context) {

        // The context is always taken from the application
    }

    /**
     * The BaseApplication return type narrows the interface's Context, so callers need no cast.
     */
    @FieldKeep
    @Override
    public BaseApplication getContext() {

        return BaseApplication.Companion.takeContext();
    }

    /**
     * Private so INSTANCE stays the only instance.
     */
    private ContextProviderImpl() {

    }
}
