/*
 * Drives DelegateHolder, SuspendDelegate and SuspendMapWalker by hand. The callee always suspends
 * and saves its continuation, and each test resumes those saved continuations itself to play out
 * success, failure and iteration. Caller is the outermost completion and keeps the raw Result it
 * receives, so a failure can be rethrown with ResultKt.throwOnFailure.
 */
package app.continuation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import org.junit.Test;

public class SuspendCallsTest {

    static final Object SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();

    /** The caller's completion: records the Result it is resumed with. */
    static class Caller implements Continuation<Object> {
        Object got;
        public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
        public void resumeWith(Object result) { got = result; }
    }

    /** A callee that suspends, keeping its argument and continuation to be resumed by hand. */
    final List<Object> args = new ArrayList<>();
    final List<Continuation<Object>> saved = new ArrayList<>();
    /**
     * Returns COROUTINE_SUSPENDED every time, so nothing completes until the test calls resumeWith
     * on an entry of saved.
     */
    final Function2<Object, Continuation<Object>, Object> callee = (arg, cont) -> {
        args.add(arg);
        saved.add(cont);
        return SUSPENDED;
    };
    final Caller caller = new Caller();

    @Test
    public void delegateResultReachesCaller() {
        assertSame(SUSPENDED, new DelegateHolder(callee).invoke("x", caller));
        saved.get(0).resumeWith("r");
        assertEquals("x", args.get(0));
        assertEquals("r", caller.got);
    }

    @Test
    public void nestedCallResultReachesCaller() {
        assertSame(SUSPENDED, new SuspendDelegate(callee).invoke("x", caller));
        saved.get(0).resumeWith("r");
        // A single argument shows that a successful call is not made again.
        assertEquals(List.of("x"), args);
        assertEquals("r", caller.got);
    }

    @Test
    public void failedNestedCallIsMadeOnceMore() {
        new SuspendDelegate(callee).invoke("x", caller);
        // A failed first attempt makes the call again with the same argument, so saved now holds a
        // second continuation, the retry's.
        saved.get(0).resumeWith(ResultKt.createFailure(new RuntimeException("first")));
        assertEquals(List.of("x", "x"), args);
        saved.get(1).resumeWith("r");
        assertEquals("r", caller.got);

        Caller other = new Caller();
        // A fresh holder and caller; its two attempts become entries 2 and 3 of the shared lists.
        new SuspendDelegate(callee).invoke("y", other);
        saved.get(2).resumeWith(ResultKt.createFailure(new RuntimeException("first")));
        RuntimeException second = new RuntimeException("second");
        saved.get(3).resumeWith(ResultKt.createFailure(second));
        assertEquals(4, args.size());
        // The second failure is not retried: it reaches the caller as a failed Result holding
        // exactly that exception.
        assertSame(second,
                assertThrows(RuntimeException.class, () -> ResultKt.throwOnFailure(other.got)));
    }

    @Test
    public void walkVisitsEveryEntryOnceInOrder() {
        // Insertion order b, a, c is not sorted, so the expected indices show the walk follows the
        // map's own order.
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("b", 1);
        map.put("a", 2);
        map.put("c", 3);
        SuspendMapWalker walker = new SuspendMapWalker(map, callee);
        assertSame(SUSPENDED, SuspendMapWalker.walk(walker, null, caller));
        // Each resume lets the walker move to the next key; the third finds the iterator empty and
        // completes the caller with Unit.
        for (int i = 0; i < 3; i++) saved.get(i).resumeWith(Unit.INSTANCE);
        List<String> visits = new ArrayList<>();
        for (Object arg : args) {
            MapEntry e = (MapEntry) arg;
            visits.add(e.index + ":" + e.key + "=" + e.value);
        }
        assertEquals(List.of("0:b=1", "1:a=2", "2:c=3"), visits);
        assertSame(Unit.INSTANCE, caller.got);
    }
}
