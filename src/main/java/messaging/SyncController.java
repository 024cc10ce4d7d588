package messaging;

/**
 * Whether the data loaded before login still has to be synced with the server; once the client
 * is signed in with its data loaded, that sync is off.
 */
public abstract class SyncController {
    public static volatile boolean syncEnabled = true;

    public static void disableSync() {
        syncEnabled = false;
    }
}
