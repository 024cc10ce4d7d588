/*
 * Collects an ElementSource by handing its iterator to the subclass's emitAll. collect passes the
 * coroutine suspension marker through unchanged and turns any other result into
 * UnitValue.INSTANCE.
 */
package flow;

import app.core.UnitValue;
import continuation.Continuation;
import intrinsics.CoroutineSuspended;

import java.util.Iterator;

public abstract class SequenceCollector {


    public abstract Object emitAll(Iterator src,Continuation continuation);

    public abstract Object emit(Object value,Continuation continuation);


    public final Object collect(ElementSource collector, Continuation continuation) {
        Object emitAll = emitAll(collector.iterator(), continuation);
        if (emitAll == CoroutineSuspended.getMarker()) {
            return emitAll;
        } else {
            return UnitValue.INSTANCE;
        }
    }

}
