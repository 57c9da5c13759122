/*
 * Builds a LogRouter from a context provider and a writer provider, asking both again and
 * returning a new router on every get call; the writer value is cast to LogWriter only inside
 * createRouter.
 */
package app.log.factory;

import android.content.Context;

import n9.a_2;
import s4.b_2;

public final class LogRouterFactory implements b_2 {
    private final a_2 contextProvider;
    private final a_2 writerProvider;

    public LogRouterFactory(a_2 provider, a_2 provider2) {
        this.contextProvider = provider;
        this.writerProvider = provider2;
    }

    public static LogRouterFactory of(a_2 provider, a_2 provider2) {
        return new LogRouterFactory(provider, provider2);
    }

    public static LogRouter createRouter(Context context, Object logWriter) {
        // The writer arrives as a plain Object and is cast here, so a provider of the wrong type
        // fails at this point.
        return new LogRouter(context, (LogWriter) logWriter);
    }

    @Override
    public LogRouter get() {
        return createRouter((Context) this.contextProvider.get(), this.writerProvider.get());
    }
}
