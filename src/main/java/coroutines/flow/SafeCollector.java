/*
 * emit hands each value to delegate.o and returns f3.c_2.e() when o returns that object, otherwise
 * b3.r_2.a.
 */
package coroutines.flow;

import x3.x_2;

public final class SafeCollector implements y3.e_2 {
    public final x_2 delegate;

    public SafeCollector(x_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object emit(Object value, e3.d_2 continuation) {
        Object result = delegate.o(value, continuation);
        return result == f3.c_2.e() ? result : b3.r_2.a;
    }
}
