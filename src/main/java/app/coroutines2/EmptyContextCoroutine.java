/*
 * Base coroutine that runs only with the empty coroutine context. The constructor rejects a
 * completion whose context is any other instance, though a null completion passes. getContext
 * always returns that same singleton.
 */
package app.coroutines2;

import app.coroutines.Continuation;
import app.coroutines.CoroutineContext;
import app.coroutines.EmptyCoroutineContext;

public abstract class EmptyContextCoroutine extends CoroutineBase {
    public EmptyContextCoroutine(Continuation completion) {
        super(completion);
        if (completion != null) {
            if (completion.getContext() != EmptyCoroutineContext.INSTANCE) {
                throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
            }
        }
    }

    @Override
    public CoroutineContext getContext() {
        return EmptyCoroutineContext.INSTANCE;
    }
}
