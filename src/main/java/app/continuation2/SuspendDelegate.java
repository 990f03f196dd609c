/*
 * Makes a suspend call and, if it fails, makes it once more with the same argument. Two frames
 * carry the state. A NestedCallContinuation covers the first attempt and keeps the argument for
 * the retry. A NestedCallRetryContinuation covers the second attempt, and its value or failure
 * goes straight back to the caller. A failure counts whether the call throws at once or later
 * resumes with a failed result.
 */
package app.continuation2;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Holds a nested suspend call of one argument; invoke awaits it and, when it fails, makes it once
 * more.
 */
public final class SuspendDelegate {

    private final Function2 call;

    public SuspendDelegate(Function2 call) {
        this.call = call;
    }

    public final Object invoke(Object value, Continuation completion) {
        // Checked first so that a resumed retry never reaches the catch below and is never tried a
        // third time.
        if (completion instanceof NestedCallRetryContinuation
                && (((NestedCallRetryContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            // the retry came back: its value, or its failure, goes to the caller
            NestedCallRetryContinuation retry = (NestedCallRetryContinuation) completion;
            retry.label -= Integer.MIN_VALUE;
            ResultKt.throwOnFailure(retry.result);
            return retry.result;
        }
        NestedCallContinuation cont;
        if (completion instanceof NestedCallContinuation
                && (((NestedCallContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            cont = (NestedCallContinuation) completion;
            cont.label -= Integer.MIN_VALUE;
        } else {
            cont = new NestedCallContinuation(this, completion);
        }
        try {
            if (cont.label == 0) {
                cont.value = value;
                cont.label = 1;
                // the call's value, or COROUTINE_SUSPENDED when it suspends
                return call.invoke(value, cont);
            }
            ResultKt.throwOnFailure(cont.result);
            return cont.result;
        } catch (Throwable e) {
            // The retry frame is built on the first frame's completion, the caller, so its outcome
            // skips the first frame. A synchronous throw from this second call escapes invoke
            // unretried.
            NestedCallRetryContinuation retry =
                    new NestedCallRetryContinuation(this, cont.getCompletion());
            retry.label = 1;
            return call.invoke(cont.value, retry);
        }
    }
}
