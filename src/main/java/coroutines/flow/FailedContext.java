/*
 * Pairs a stored failure with a context; each of the e3.g_2 methods D, c, s and y is forwarded
 * unchanged to the wrapped context, so failure is reachable only through its own field and does
 * not alter those results.
 */
package coroutines.flow;

public final class FailedContext implements e3.g_2 {
    public final e3.g_2 context;
    public final Throwable failure;
    public FailedContext(Throwable failure, e3.g_2 context) {
        this.context = context;
        this.failure = failure;
    }

    @Override
    public Object D(Object initial, n3.p_2 operation) {
        return context.D(initial, operation);
    }

    @Override
    public e3.g_2.b_2 c(e3.g_2.c_2 key) {
        return context.c(key);
    }

    @Override
    public e3.g_2 s(e3.g_2 context) {
        return this.context.s(context);
    }

    @Override
    public e3.g_2 y(e3.g_2.c_2 key) {
        return context.y(key);
    }
}
