/*
 * Passes one JSON reply from a callback thread to a thread waiting on the latch. invoke stores the
 * value, which may be null, in the shared holder and then counts the latch down.
 */
package app.callscreen;

import java.util.concurrent.CountDownLatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

/**
 * 门闩回调
 */
public final class LatchCallback implements Function1<JSONObject, Unit> {

    public final Ref.ObjectRef<JSONObject> holder;

    public final CountDownLatch latch;

    public LatchCallback(Ref.ObjectRef<JSONObject> holder, CountDownLatch latch) {
        this.holder = holder;
        this.latch = latch;
    }

    @Override
    public final Unit invoke(JSONObject json) {
        holder.element = json;
        // Counting down after the store means a thread returning from await sees the stored
        // element.
        latch.countDown();
        return Unit.INSTANCE;
    }

}
