package io.talbelia.functions;

/**
 * Two-argument callback that consumes both values and returns nothing.
 */
public interface b {

    void accept(Object o1, Object o2);

}
