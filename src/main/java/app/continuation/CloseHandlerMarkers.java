package app.continuation;

import kotlinx.coroutines.internal.Symbol;

/**
 * The markers left in ChannelState's close-handler slot.
 */
public final class CloseHandlerMarkers {
    /** The state closed before any handler was registered. */
    public static final Symbol CLOSE_HANDLER_CLOSED = new Symbol("CLOSE_HANDLER_CLOSED");
    /** The registered handler was invoked. */
    public static final Symbol CLOSE_HANDLER_INVOKED = new Symbol("CLOSE_HANDLER_INVOKED");
}
