/*
 * Producer side of a channel: suspending send, non-suspending trySend, and close with an optional
 * cause.
 */
package channels;

import kotlin.coroutines.Continuation;

public interface SendChannel {
    boolean close(Throwable cause);

    Object trySend(Object element);

    Object send(Object element, Continuation continuation);

    abstract class DefaultImpls {
        public static boolean close$default(SendChannel sendChannel, Throwable cause, int mask, Object marker) {
            // A non-null marker means a super call with default arguments, which this target
            // rejects.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: close");
            }
            // Bit 1 of mask marks the cause as omitted, so the channel is closed without one.
            if ((mask & 1) != 0) {
                cause = null;
            }
            return sendChannel.close(cause);
        }
    }
}
