package backup;

/**
 * Whether a backup screen is in front: the vault screen (active) and the cloud backup screen
 * (isForeground) set it between their onResume and onPause.
 */
public abstract class BackupState {
    public static boolean active;
    public static boolean isForeground;
}
