/*
 * Narrows m0_2 to ECPublicKey by re-declaring a, so its Continuation is typed for an Option of an
 * EC public key.
 */
package io.github.pritatia.kjwt;

import annotations.FieldKeep;
import annotations.NullableValue;

import arrow.core.Option;

import java.security.interfaces.ECPublicKey;

import kotlin.coroutines.Continuation;

public interface s_2 extends m0_2<ECPublicKey> {

    @Override
    @NullableValue
    Object a(@FieldKeep String keyId, @FieldKeep Continuation<? super Option<? extends ECPublicKey>> continuation);
}
