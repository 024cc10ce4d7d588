/*
 * Keeps the dispatcher objects of type g_2 as static fields: main, defaultDispatcher, io and
 * unconfined are each built by handing a_2 a Callable provider, while platform comes directly from
 * m_2.d(). Each provider's call returns the INSTANCE of its own nested holder class, and the JVM
 * initializes a holder only on first use, so that object is created no earlier than the first call
 * or read of INSTANCE.
 */
package coroutines.dispatchers;

import java.util.concurrent.Callable;

import reactive.g_2;
import u2.b_2;
import u2.d_2;
import u2.e_2;
import u2.l_2;
import u2.m_2;
import y2.a_2;

public abstract class Dispatchers {
    public static final class MainProvider implements Callable {

        @Override
        public g_2 call() {
            return MainHolder.INSTANCE;
        }
    }
    public static final class DefaultProvider implements Callable {

        @Override
        public g_2 call() {
            return DefaultHolder.INSTANCE;
        }
    }

    public static final class IoProvider implements Callable {

        @Override
        public g_2 call() {
            return IoHolder.INSTANCE;
        }
    }

    public static final class UnconfinedProvider implements Callable {

        @Override
        public g_2 call() {
            return UnconfinedHolder.INSTANCE;
        }
    }

    public static final g_2 main = a_2.g(new MainProvider());
    public static final g_2 defaultDispatcher = a_2.d(new DefaultProvider());
    public static final g_2 io = a_2.e(new IoProvider());
    public static final g_2 platform = m_2.d();
    public static final g_2 unconfined = a_2.f(new UnconfinedProvider());
    /**
     * Each call passes the stored field through a_2 again instead of returning it directly, so
     * callers get whatever a_2.j yields.
     */
    public static g_2 getDefaultDispatcher() {
        return a_2.j(defaultDispatcher);
    }

    public static g_2 getIoDispatcher() {
        return a_2.l(io);
    }

    public abstract static class MainHolder {
        public static final g_2 INSTANCE = new l_2();
    }

    public abstract static class DefaultHolder {
        public static final g_2 INSTANCE = new b_2();
    }

    public abstract static class IoHolder {
        public static final g_2 INSTANCE = new d_2();
    }

    public abstract static class UnconfinedHolder {
        public static final g_2 INSTANCE = new e_2();
    }
}
