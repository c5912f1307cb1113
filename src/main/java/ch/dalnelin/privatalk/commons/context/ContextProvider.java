/*
 * Declares how code sets and gets the Android Context, with exceptions for a rejected or missing
 * context.
 */
package ch.dalnelin.privatalk.commons.context;

import android.content.Context;

public interface ContextProvider {

    void setContext(Context context) throws IllegalArgumentException;
    Context getContext() throws IllegalStateException;
}
