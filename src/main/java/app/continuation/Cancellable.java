/*
 * Declares cancelling with a cause; ChannelProducer replaces a null cause with a
 * JobCancellationException.
 */
package app.continuation;

import java.util.concurrent.CancellationException;

public interface Cancellable {
    void cancel(CancellationException cause);
}
