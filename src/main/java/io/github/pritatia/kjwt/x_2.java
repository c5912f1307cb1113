package io.github.pritatia.kjwt;

import annotations.FieldKeep;

import functions.OneArgFunction;
import functions.TwoArgFunction;

import kotlin.Unit;

/**
 * g yields a function of an f0_2 and a Unit-returning callback.
 */
public interface x_2 {

    @FieldKeep
    String c();

    @FieldKeep
    String e();

    @FieldKeep
    TwoArgFunction<f0_2, OneArgFunction<? super d0_2.a_2.a_3, Unit>, d0_2<?>> g();
}
