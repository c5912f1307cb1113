/*
 * Generic contract over a PublicKey subtype R, with one method taking a key id and a Kotlin
 * Continuation whose value is an Option of R.
 */
package io.github.pritatia.kjwt;

import annotations.FieldKeep;
import annotations.NullableValue;

import arrow.core.Option;

import java.security.PublicKey;

import kotlin.coroutines.Continuation;

public interface m0_2<R extends PublicKey> {

    @NullableValue
    Object a(@FieldKeep String keyId, @FieldKeep Continuation<? super Option<? extends R>> continuation);

}
