/*
 * Handle interface with methods to request n items and to cancel.
 */
package app.reactive;

public interface Subscription {
    void request(long n);

    void cancel();
}
