/*
 * Receives log, debug and error messages as nullable strings; errors arrive as text, not as a
 * Throwable.
 */
package com.dalrovia.commons.persistance;

import annotations.Nullable;

public interface LogInterceptor {

    void onLog(@Nullable String log);

    void onDebug(@Nullable String debug);

    void onError(@Nullable String throwable);
}
