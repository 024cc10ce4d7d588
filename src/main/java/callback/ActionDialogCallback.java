package callback;

/**
 * Told how an action started from a dialog went.
 */
public interface ActionDialogCallback {
    void onStart();

    void onComplete();

    void onFailure();
}
