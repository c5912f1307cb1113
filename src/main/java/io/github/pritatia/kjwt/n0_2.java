/*
 * Narrows m0_2 to RSAPublicKey by re-declaring a, so its Continuation receives an Option of an RSA
 * public key.
 */
package io.github.pritatia.kjwt;

import annotations.FieldKeep;
import annotations.NullableValue;

import arrow.core.Option;

import java.security.interfaces.RSAPublicKey;

import kotlin.coroutines.Continuation;

public interface n0_2 extends m0_2<RSAPublicKey> {

    @Override
    @NullableValue
    Object a(@FieldKeep String keyId, @FieldKeep Continuation<? super Option<? extends RSAPublicKey>> continuation);
}
