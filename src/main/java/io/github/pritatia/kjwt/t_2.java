/*
 * Single-method interface taking a string key and returning an Option of String.
 */
package io.github.pritatia.kjwt;

import annotations.FieldKeep;

import arrow.core.Option;

public interface t_2 {

    @FieldKeep
    Option<String> a(@FieldKeep String key);

}
