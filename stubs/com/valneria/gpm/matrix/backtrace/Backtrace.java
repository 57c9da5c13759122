// Stand-in for the native thread-backtrace library (libApmBacktrace, not shipped): starting it does nothing.
package com.valneria.gpm.matrix.backtrace;

import android.content.Context;

public class Backtrace {
    private static final Backtrace instance = new Backtrace();

    public static Backtrace c() {
        return instance;
    }

    public Backtrace b(Context context) {
        return this;
    }

    public void a() {
    }
}
