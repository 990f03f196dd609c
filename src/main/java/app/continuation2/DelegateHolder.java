/*
 * Calls a suspend function of one argument through a continuation frame and hands its outcome
 * back. When the delegate suspends, invoke runs twice. The first run gets the caller's completion,
 * builds a DelegatedCallContinuation and calls the delegate. The second run gets that frame back
 * with label 1, then returns the stored result or throws its failure.
 */
package app.continuation2;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Holds a delegate suspend function of one argument; invoke awaits it on a value.
 */
public final class DelegateHolder {

    private final Function2 delegate;

    public DelegateHolder(Function2 delegate) {
        this.delegate = delegate;
    }

    public final Object invoke(Object value, Continuation completion) {
        DelegatedCallContinuation cont;
        // A DelegatedCallContinuation with the sign bit of label set is this call being
        // re-entered, and the bit is cleared before the label is read. Any other completion starts
        // a fresh call.
        if (completion instanceof DelegatedCallContinuation
                && (((DelegatedCallContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            cont = (DelegatedCallContinuation) completion;
            cont.label -= Integer.MIN_VALUE;
        } else {
            cont = new DelegatedCallContinuation(this, completion);
        }
        if (cont.label == 1) {
            // resumed: the delegate's result is in result
            ResultKt.throwOnFailure(cont.result);
            return cont.result;
        }
        cont.label = 1;
        // the delegate's value, or COROUTINE_SUSPENDED when it suspends
        return delegate.invoke(value, cont);
    }
}
