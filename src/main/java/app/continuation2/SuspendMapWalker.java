/*
 * Visits each key of a Map with a suspend visitor, pausing whenever the visitor suspends and going
 * on from the next key once resumed. All progress lives in a MapIterationContinuation: the map,
 * its key iterator, the running index and the current entry. Because of that, every re-entry of
 * walk continues the same iterator.
 */
package app.continuation2;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import java.util.Map;

/**
 * Holds a Map and a suspend visitor of one MapEntry; walk visits the entries in the map's order.
 */
public final class SuspendMapWalker {

    private final Map map;
    private final Function2 visitor;

    public SuspendMapWalker(Map map, Function2 visitor) {
        this.map = map;
        this.visitor = visitor;
    }

    /**
     * The second argument is not used. Returns Unit, or COROUTINE_SUSPENDED when the visitor
     * suspends.
     */
    public static Object walk(SuspendMapWalker walker, Object unused, Continuation completion) {
        MapIterationContinuation cont;
        if (completion instanceof MapIterationContinuation
                && (((MapIterationContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            cont = (MapIterationContinuation) completion;
            cont.label -= Integer.MIN_VALUE;
        } else {
            cont = new MapIterationContinuation(walker, completion);
        }
        // Label 0 means a first entry. The iterator is made only here and reused on every resume,
        // which is what keeps keys from being visited twice.
        if (cont.label == 0) {
            cont.values = walker.map;
            cont.keys = cont.values.keySet();
            cont.iterator = cont.keys.iterator();
            cont.label = 1;
        } else {
            // resumed after the visit of cont.entry
            ResultKt.throwOnFailure(cont.result);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        while (cont.iterator.hasNext()) {
            Object key = cont.iterator.next();
            // The index survives suspensions because it lives in the frame. For example, a
            // LinkedHashMap filled with b, a, c yields 0:b, 1:a, 2:c. The value is looked up by
            // key, so a key mapped to null gives a null value.
            cont.entry = new MapEntry(cont.index++, key, cont.values.get(key));
            // A visitor that returns without suspending has its result ignored and the loop goes
            // on; an empty map returns Unit at once.
            if (walker.visitor.invoke(cont.entry, cont) == suspended) return suspended;
        }
        return Unit.INSTANCE;
    }
}
