/*
 * Declares a suspending-style obtain that takes a Kotlin Continuation for a T and returns a
 * nullable Object.
 */
package com.dalrovia.commons.obtain.suspendable;

import annotations.NotNull;
import annotations.Nullable;

import kotlin.coroutines.Continuation;

public interface ObtainSuspendable<T> {

    @Nullable
    Object obtain(@NotNull Continuation<? super T> continuation);
}
