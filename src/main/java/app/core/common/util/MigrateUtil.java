package app.core.common.util;

import android.content.Context;

import java.io.File;

import app.core.common.data.storage.StoragePaths;
import app.util.FileUtils;

/**
 * Moves the app's data out for the new app: its settings, databases and database files are copied
 * into StoragePaths.migrateDir, which the migration then zips and hands over.
 */
public abstract class MigrateUtil {

    /** checkSpace's answers: room enough, too little room. */
    private static final int SPACE_OK = 0;
    private static final int SPACE_LOW = 3;

    private static File prefsDir(Context context) {
        return new File(context.getApplicationInfo().dataDir, "shared_prefs");
    }

    private static File dbDir(Context context) {
        return new File(context.getApplicationInfo().dataDir, "databases");
    }

    private static long size(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }

    private static void copyDir(File src, File dest) {
        File[] children = src.listFiles();
        if (children == null) {
            return;
        }
        dest.mkdirs();
        for (File child : children) {
            if (child.isDirectory()) {
                copyDir(child, new File(dest, child.getName()));
            } else {
                FileUtils.copyFile(child, new File(dest, child.getName()));
            }
        }
    }

    public static long getDbSize(Context context) {
        return size(dbDir(context));
    }

    public static long getFilesSize(Context context) {
        return size(context.getFilesDir());
    }

    public static long getSpSize(Context context) {
        return size(prefsDir(context));
    }

    /** SPACE_LOW when the storage has less than neededKb kilobytes free, else SPACE_OK. */
    public static int checkSpace(int neededKb, Context context) {
        return FileUtils.getAvailableSpace(context) < neededKb * 1024L ? SPACE_LOW : SPACE_OK;
    }

    public static void emigrateSharedPreference(Context context) {
        copyDir(prefsDir(context), new File(StoragePaths.migrateDir, "shared_prefs"));
    }

    public static void emigrateDb(Context context) {
        copyDir(dbDir(context), new File(StoragePaths.migrateDir, "databases"));
    }

    public static void emigrateDbFiles(Context context) {
        copyDir(context.getFilesDir(), new File(StoragePaths.migrateDir, "files"));
    }

    /** The app the data moves out of. */
    public static String getMigrateHost(Context context) {
        return context.getPackageName();
    }
}
