/*
 * Keeps the progress of SuspendMapWalker.walk across suspensions: on resume it stores the
 * delivered result, flags the label and calls walk again with itself, so walk can continue from
 * the state saved here.
 */
package app.continuation2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapIterationContinuation extends ContinuationImpl {

    public Object result;
    public int label;
    public final SuspendMapWalker owner;

    public MapIterationContinuation(SuspendMapWalker owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sign bit tells the state machine it is being resumed through this continuation
        this.label |= Integer.MIN_VALUE;
        return SuspendMapWalker.walk(this.owner, null, this);
    }

    /**
     * These fields keep walk's loop state across a suspension.
     */
    public int index;
    public Map values;
    public Set keys;
    public Iterator iterator;
    public MapEntry entry;
}
