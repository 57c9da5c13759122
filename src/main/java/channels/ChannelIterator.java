/*
 * Iterates a channel: hasNext takes a continuation so it may suspend, then next returns the
 * current element.
 */
package channels;

import kotlin.coroutines.Continuation;

public interface ChannelIterator {
    Object hasNext(Continuation continuation);

    Object next();
}
