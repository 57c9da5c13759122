/*
 * Maps a capacity and an overflow policy to a concrete channel: ServiceState for suspending
 * buffers, ConflatedChannel for dropping ones.
 */
package channels;

import kotlin.jvm.functions.Function1;

public abstract class ChannelFactory {
    /**
     * Bits of mask mark arguments left at their defaults: 1 resets capacity to 0, 2 sets SUSPEND,
     * 4 clears the undelivered-element callback.
     */
    public static Channel createChannel$default(int capacity, BufferOverflow onBufferOverflow, Function1 onUndeliveredElement, int mask, Object marker) {
        if ((mask & 1) != 0) {
            capacity = 0;
        }
        if ((mask & 2) != 0) {
            onBufferOverflow = BufferOverflow.SUSPEND;
        }
        if ((mask & 4) != 0) {
            onUndeliveredElement = null;
        }
        return createChannel(capacity, onBufferOverflow, onUndeliveredElement);
    }

    public static final Channel createChannel(int capacity, BufferOverflow onBufferOverflow, Function1 onUndeliveredElement) {
        // -2 selects a buffer sized by the default capacity, or a one-slot dropping channel for
        // any other policy.
        if (capacity == -2) {
            if (onBufferOverflow == BufferOverflow.SUSPEND) {
                return new ServiceState(Channel.Companion.getDEFAULT_BUFFER_CAPACITY(), onUndeliveredElement);
            }
            return new ConflatedChannel(1, onBufferOverflow, onUndeliveredElement);
        } else if (capacity == -1) {
            if (onBufferOverflow == BufferOverflow.SUSPEND) {
                return new ConflatedChannel(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement);
            }
            throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
        } else if (capacity != 0) {
            // Any other capacity, including negatives besides -1 and -2, reaches the constructors
            // unchanged.
            if (capacity != Integer.MAX_VALUE) {
                if (onBufferOverflow == BufferOverflow.SUSPEND) {
                    return new ServiceState(capacity, onUndeliveredElement);
                }
                return new ConflatedChannel(capacity, onBufferOverflow, onUndeliveredElement);
            }
            // An unbounded capacity ignores the policy and always builds a suspending
            // ServiceState.
            return new ServiceState(Integer.MAX_VALUE, onUndeliveredElement);
        } else if (onBufferOverflow == BufferOverflow.SUSPEND) {
            return new ServiceState(0, onUndeliveredElement);
        } else {
            return new ConflatedChannel(1, onBufferOverflow, onUndeliveredElement);
        }
    }
}
