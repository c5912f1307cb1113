/*
 * Initialization that takes an Android Context and returns a boolean.
 */
package com.dalrovia.commons.lifecycle.initialization;

import android.content.Context;

public interface InitializationWithContext {

    boolean initialize(Context context);
}
