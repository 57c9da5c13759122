/*
 * Coroutine behind produce: normal completion closes its channel without a cause, failure closes
 * it with the cause.
 */
package channels;

import fa.j0_2;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;

final class ProducerCoroutine extends AbstractChannel implements ProducerScope {
    public ProducerCoroutine(CoroutineContext parentContext, Channel channel) {
        super(parentContext, channel, true, true);
    }

    @Override
    public void L0(Object value) {
        closeChannel((Unit) value);
    }

    @Override
    protected void K0(Throwable cause, boolean handled) {
        // When close returns false and the failure was not handled elsewhere, the cause goes to
        // j0_2.a with this coroutine's context.
        if (!getDelegate().close(cause) && !handled) {
            j0_2.a(getContext(), cause);
        }
    }

    protected void closeChannel(Unit value) {
        SendChannel.DefaultImpls.close$default(getDelegate(), null, 1, null);
    }

    @Override
    public boolean a() {
        return super.a();
    }
}
