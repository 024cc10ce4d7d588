package util;

import app.util.FileUtils;

/**
 * FileUtils under the name some screens use.
 */
public abstract class FileUtil extends FileUtils {
}
