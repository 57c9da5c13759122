package com.valneria.gpm.util;

/** An immutable pair of two values. */
public class Pair2<F, S> {
    private final F first;
    private final S second;

    public Pair2(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
