package app.continuation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.JobCancellationException;
import kotlinx.coroutines.internal.Symbol;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Links a job to its b_2 state; completion, failure and cancellation are all passed on to that
 * state.
 */
public final class ChannelProducer extends AbstractCoroutine<Object> implements Resumable, Cancellable {
    public final b_2 state;

    public ChannelProducer(CoroutineContext parentContext, b_2 state) {
        super(parentContext, true, true);
        this.state = state;
    }

    @Override
    public final void onCancelled(Throwable cause, boolean cancelled) {
        // The failure goes to handleCoroutineException only when state.f does not take it and the
        // job was not cancelled.
        if (state.f(cause, false) || cancelled) return;
        CoroutineExceptionHandlerKt.handleCoroutineException(getContext(), cause);
    }

    @Override
    public final void onCompleted(Object value) {
        state.f(null, false);
    }

    /**
     * Allows only one handler. If the slot holds d_2.q, the handler runs at once and is marked
     * d_2.r. Any other occupant throws.
     */
    public final void registerHandler(Function1 handler) {
        b_2 cancelState = state;
        AtomicReferenceFieldUpdater<b_2, Object> updater = b_2.m;

        // Install the handler while no handler is registered yet
        do {
            if (updater.compareAndSet(cancelState, null, handler)) {
                return;
            }
        } while (updater.get(cancelState) == null);

        Object current;
        while (true) {
            current = updater.get(cancelState);
            Symbol triggerMarker = d_2.q;
            if (current != triggerMarker) {
                break;
            }
            Symbol invokedMarker = d_2.r;
            // Mark the handler as invoked, then run it right away
            do {
                // Only the thread that wins this exchange runs the handler, so it never runs
                // twice.
                if (updater.compareAndSet(cancelState, triggerMarker, invokedMarker)) {
                    handler.invoke(cancelState.m());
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
        // Returns without cancelling when the job is already cancelled.
        if (isCancelled()) {
            return;
        }

        // A null cause is replaced with a JobCancellationException built from
        // cancellationExceptionMessage() and this producer.
        if (cause == null) {
            cause = new JobCancellationException(cancellationExceptionMessage(), null, this);
        }
        cancelInternal(cause);
    }

    @Override
    public final Object tryResume(Continuation continuation, Object value) {
        return state.i(continuation, value);
    }

    @Override
    public final Object completeResume(Object token) {
        return state.k(token);
    }

    @Override
    public final void cancelInternal(Throwable t) {
        b_2 cancelState = state;
        // The state gets the cause before cancelCoroutine(t) runs.
        cancelState.f(t, true);
        cancelCoroutine(t);
    }
}
