package app.continuation;

import static app.continuation.ChannelState.CLOSE_HANDLER;
import static app.continuation.CloseHandlerMarkers.CLOSE_HANDLER_CLOSED;
import static app.continuation.CloseHandlerMarkers.CLOSE_HANDLER_INVOKED;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.JobCancellationException;

import java.util.concurrent.CancellationException;

/**
 * Links a job to its ChannelState; completion, failure and cancellation are all passed on to that
 * state.
 */
public final class ChannelProducer extends AbstractCoroutine<Object> implements Resumable, Cancellable {
    public final ChannelState state;

    public ChannelProducer(CoroutineContext parentContext, ChannelState state) {
        super(parentContext, true, true);
        this.state = state;
    }

    @Override
    public final void onCancelled(Throwable cause, boolean cancelled) {
        // The failure goes to handleCoroutineException only when state.close does not take it and
        // the job was not cancelled.
        if (state.close(cause, false) || cancelled) return;
        CoroutineExceptionHandlerKt.handleCoroutineException(getContext(), cause);
    }

    @Override
    public final void onCompleted(Object value) {
        state.close(null, false);
    }

    /**
     * Allows only one handler. If the slot holds CLOSE_HANDLER_CLOSED, the handler runs at once
     * and is marked CLOSE_HANDLER_INVOKED. Any other occupant throws.
     */
    public final void registerHandler(Function1 handler) {
        // Install the handler while no handler is registered yet
        do {
            if (CLOSE_HANDLER.compareAndSet(state, null, handler)) {
                return;
            }
        } while (CLOSE_HANDLER.get(state) == null);

        Object current;
        while (true) {
            current = CLOSE_HANDLER.get(state);
            if (current != CLOSE_HANDLER_CLOSED) {
                break;
            }
            // Mark the handler as invoked, then run it right away
            do {
                // Only the thread that wins this exchange runs the handler, so it never runs
                // twice.
                if (CLOSE_HANDLER.compareAndSet(state, CLOSE_HANDLER_CLOSED, CLOSE_HANDLER_INVOKED)) {
                    handler.invoke(state.getCloseCause());
                    return;
                }
            } while (CLOSE_HANDLER.get(state) == CLOSE_HANDLER_CLOSED);
        }

        if (current == CLOSE_HANDLER_INVOKED) {
            throw new IllegalStateException("Another handler was already registered and successfully invoked");
        } else {
            throw new IllegalStateException("Another handler is already registered: " + current);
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
        return state.tryResume(continuation, value);
    }

    @Override
    public final Object completeResume(Object token) {
        return state.completeResume(token);
    }

    @Override
    public final void cancelInternal(Throwable t) {
        // The state gets the cause before cancelCoroutine(t) runs.
        state.close(t, true);
        cancelCoroutine(t);
    }
}
