/*
 * Checks that ChannelProducer, on a fresh ChannelState, hands the handler the close cause. That
 * cause is null after a normal finish, the thrown exception after a failure, and a
 * CancellationException after cancel. It also checks that a handler registered after closing runs
 * at once, that a second one is rejected, and that resume tokens come only while open. One list,
 * seen, collects both handler causes and resumed values, so its order follows the order of the
 * calls.
 */
package app.continuation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineStart;
import org.junit.Test;

public class ChannelProducerTest {
    private final List<Object> seen = new ArrayList<>();
    private final Function1<Throwable, Unit> handler = cause -> {
        seen.add(cause);
        return Unit.INSTANCE;
    };

    private ChannelProducer producer(boolean withHandler) {
        ChannelProducer producer = new ChannelProducer(EmptyCoroutineContext.INSTANCE, new ChannelState());
        if (withHandler) producer.registerHandler(handler);
        return producer;
    }

    private ChannelProducer started(Function2<ChannelProducer, Continuation<? super Object>, Object> block) {
        ChannelProducer producer = producer(true);
        // EmptyCoroutineContext has no dispatcher, so the block runs inside start and the
        // assertions that follow can check its outcome straight away.
        producer.start(CoroutineStart.DEFAULT, producer, block);
        return producer;
    }

    @Test
    public void finishedBlockClosesStateWithNullCause() {
        ChannelProducer producer = started((scope, cont) -> "done");
        assertTrue(producer.isCompleted());
        // Exactly one entry: the handler ran once, with a null cause.
        assertEquals(Arrays.asList((Object) null), seen);
    }

    @Test
    public void failureAndCancelAreHandedToTheHandler() {
        RuntimeException boom = new RuntimeException("boom");
        started((scope, cont) -> { throw boom; });
        ChannelProducer cancelled = producer(true);
        // Cancelled without any block started; its entry in seen comes after the one from the
        // failing block.
        cancelled.cancel(null);
        assertSame(boom, seen.get(0));
        assertTrue(seen.get(1) instanceof CancellationException);
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void lateHandlerRunsAtOnceAndSecondHandlerThrows() {
        ChannelProducer producer = producer(false);
        producer.cancel(null);
        producer.registerHandler(handler);
        assertTrue(seen.get(0) instanceof CancellationException);
        assertThrows(IllegalStateException.class, () -> producer.registerHandler(handler));
    }

    @Test
    public void resumesOnlyWhileOpen() {
        Continuation<Object> waiter = new Continuation<Object>() {
            @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            @Override public void resumeWith(Object result) { seen.add(result); }
        };
        ChannelProducer producer = producer(false);
        // The token is used at once, while the producer is still open, so 42 reaches the waiter.
        producer.completeResume(producer.tryResume(waiter, 42));
        assertEquals(Arrays.asList((Object) 42), seen);
        producer.cancel(null);
        assertNull(producer.tryResume(waiter, 43));
    }
}
