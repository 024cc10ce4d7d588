package extras;

/**
 * Names of intent extras, and the flags of a running import or data migration.
 */
public abstract class IntentExtras {

    /** The state the launcher starts the next screen in (the request codes of LauncherRouter). */
    public static final String LAUNCH_STATE = "launch_state";

    /** Set while a backup file is imported. */
    public static volatile boolean importInProgress;
    /** Set while the data moves to another app. */
    public static volatile boolean isDataMigrating;
}
