/*
 * Consumer side of a channel: iterate its elements or cancel it with an optional cause.
 */
package channels;

import java.util.concurrent.CancellationException;

public interface ReceiveChannel {
    void cancel(CancellationException cancellationException);

    ChannelIterator iterator();
}
