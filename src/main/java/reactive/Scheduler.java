/*
 * Base scheduler whose subclasses supply workers. Each one-shot or periodic call runs on a fresh
 * worker, and the returned handle disposes that worker. Every submitted Runnable first passes
 * through RxJavaPlugins.onSchedule. Periodic tasks reschedule themselves after each run at a fixed
 * rate measured from their start time. They rebase that start when the wall clock jumps past the
 * drift tolerance.
 */
package reactive;

import java.util.concurrent.TimeUnit;

import app.disposable.Disposable;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.plugins.RxJavaPlugins;

public abstract class Scheduler {
    /**
     * Read once at class initialization from the system property in minutes, 15 if unset, and
     * stored in nanoseconds.
     */
    public static final long driftToleranceNanos = TimeUnit.MINUTES.toNanos(Long.getLong("rx2.scheduler.drift-tolerance", 15).longValue());

    public abstract Worker createWorker();

    public Disposable schedule(Runnable run, long delayTime, TimeUnit unit) {
        // A fresh worker is created per call. The returned task disposes that worker once the task
        // has run.
        Worker w = createWorker();
        ScheduledRunnable task = new ScheduledRunnable(RxJavaPlugins.onSchedule(run), w);
        w.scheduleAfter(task, delayTime, unit);
        return task;
    }

    public Disposable schedulePeriodically(Runnable run, long initialDelay, long period, TimeUnit unit) {
        Worker w = createWorker();
        DisposableRunnable dr = new DisposableRunnable(RxJavaPlugins.onSchedule(run), w);
        Disposable d = w.schedulePeriodically(dr, initialDelay, period, unit);
        // When the worker refuses the task, the empty disposable is returned, so callers can tell
        // nothing was scheduled.
        if (d == EmptyDisposable.INSTANCE) {
            return d;
        }
        return dr;
    }

    public static final class ScheduledRunnable implements Disposable, Runnable {
        public final Runnable delegate;
        public Thread runner;
        public final Worker worker;

        public ScheduledRunnable(Runnable delegate2, Worker worker2) {
            this.delegate = delegate2;
            this.worker = worker2;
        }

        public void run() {
            // runner is set so that dispose, when called from inside the delegate, knows it is on
            // the running thread.
            this.runner = Thread.currentThread();
            try {
                this.delegate.run();
            } finally {
                // The finally block disposes even when the delegate throws, so the worker never
                // outlives its single task.
                dispose();
                this.runner = null;
            }
        }

        public void dispose() {
            // Only a call made on the thread currently running this task, with a worker of type
            // u2.f_2, takes the h() path. Any other call disposes the worker.
            if (this.runner == Thread.currentThread()) {
                Worker worker2 = this.worker;
                if (worker2 instanceof u2.f_2) {
                    ((u2.f_2) worker2).h();
                    return;
                }
            }
            this.worker.dispose();
        }

        public boolean isDisposed() {
            return this.worker.isDisposed();
        }
    }

    public static final class DisposableRunnable implements Disposable, Runnable {
        public final Runnable delegate;
        public volatile boolean disposed;
        public final Worker worker;

        public DisposableRunnable(Runnable delegate2, Worker worker2) {
            this.delegate = delegate2;
            this.worker = worker2;
        }

        public void run() {
            // Once disposed, a pending run does nothing.
            if (!this.disposed) {
                try {
                    this.delegate.run();
                } catch (Throwable throwable) {
                    n2.b_2.b(throwable);
                    // After a failure the worker is disposed so no later period runs. The result
                    // of x2.d_2.c is then rethrown.
                    this.worker.dispose();
                    throw x2.d_2.c(throwable);
                }
            }
        }

        public void dispose() {
            // The flag is set before the worker is disposed, so a run that has not started yet
            // sees it and skips the delegate.
            this.disposed = true;
            this.worker.dispose();
        }

        public boolean isDisposed() {
            return this.disposed;
        }
    }

    public static abstract class Worker implements Disposable {
        public final class PeriodicTask implements Runnable {
            public long count;
            public final p2.e_2 disposable;
            public long lastNowNanoseconds;
            public final long periodInNanoseconds;
            public final Runnable task;
            public long startInNanoseconds;

            public PeriodicTask(long firstStartInNanoseconds, Runnable task2, long nowNanoseconds, p2.e_2 disposable2, long periodInNanoseconds2) {
                this.task = task2;
                this.disposable = disposable2;
                this.periodInNanoseconds = periodInNanoseconds2;
                this.lastNowNanoseconds = nowNanoseconds;
                this.startInNanoseconds = firstStartInNanoseconds;
            }

            public void run() {
                this.task.run();
                if (!this.disposable.isDisposed()) {
                    long nowNanoseconds = Worker.this.now(TimeUnit.NANOSECONDS);
                    long nextTick;
                    // Keep the fixed rate unless the clock jumped beyond the drift tolerance; then restart from now.
                    if (nowNanoseconds + Scheduler.driftToleranceNanos >= this.lastNowNanoseconds && nowNanoseconds < this.lastNowNanoseconds + this.periodInNanoseconds + Scheduler.driftToleranceNanos) {
                        // Example with period 10 s and start 0 s. A run at 10.4 s with lastNow 0
                        // is within tolerance, so count becomes 1 and the next tick is 10 s.
                        // Scheduling uses nextTick minus now, so run delays do not pile up.
                        nextTick = this.startInNanoseconds + (++this.count) * this.periodInNanoseconds;
                    } else {
                        // Example: last run at 10 s, and the clock jumps to 2000 s, past 10 + 10 +
                        // 900. The next tick becomes 2010 s. With count 2, the start is rebased to
                        // 1990 s, so later ticks follow from it.
                        nextTick = nowNanoseconds + this.periodInNanoseconds;
                        this.startInNanoseconds = nextTick - (this.periodInNanoseconds * (++this.count));
                    }
                    this.lastNowNanoseconds = nowNanoseconds;
                    this.disposable.a(Worker.this.scheduleAfter(this, nextTick - nowNanoseconds, TimeUnit.NANOSECONDS));
                }
            }
        }

        public abstract Disposable scheduleAfter(Runnable runnable, long j, TimeUnit timeUnit);

        /**
         * Zero delay: the task is queued to run as soon as the worker can.
         */
        public Disposable schedule(Runnable run) {
            return scheduleAfter(run, 0, TimeUnit.NANOSECONDS);
        }

        public Disposable schedulePeriodically(Runnable task, long initialDelay, long delay, TimeUnit unit) {
            p2.e_2 sd = new p2.e_2();
            // PeriodicTask checks mainDisposable before each reschedule and hands it each later
            // scheduling. sd gets the first one below.
            p2.e_2 mainDisposable = new p2.e_2(sd);
            Runnable decoratedRun = RxJavaPlugins.onSchedule(task);
            long periodInNanoseconds = unit.toNanos(delay);
            long nowNanoseconds = now(TimeUnit.NANOSECONDS);
            // The first tick is fixed at now plus initialDelay. Later ticks are computed from that
            // start.
            Disposable first = scheduleAfter(new PeriodicTask(nowNanoseconds + unit.toNanos(initialDelay), decoratedRun, nowNanoseconds, mainDisposable, periodInNanoseconds), initialDelay, unit);
            if (first == EmptyDisposable.INSTANCE) {
                return first;
            }
            sd.a(first);
            return mainDisposable;
        }

        public long now(TimeUnit unit) {
            // Uses the wall clock at millisecond precision. The wall clock can jump, which is what
            // the drift check in PeriodicTask handles.
            return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }
}
