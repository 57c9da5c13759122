/*
 * Public entry point that forwards consumer-side cancellation to ChannelCloseHelper.
 */
package channels;

public abstract class ChannelUtils {
    public static final void cancelConsumed(ReceiveChannel receiveChannel, Throwable error) {
        ChannelCloseHelper.cancelConsumed(receiveChannel, error);
    }
}
