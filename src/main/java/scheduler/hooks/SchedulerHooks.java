/*
 * Lets optional global handlers intercept scheduler creation and scheduling. initScheduler either
 * calls the callable directly or passes the callable itself to initHandler, which must return a
 * Scheduler. onScheduled passes a scheduler through scheduleHandler when one is set. Throwables
 * from handlers and callables are rethrown through ErrorReporter.wrap.
 */
package scheduler.hooks;

import errors.ErrorReporter;
import functions.Function;
import reactive.Scheduler;

import java.util.concurrent.Callable;

public abstract class SchedulerHooks {

    /**
     * volatile so that handlers installed on one thread are seen by others; null means no hook is
     * installed.
     */
    public static volatile Function initHandler;
    public static volatile Function scheduleHandler;

    public static Scheduler applyInitHandler(Function handler, Callable callable) {
        Scheduler scheduler = (Scheduler) applyFunction(handler, callable);
        // Thrown outside any try, so this NullPointerException reaches the caller directly. In
        // callScheduler the same check is passed through ErrorReporter.wrap.
        if (scheduler == null) {
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return scheduler;
    }

    public static Object applyFunction(Function handler, Object value) {
        try {
            return handler.apply(value);
        } catch (Throwable e) {
            throw ErrorReporter.wrap(e);
        }
    }

    public static Scheduler callScheduler(Callable callable) {
        try {
            Scheduler call = (Scheduler) callable.call();
            if (call == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return call;
        } catch (Throwable e) {
            throw ErrorReporter.wrap(e);
        }
    }

    public static Scheduler initScheduler(Callable callable) {
        if (callable == null) {
            throw new NullPointerException("scheduler == null");
        }

        // The handler is read into a local once, so a concurrent reset to null between the check
        // and the call cannot cause a NullPointerException.
        Function handler = initHandler;
        return handler == null ? callScheduler(callable) : applyInitHandler(handler, callable);
    }

    public static Scheduler onScheduled(Scheduler scheduler) {
        if (scheduler == null) {
            throw new NullPointerException("scheduler == null");
        }

        Function handler = scheduleHandler;
        return handler == null ? scheduler : (Scheduler) applyFunction(handler, scheduler);
    }
}
