/*
 * Callback interface with one method each for a subscription, an item, an error and completion.
 */
package app.reactive;

public interface Subscriber {
    void onSubscribe(Subscription subscription);

    void onNext(Object e);

    void onError(Throwable t);

    void onComplete();
}
