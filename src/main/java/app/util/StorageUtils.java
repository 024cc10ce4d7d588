package app.util;

/**
 * Storage checks, as FileUtils makes them.
 */
public abstract class StorageUtils extends FileUtils {
}
