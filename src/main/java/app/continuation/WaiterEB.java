/*
 * Holds one coroutine Waiter in a final field; toString prints that waiter's own text inside
 * WaiterEB(...).
 */
package app.continuation;

import kotlinx.coroutines.Waiter;

public final class WaiterEB {
    public final Waiter waiter;

    public WaiterEB(Waiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public final String toString() {
        return "WaiterEB(" + waiter + ")";
    }
}
