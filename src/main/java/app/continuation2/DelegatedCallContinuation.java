package app.continuation2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Keeps the state of DelegateHolder.invoke between suspensions.
 */
public final class DelegatedCallContinuation extends ContinuationImpl {

    public Object result;
    public int label;
    public final DelegateHolder owner;

    public DelegatedCallContinuation(DelegateHolder owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sign bit tells the state machine it is being resumed through this continuation
        this.label |= Integer.MIN_VALUE;
        // Re-enters invoke with this object so it carries on from label.
        return this.owner.invoke(null, this);
    }
}
