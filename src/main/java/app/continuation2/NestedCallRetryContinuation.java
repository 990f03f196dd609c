package app.continuation2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * A second continuation for SuspendDelegate.invoke, with its own label and result.
 */
public final class NestedCallRetryContinuation extends ContinuationImpl {

    public Object result;
    public int label;
    public final SuspendDelegate owner;

    public NestedCallRetryContinuation(SuspendDelegate owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sign bit tells the state machine it is being resumed through this continuation
        this.label |= Integer.MIN_VALUE;
        // Passing itself lets invoke resume from this call's saved label.
        return this.owner.invoke(null, this);
    }
}
