package app.im.core.model.auth;

import app.cloud.CloudBackUpThreadPool;
import app.cloud.CloudRestoreThreadPool;
import app.transfer.TransferManager;

/**
 * Signing out: the work still running for the account (file transfers, cloud backup and restore)
 * is stopped; the caller then drops the connection and the session.
 */
public abstract class AuthManager {

    public static void logout() {
        TransferManager.getInstance().stopAll();
        CloudBackUpThreadPool.getInstance().shutdown();
        CloudRestoreThreadPool.getInstance().shutdown();
    }
}
