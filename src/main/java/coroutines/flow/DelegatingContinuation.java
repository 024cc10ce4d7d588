/*
 * Wraps a continuation with a replacement context: resumeWith forwards results unchanged,
 * getContext returns the given context, and getCallerFrame exposes the delegate only when it is a
 * g3.e_2.
 */
package coroutines.flow;

import androidx.annotation.Nullable;

public final class DelegatingContinuation implements e3.d_2, g3.e_2 {
    public final e3.d_2 delegate;
    public final e3.g_2 context;

    public DelegatingContinuation(e3.d_2 delegate, e3.g_2 context) {
        this.delegate = delegate;
        this.context = context;
    }

    @Nullable
    @Override
    public g3.e_2 getCallerFrame() {
        return delegate instanceof g3.e_2 ? (g3.e_2) delegate : null;
    }

    @Override
    public e3.g_2 getContext() {
        return context;
    }

    @Override
    public void resumeWith(Object result) {
        this.delegate.resumeWith(result);
    }


}
