/*
 * Untyped callback contract with next-item, error and completion signals.
 */
package reactive;

public interface Subscriber {
    void onComplete();

    void onError(Throwable th);

    void onNext(Object obj);
}
