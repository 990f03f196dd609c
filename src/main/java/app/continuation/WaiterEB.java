package app.continuation;

import Y0.p0_2;

/**
 * Wraps one waiter; toString prints it as WaiterEB(waiter).
 */
public final class WaiterEB {
    public final p0_2 waiter;

    public WaiterEB(p0_2 waiter) {
        this.waiter = waiter;
    }

    @Override
    public final String toString() {
        return "WaiterEB(" + waiter + ")";
    }
}
