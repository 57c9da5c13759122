/*
 * Captures one element and its channel so that a three-argument z9.n_2 callback can later hand
 * them, together with the failure cause, value and coroutine context, to
 * ServiceState.deliverUndeliveredElement.
 */
package channels;

import kotlin.coroutines.CoroutineContext;

public final class ChannelFailureHandler implements z9.n_2 {
    public final ServiceState channel;
    public final Object element;

    public ChannelFailureHandler(Object element, ServiceState serviceState, na.a_2 select) {
        this.channel = serviceState;
        this.element = element;
    }

    @Override
    public final Object c(Object cause, Object value, Object context) {
        return ServiceState.deliverUndeliveredElement(this.element, this.channel, null, (Throwable) cause, value, (CoroutineContext) context);
    }
}
