/*
 * Runs Runnables on the thread of a given Handler. Direct scheduling posts one ScheduledRunnable
 * with a delay and returns it as the handle to cancel it. A HandlerWorker sends Messages whose obj
 * is the worker itself, so one dispose() can remove all of that worker's pending messages.
 * ScheduledRunnable cancels a single task through removeCallbacks and catches any throwable the
 * task raises.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Message;

import reactive.g_2;

import java.util.concurrent.TimeUnit;

public final class HandlerScheduler extends g_2 {
    public final Handler handler;
    public final boolean async;

    public HandlerScheduler(Handler handler, boolean async) {
        this.handler = handler;
        this.async = async;
    }

    @Override
    public g_2.c_2 a() {
        return new HandlerWorker(handler, async);
    }

    @Override
    public m2.b_2 b(Runnable run, long delay, TimeUnit unit) {
        if (run == null) throw new NullPointerException("run == null");
        if (unit == null) throw new NullPointerException("unit == null");

        run = y2.a_2.m(run);

        ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);
        // The delay is converted to milliseconds, e.g. 2 SECONDS gives 2000. This path does not
        // use the async flag.
        handler.postDelayed(scheduled, unit.toMillis(delay));
        return scheduled;
    }

    public static final class HandlerWorker extends g_2.c_2 {
        public final Handler handler;
        public final boolean async;

        /**
         * volatile because dispose() may be called from another thread while c() reads the flag.
         */
        public volatile boolean disposed;

        public HandlerWorker(Handler handler, boolean async) {
            this.handler = handler;
            this.async = async;
        }

        @Override
        public m2.b_2 c(Runnable run, long delay, TimeUnit unit) {
            if (run == null) throw new NullPointerException("run == null");
            if (unit == null) throw new NullPointerException("unit == null");

            // A disposed worker posts nothing and returns m2.c_2.a() instead of a
            // ScheduledRunnable.
            if (disposed) {
                return m2.c_2.a();
            }

            run = y2.a_2.m(run);

            ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);

            Message message = Message.obtain(handler, scheduled);
            // The worker is the message token that removeCallbacksAndMessages(this) in dispose()
            // matches.
            message.obj = this;

            if (async) {
                // Asynchronous messages are not held back by the Looper's synchronization
                // barriers.
                message.setAsynchronous(true);
            }

            handler.sendMessageDelayed(message, unit.toMillis(delay));

            // The second check covers a dispose() that runs between the first check and
            // sendMessageDelayed; the message just sent is removed so it never runs.
            if (disposed) {
                handler.removeCallbacks(scheduled);
                return m2.c_2.a();
            }

            return scheduled;
        }


        @Override
        public void dispose() {
            disposed = true;
            // Removes every pending message sent by this worker's c(). A task that is already
            // running is not interrupted.
            handler.removeCallbacksAndMessages(this);
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }
    }

    public static final class ScheduledRunnable implements Runnable, m2.b_2 {
        public final Handler handler;
        public final Runnable runnable;

        public volatile boolean disposed; // Tracked solely for isDisposed().

        public ScheduledRunnable(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        @Override
        public void dispose() {
            // Pull the item out of the queue immediately and prevent it from being run.
            handler.removeCallbacks(this);

            // The flag is only reported by isDisposed(); once run() has started, setting it does
            // not stop the task.
            disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                // Any throwable from the task is caught here and passed to y2.a_2.k instead of
                // escaping run().
                y2.a_2.k(t);
            }
        }
    }


}
