/*
 * Holds one u2_2 waiter in a wrapper whose toString prints it as WaiterEB(...).
 */
package channels;

import fa.u2_2;

final class WaiterWrapper {
    public final u2_2 waiter;

    public WaiterWrapper(u2_2 waiter) {
        this.waiter = waiter;
    }

    @Override
    public String toString() {
        return "WaiterEB(" + this.waiter + ")";
    }
}
