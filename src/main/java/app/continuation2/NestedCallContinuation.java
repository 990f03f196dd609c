package app.continuation2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Keeps the state of SuspendDelegate.invoke between suspensions.
 */
public final class NestedCallContinuation extends ContinuationImpl {

    public Object result;
    public int label;
    // the value invoke was called with, kept for the retry
    public Object value;
    public final SuspendDelegate owner;

    public NestedCallContinuation(SuspendDelegate owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sign bit tells the state machine it is being resumed through this continuation
        this.label |= Integer.MIN_VALUE;
        // Passes itself back so invoke carries on from label, using result.
        return this.owner.invoke(null, this);
    }
}
