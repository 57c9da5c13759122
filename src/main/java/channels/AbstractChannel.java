/*
 * Coroutine base class that is also a channel: every send, trySend, close and iterator call goes
 * to the delegate channel, so the coroutine and its channel share one buffer. Cancellation runs
 * the other way, cancelling the delegate first and then the coroutine itself.
 */
package channels;

import fa.z1_2;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.JobCancellationException;

public abstract class AbstractChannel extends fa.a_2 implements Channel {
    private final Channel delegate;

    public AbstractChannel(CoroutineContext parentContext, Channel delegate, boolean initParentJob, boolean active) {
        super(parentContext, initParentJob, active);
        this.delegate = delegate;
    }

    @Override
    public final void cancel(CancellationException cancellationException) {
        // When h0() is true, cancel returns without touching the delegate.
        if (h0()) {
            return;
        }
        if (cancellationException == null) {
            // A null cause is replaced with a JobCancellationException built from this coroutine,
            // so B always receives a non-null exception.
            cancellationException = new JobCancellationException(z1_2.r(this), null, this);
        }
        B(cancellationException);
    }

    @Override
    public void B(Throwable cause) {
        CancellationException cancellationException = z1_2.C0(this, cause, null, 1, null);
        // The delegate is cancelled first, with the same converted exception that is then passed
        // to y.
        this.delegate.cancel(cancellationException);
        y(cancellationException);
    }

    protected final Channel getDelegate() {
        return this.delegate;
    }

    @Override
    public ChannelIterator iterator() {
        return this.delegate.iterator();
    }

    @Override
    public Object send(Object element, Continuation continuation) {
        return this.delegate.send(element, continuation);
    }

    @Override
    public boolean close(Throwable cause) {
        return this.delegate.close(cause);
    }

    @Override
    public Object trySend(Object element) {
        return this.delegate.trySend(element);
    }
}
