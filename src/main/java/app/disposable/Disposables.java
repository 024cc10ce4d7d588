package app.disposable;

import p2.c_2;
import q2.b_2;

/**
 * Utility class to help create disposables from different sources.
 */
public abstract class Disposables {

    /**
     * @return the shared empty Disposable.
     */
    public static Disposable empty() {
        return c_2.INSTANCE;
    }

    /**
     * Constructs a Disposable by wrapping a Runnable.
     *
     * @param run the Runnable to wrap
     * @return the new Disposable instance
     */
    public static Disposable create(Runnable run) {
        b_2.c(run, "run is null");
        return new RunnableDisposable(run);
    }
}
