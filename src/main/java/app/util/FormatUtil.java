package app.util;

import app.database.CallHistoryDao;

/**
 * Reads "mm:ss" and "hh:mm:ss" durations, as CallHistoryDao does.
 */
public abstract class FormatUtil extends CallHistoryDao {
}
