/*
 * Callback with three signals, start, completion and failure, none carrying data.
 */
package app.callbacks;

public interface UpdateCallback {
    void onStart();

    void onComplete();

    void onFailure();
}
