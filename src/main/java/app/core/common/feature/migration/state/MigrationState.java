package app.core.common.feature.migration.state;

/**
 * Whether the data migration is running; the migration screens hold the back key meanwhile.
 */
public abstract class MigrationState {
    public static volatile boolean isMigrating;
}
