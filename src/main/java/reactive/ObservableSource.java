/*
 * Single-method contract for sources that accept an RxJava Observer subscription.
 */
package reactive;

import io.reactivex.Observer;

public interface ObservableSource {
    void subscribe(Observer observer);
}
