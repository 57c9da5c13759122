/*
 * Builds a LogWriter on demand from three providers: a Context and two TaskRunners. The
 * constructor's argument order matters: the first provider supplies the context, the second and
 * third the runners, passed to LogWriter in that order. Each get call asks every provider again
 * and returns a new writer.
 */
package app.log.factory;

import android.content.Context;

import app.util.TaskRunner;
import n9.a_2;
import s4.b_2;

public final class LogWriterFactory implements b_2 {
    private final a_2 configProvider;
    private final a_2 contextProvider;
    private final a_2 executorProvider;

    public LogWriterFactory(a_2 provider, a_2 provider2, a_2 provider3) {
        this.contextProvider = provider;
        this.configProvider = provider2;
        this.executorProvider = provider3;
    }

    public static LogWriterFactory of(a_2 provider, a_2 provider2, a_2 provider3) {
        return new LogWriterFactory(provider, provider2, provider3);
    }

    public static LogWriter createWriter(Context context, TaskRunner taskRunner, TaskRunner taskRunner2) {
        return new LogWriter(context, taskRunner, taskRunner2);
    }

    @Override
    public LogWriter get() {
        // The casts throw ClassCastException if a provider supplies an object of another type.
        return createWriter((Context) this.contextProvider.get(), (TaskRunner) this.configProvider.get(), (TaskRunner) this.executorProvider.get());
    }
}
