package io.talbelia.functions;

/**
 * Single-argument predicate that returns true when the value passes.
 */
public interface p {

    boolean test(Object o);
}
