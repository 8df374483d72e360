package io.talbelia.functions;

/**
 * Two-argument function that combines both values into a single result.
 */
public interface c {

    Object apply(Object o1, Object o2);

}
