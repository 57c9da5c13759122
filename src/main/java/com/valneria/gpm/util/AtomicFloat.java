/*
 * Keeps a float as its int bit pattern in an AtomicInteger, so reads and compare-and-set are
 * atomic.
 */
package com.valneria.gpm.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class AtomicFloat extends Number
{
    private AtomicInteger bits;

    public AtomicFloat(float value)
    {
        this.bits = new AtomicInteger(Float.floatToIntBits(value));
    }

    public int intValue()
    {
        return (int)get();
    }

    public long longValue()
    {
        return (long)get();
    }

    public float floatValue()
    {
        return get();
    }

    public double doubleValue()
    {
        return get();
    }

    /**
     * Compares bit patterns rather than numbers, so 0.0f and -0.0f do not match, while any NaN
     * matches a stored NaN.
     */
    public final boolean compareAndSet(float expect, float update)
    {
        return this.bits.compareAndSet(Float.floatToIntBits(expect),
                Float.floatToIntBits(update));
    }

    public final float get()
    {
        return Float.intBitsToFloat(this.bits.get());
    }
}
