package app.migration;

/**
 * Whether a data migration or a file import is running (calls are held off meanwhile), and the
 * intent extra that tells a started screen why the launcher opened it.
 */
public abstract class IntentExtras {
    public static final String LAUNCH_STATE = "launch_state";
    public static volatile boolean isDataMigrating;
    public static volatile boolean importInProgress;
}
