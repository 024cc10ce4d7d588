/*
 * Converts stored file paths between a relative form and a form rooted at AppPaths.basePath. Both
 * directions try, in order, each of AppPaths.pathPrefixes, then basePath itself, then the text
 * after a "cysano" directory segment found by getPathAfterAppDir. A null input gives null.
 */
package app.util;

import java.io.File;

import app.config.AppPaths;

/**
 * 进行路径的处理
 * 为路径添加或去掉前面的目录前缀
 */
public abstract class PathUtil2 {

    public static String addPrefix(String path) {
        if (path != null) {
            for (String prefix : AppPaths.pathPrefixes) {
                if (path.startsWith(prefix)) {
                    // String.replace drops every occurrence of the prefix, not only the leading
                    // one, and the first matching prefix in array order wins.
                    path = path.replace(prefix, "");
                    path = new StringBuffer(AppPaths.basePath).append(path).toString();
                    return path;
                }
            }

            if (path.startsWith(AppPaths.basePath)) {
                return path;
            }

            String pathAfterAppDir = getPathAfterAppDir(path);
            if (pathAfterAppDir != null) {
                return new StringBuffer(AppPaths.basePath).append(pathAfterAppDir).toString();
            }

            return new StringBuffer(AppPaths.basePath).append(path).toString();
        }
        return null;
    }

    public static String removePrefix(String path) {
        if (path != null) {
            for (String prefix : AppPaths.pathPrefixes) {
                if (path.startsWith(prefix)) {
                    return path.replace(prefix, "");
                }
            }
            if (path.startsWith(AppPaths.basePath)) {
                return path.replace(AppPaths.basePath, "");
            }

            String pathAfterAppDir = getPathAfterAppDir(path);
            if (pathAfterAppDir != null) {
                return pathAfterAppDir;
            }

            return path;
        }
        return null;
    }

    /**
     * Returns what follows the first separator-wrapped "cysano" segment, so
     * "/sdcard/cysano/img/a.jpg" gives "img/a.jpg"; returns null when the segment is absent.
     */
    public static String getPathAfterAppDir(String path) {
        String appDir = new StringBuffer(File.separator).append("cysano").append(File.separator).toString();
        int appDirIndex = path.indexOf(appDir);
        if (-1 != appDirIndex) {
            int begin = appDirIndex + appDir.length();
            int end = path.length();
            if (begin >= 0 && begin <= end) {
                return path.substring(begin);
            }
        }
        return null;
    }
}
