/*
 * A shared continuation that discards every result given to resumeWith and reports e3.h_2.e as its
 * context.
 */
package coroutines.flow;

public final class EmptyContinuation implements e3.d_2 {
    public EmptyContinuation() {
    }

    @Override
    public e3.g_2 getContext() {
        return emptyContext;
    }

    @Override
    public void resumeWith(Object obj) {
        return;
    }

    public static final EmptyContinuation instance = new EmptyContinuation();

    public static final e3.g_2 emptyContext;

    static {
        emptyContext = e3.h_2.e;
    }
}
