/*
 * Scope given to a producer block: a coroutine scope that can also send.
 */
package channels;

import fa.k0_2;

public interface ProducerScope extends k0_2, SendChannel {
}
