/*
 * Cancels a receive channel once its consumer is done, turning the consumer's error into a
 * CancellationException.
 */
package channels;

import fa.j1_2;

import java.util.concurrent.CancellationException;

abstract class ChannelCloseHelper {
    public static final void cancelConsumed(ReceiveChannel receiveChannel, Throwable error) {
        CancellationException cancellationException;
        if (error == null) {
            cancellationException = null;
        } else if (error instanceof CancellationException) {
            cancellationException = (CancellationException) error;
        } else {
            // Any other throwable is wrapped with a fixed message via j1_2.a, which also receives
            // the original error.
            cancellationException = j1_2.a("Channel was consumed, consumer had failed", error);
        }
        receiveChannel.cancel(cancellationException);
    }
}
