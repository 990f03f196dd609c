package app.continuation;

import kotlinx.coroutines.internal.Symbol;

/**
 * The markers left in b_2's close-handler slot.
 */
public final class d_2 {
    /** The state closed before any handler was registered. */
    public static final Symbol q = new Symbol("CLOSE_HANDLER_CLOSED");
    /** The registered handler was invoked. */
    public static final Symbol r = new Symbol("CLOSE_HANDLER_INVOKED");
}
