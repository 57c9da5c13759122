/*
 * Starts a producer coroutine that owns a fresh channel and returns that coroutine as the caller's
 * ReceiveChannel; the block sends into the channel while the caller receives from it.
 */
package channels;

import fa.f0_2;
import fa.k0_2;
import fa.m0_2;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class ChannelProducer {
    /**
     * Mask bits 1, 2, 4, 8 and 16 reset the context, capacity, overflow policy, start mode and
     * completion handler to their defaults, in that order.
     */
    public static ReceiveChannel produce$default(k0_2 coroutineScope, CoroutineContext coroutineContext, int capacity, BufferOverflow bufferOverflow, m0_2 coroutineStart, Function1 onCompletion, Function2 block, int mask, Object marker) {
        if ((mask & 1) != 0) {
            coroutineContext = EmptyCoroutineContext.INSTANCE;
        }
        if ((mask & 2) != 0) {
            capacity = 0;
        }
        if ((mask & 4) != 0) {
            bufferOverflow = BufferOverflow.SUSPEND;
        }
        if ((mask & 8) != 0) {
            coroutineStart = m0_2.DEFAULT;
        }
        if ((mask & 16) != 0) {
            onCompletion = null;
        }
        return produce(coroutineScope, coroutineContext, capacity, bufferOverflow, coroutineStart, onCompletion, block);
    }

    public static final ReceiveChannel produce(k0_2 coroutineScope, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow, m0_2 start, Function1 onCompletion, Function2 block) {
        Channel channel = ChannelFactory.createChannel(capacity, onBufferOverflow, null);
        // The scope's context is combined with the given one by f0_2.j before the coroutine is
        // built.
        CoroutineContext newCoroutineContext = f0_2.j(coroutineScope, context);
        ProducerCoroutine coroutine = new ProducerCoroutine(newCoroutineContext, channel);
        if (onCompletion != null) {
            // The completion handler is registered before M0 starts the coroutine, so it is in
            // place even if the block finishes at once.
            coroutine.R(onCompletion);
        }
        coroutine.M0(start, coroutine, block);
        // The coroutine itself is returned; its channel methods forward to the newly created
        // channel.
        return coroutine;
    }
}
