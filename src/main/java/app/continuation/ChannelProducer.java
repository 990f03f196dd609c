package app.continuation;

import E.M_2;

import Y0.T_2;
import Y0.Z_2;
import Y0.w_2;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Links a job to its b_2 state; completion, failure and cancellation are all passed on to that
 * state.
 */
public final class ChannelProducer extends Y0.a_2 implements Resumable, f_2 {
    public final b_2 state;

    public ChannelProducer(G0.i_2 parentContext, b_2 state) {
        super(parentContext, true);
        this.state = state;
    }

    @Override
    public final void T(Throwable cause, boolean cancelled) {
        // The failure goes to w_2.g only when state.f does not take it and the job was not
        // cancelled.
        if (state.f(cause, false) || cancelled) return;
        w_2.g(f, cause);
    }

    @Override
    public final void U(Object value) {
        state.f(null, false);
    }

    /**
     * Allows only one handler. If the slot holds d_2.q, the handler runs at once and is marked
     * d_2.r. Any other occupant throws.
     */
    public final void registerHandler(M_2 handler) {
        b_2 cancelState = state;
        AtomicReferenceFieldUpdater updater = b_2.m;

        // Install the handler while no handler is registered yet
        do {
            if (updater.compareAndSet(cancelState, null, handler)) {
                return;
            }
        } while (updater.get(cancelState) == null);

        Object current;
        while (true) {
            current = updater.get(cancelState);
            B.i_2 triggerMarker = d_2.q;
            if (current != triggerMarker) {
                break;
            }
            B.i_2 invokedMarker = d_2.r;
            // Mark the handler as invoked, then run it right away
            do {
                // Only the thread that wins this exchange runs the handler, so it never runs
                // twice.
                if (updater.compareAndSet(cancelState, triggerMarker, invokedMarker)) {
                    handler.i(cancelState.m());
                    return;
                }
            } while (updater.get(cancelState) == triggerMarker);
        }

        if (current == d_2.r) {
            throw new IllegalStateException("Another handler was already registered and successfully invoked");
        } else {
            throw new IllegalStateException(("Another handler is already registered: " + current).toString());
        }
    }

    @Override
    public final void cancel(CancellationException cause) {
        Object state = D();
        // Returns without cancelling when D() is an o_2, or a Z_2 whose d() is true.
        if ((state instanceof Y0.o_2) || ((state instanceof Z_2) && ((Z_2) state).d())) {
            return;
        }

        // A null cause is replaced with a T_2 built from u() and this producer.
        if (cause == null) {
            cause = new T_2(u(), null, this);
        }
        s(cause);
    }

    @Override
    public final Object tryResume(G0.d_2 continuation, Object value) {
        return state.i(continuation, value);
    }

    @Override
    public final Object completeResume(Object token) {
        return state.k(token);
    }

    @Override
    public final void s(CancellationException t) {
        b_2 cancelState = state;
        // The state gets the cause before r(t) runs.
        cancelState.f(t, true);
        r(t);
    }
}
