/*
 * Joins the send and receive sides into one channel type and exposes, through a singleton
 * companion, the default capacity used for buffered channels.
 */
package channels;

import ka.d0_2;

public interface Channel extends SendChannel, ReceiveChannel {
    public static final Channel.Companion Companion = Channel.Companion.$$INSTANCE;

    public static final class Companion {
        static final Companion $$INSTANCE = new Companion();
        /**
         * Computed once when the companion loads, by d0_2.b from the named property with the
         * arguments 64, 1 and 2147483646.
         */
        private static final int DEFAULT_BUFFER_CAPACITY = d0_2.b("kotlinx.coroutines.channels.defaultBuffer", 64, 1, 2147483646);

        private Companion() {
        }

        public final int getDEFAULT_BUFFER_CAPACITY() {
            return DEFAULT_BUFFER_CAPACITY;
        }
    }
}
