package app.callscreen;

import O0.l_2;

import P0.o_2;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * 门闩回调
 */
public final class LatchCallback implements l_2 {

    public final o_2 holder;

    public final CountDownLatch latch;

    public LatchCallback(o_2 holder, CountDownLatch latch) {
        this.holder = holder;
        this.latch = latch;
    }

    @Override
    public final Object i(Object value) {
        JSONObject json = (JSONObject) value;
        // The result is stored before countDown, so a thread returning from await sees it. A null
        // result is stored too.
        holder.d = json;
        latch.countDown();
        return C0.h_2.a;
    }

}
