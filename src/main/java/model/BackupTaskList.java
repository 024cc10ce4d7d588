package model;

import java.util.ArrayList;

/**
 * Backup tasks, as BackupTaskDao lists them.
 */
public class BackupTaskList extends ArrayList<BackupRecord> {
    private static final long serialVersionUID = 1L;
}
