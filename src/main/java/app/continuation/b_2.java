package app.continuation;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The channel state that ChannelProducer drives: closed once with a cause, it runs its one close
 * handler with that cause, and it resumes waiters only while open.
 */
public final class b_2 {
    /** The handler slot: null, the close handler, or a d_2 marker. */
    public static final AtomicReferenceFieldUpdater<b_2, Object> m =
            AtomicReferenceFieldUpdater.newUpdater(b_2.class, Object.class, "handler");

    private volatile Object handler;
    private boolean closed;
    private Throwable closeCause;

    /**
     * Closes the state with the cause unless it is already closed, then runs the close handler,
     * leaving d_2.r in the slot, or d_2.q when no handler is there yet. Returns whether this
     * call closed it.
     */
    public boolean f(Throwable cause, boolean cancel) {
        synchronized (this) {
            if (closed) return false;
            closed = true;
            closeCause = cause;
        }
        Object current;
        do {
            current = m.get(this);
        } while (!m.compareAndSet(this, current, current == null ? d_2.q : d_2.r));
        if (current != null) ((Function1) current).invoke(cause);
        return true;
    }

    public synchronized Throwable m() {
        return closeCause;
    }

    /** Returns a token for k while the state is open, null once it is closed. */
    public synchronized Object i(Continuation continuation, Object value) {
        return closed ? null : new Object[] {continuation, value};
    }

    /** Resumes the continuation of the token with its value. */
    public Object k(Object token) {
        Object[] pair = (Object[]) token;
        ((Continuation) pair[0]).resumeWith(pair[1]);
        return Unit.INSTANCE;
    }
}
