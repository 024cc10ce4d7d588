/*
 * Rethrows the abort exception unless its owner is the very same object as the given one.
 */
package coroutines.flow;

public abstract class FlowAbortUtil {
    public static final void checkOwnership(AbortFlowException _this, Object owner) {
        if (_this.owner != owner) {
            throw _this;
        }
    }
}
