package app.disposable;

import java.util.ArrayList;
import java.util.List;

import p2.a_2;
import q2.b_2;
import x2.d_2;
import x2.f_2;

/**
 * 包含一堆 {@link Disposable} 的容器容器.
 */
public final class CompositeDisposable implements Disposable, a_2 {

    public f_2 disposables;

    public volatile boolean disposed;

    @Override
    public boolean a(Disposable disposable) {
        b_2.c(disposable, "Disposable item is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            f_2 set = disposables;
            if (set == null || !set.e(disposable)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean b(Disposable disposable) {
        if (a(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    /**
     *
     * @param d the new Disposable to add
     * @return true if the Disposable was added, false if this container is disposed
     */
    @Override
    public boolean c(Disposable d) {
        b_2.c(d, "d is null");
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    f_2 set = disposables;
                    if (set == null) {
                        set = new f_2();
                        disposables = set;
                    }
                    set.a(d);
                    return true;
                }
            }
        }
        d.dispose();
        return false;
    }

    /**
     * Dispose all contained Disposables and remove them from this
     * container but don't dispose this container (allowing new Disposables
     * to be added to it again).
     */
    public void clear() {
        if (disposed) {
            return;
        }

        f_2 set;

        synchronized (this) {
            if (disposed) {
                return;
            }

            set = disposables;
            disposables = null;
        }

        disposeItems(set);
    }

    /**
     * Cancels and disposes every Disposable in this CompositeDisposable and 
     * prevents future addition of Disposables, making this instance
     * unusable.
     */
    @Override
    public void dispose() {
        if (disposed) {
            return;
        }

        f_2 set;

        synchronized (this) {
            if (disposed) {
                return;
            }

            disposed = true;

            set = disposables;
            disposables = null;
        }

        disposeItems(set);
    }

    /**
     * Dispose contents of the resources
     *
     * @param set the container of the disposables
     */
    public void disposeItems(f_2 set) {
        if (set == null) {
            return;
        }

        List<Throwable> errors = null;
        for (Object o : set.b()) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable)o).dispose();
                } catch (Throwable ex) {
                    n2.b_2.b(ex);
                    if (errors == null) {
                        errors = new ArrayList<Throwable>();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw d_2.c(errors.get(0));
            }
            throw new n2.a_2(errors);
        }
    }

    /**
     * Returns true if this container has been disposed.
     *
     * @return true if this container has been disposed
     */
    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
