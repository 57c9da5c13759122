/*
 * Wraps a ServiceState as a three-argument z9.n_2 callback that builds that channel's
 * receive-cancellation handler, passing the channel with a null second argument.
 */
package channels;

import e.c_2;

public final class ChannelHandlerAdapter implements z9.n_2 {
    public final ServiceState channel;

    public ChannelHandlerAdapter(ServiceState serviceState) {
        this.channel = serviceState;
    }

    @Override
    public final Object c(Object select, Object param, Object result) {
        ServiceState serviceState = this.channel;
        c_2.a(select);
        return ServiceState.createReceiveCancellationHandler(serviceState, null, param, result);
    }
}
