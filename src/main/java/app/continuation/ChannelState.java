/*
 * Holds a one-way open-to-closed flag, its cause and a single close-handler slot. close flips the
 * flag under this object's monitor, so exactly one caller wins. The winner then swaps the slot for
 * a marker with compareAndSet and calls any handler it took out, after the lock is released.
 * tryResume and completeResume split a resume in two: the open check happens under the monitor
 * when the token is made, and completeResume takes no lock and only unpacks the token.
 */
package app.continuation;

import static app.continuation.CloseHandlerMarkers.CLOSE_HANDLER_CLOSED;
import static app.continuation.CloseHandlerMarkers.CLOSE_HANDLER_INVOKED;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The channel state that ChannelProducer drives: closed once with a cause, it runs its one close
 * handler with that cause, and it resumes waiters only while open.
 */
public final class ChannelState {
    /** The handler slot: null, the close handler, or a CloseHandlerMarkers marker. */
    public static final AtomicReferenceFieldUpdater<ChannelState, Object> CLOSE_HANDLER =
            AtomicReferenceFieldUpdater.newUpdater(ChannelState.class, Object.class, "handler");

    /**
     * Written only through CLOSE_HANDLER, which requires the field to be volatile; closed and
     * closeCause are guarded by this object's monitor instead.
     */
    private volatile Object handler;
    private boolean closed;
    private Throwable closeCause;

    /**
     * Closes the state with the cause unless it is already closed, then runs the close handler,
     * leaving CLOSE_HANDLER_INVOKED in the slot, or CLOSE_HANDLER_CLOSED when no handler is there
     * yet. Returns whether this call closed it.
     */
    public boolean close(Throwable cause, boolean cancel) {
        synchronized (this) {
            if (closed) return false;
            closed = true;
            closeCause = cause;
        }
        Object current;
        // Repeats when another thread changes the slot between the read and the compareAndSet.
        // Whatever handler ends up in current is invoked here at most once, since only the single
        // winning close reaches this loop.
        do {
            current = CLOSE_HANDLER.get(this);
        } while (!CLOSE_HANDLER.compareAndSet(this, current,
                current == null ? CLOSE_HANDLER_CLOSED : CLOSE_HANDLER_INVOKED));
        if (current != null) ((Function1) current).invoke(cause);
        return true;
    }

    /**
     * Synchronized so it sees the cause stored by close. It returns null both before close and
     * after a close with a null cause.
     */
    public synchronized Throwable getCloseCause() {
        return closeCause;
    }

    /** Returns a token for completeResume while the state is open, null once it is closed. */
    public synchronized Object tryResume(Continuation continuation, Object value) {
        return closed ? null : new Object[] {continuation, value};
    }

    /** Resumes the continuation of the token with its value. */
    public Object completeResume(Object token) {
        Object[] pair = (Object[]) token;
        ((Continuation) pair[0]).resumeWith(pair[1]);
        return Unit.INSTANCE;
    }
}
