/*
 * A cancellation that records which object aborted a flow, with a fixed message and an empty stack
 * trace for cheap throwing.
 */
package coroutines.flow;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {
    public AbortFlowException(Object owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }

    public final transient Object owner;

    @Override
    public Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
