/*
 * Declares two String accessors and a third returning a Kotlin Function2 from f0_2 and a Unit
 * callback to d0_2<?>.
 */
package io.github.pritatia.kjwt;

import annotations.FieldKeep;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.Unit;

public interface x_2 {

    @FieldKeep
    String c();

    @FieldKeep
    String e();

    @FieldKeep
    Function2<f0_2, Function1<? super d0_2.a_2.a_3, Unit>, d0_2<?>> g();
}
