/*
 * Read-only accessor contract whose results are mostly arrow Option values, so an absent value is
 * None instead of null. Five accessors take a string name and return Option of Boolean, Integer,
 * Long or String, or a list of strings; the rest take no arguments and return an Option of f0_2, a
 * string or an Instant, or a set of strings.
 */
package io.github.pritatia.kjwt;

import annotations.FieldKeep;

import arrow.core.Option;

import java.time.Instant;
import java.util.List;
import java.util.Set;

public interface e0_2 {

    @FieldKeep
    Option<f0_2> a();

    @FieldKeep
    Set<String> k();

    @FieldKeep
    Option<Boolean> l(@FieldKeep String name);

    @FieldKeep
    Option<Integer> f(@FieldKeep String name);

    @FieldKeep
    Option<Long> n(@FieldKeep String name);

    @FieldKeep
    Option<String> h(@FieldKeep String name);

    /**
     * Unlike the other name-taking accessors this returns a plain List, not an Option.
     */
    @FieldKeep
    List<String> c(@FieldKeep String name);

    @FieldKeep
    Option<String> b();

    @FieldKeep
    Option<Instant> d();

    @FieldKeep
    Option<Instant> i();

    @FieldKeep
    Option<String> e();

    @FieldKeep
    Option<String> g();

    @FieldKeep
    Option<String> j();

    @FieldKeep
    Option<Instant> m();
}
