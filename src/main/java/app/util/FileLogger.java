/*
 * Appends timestamped lines to a per-day log file on external storage. Constructing a FileLogger
 * opens the file and stores the writer in a static field, after which the static log method writes
 * through that shared writer from anywhere. Until a construction succeeds, or after close, log
 * calls are dropped. The static initialized flag turns later constructions into no-ops once a file
 * is open.
 */
package app.util;

import android.os.Environment;

import app.config.AppPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

    public String filePath = null;

    public static OutputStreamWriter writer;

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Set only when storage is mounted, the directory exists or was created, and the file opened;
     * any failure leaves it false so a later construction retries.
     */
    public static boolean initialized = false;

    public FileLogger() {
        if (!initialized) {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                if (ensureDirectory(AppPaths.logDir)) {
                    String fileName = dateFormat.format(new Date()) + ".log";
                    // The path is plain concatenation, so AppPaths.logDir needs its trailing
                    // separator; the name is the current day as yyyy-MM-dd plus ".log".
                    filePath = AppPaths.logDir + fileName;

                    if (openFile(filePath)) {
                        initialized = true;
                    } else {
                        initialized = false;
                    }
                } else {
                    initialized = false;
                }
            } else {
                initialized = false;
            }
        }
    }

    public final boolean openFile(String file) {
        try {
            // Append mode keeps earlier entries when the same day's file is reopened.
            FileOutputStream fos = new FileOutputStream(file, true);
            writer = new OutputStreamWriter(fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            writer = null;
            return false;
        }
        return true;
    }

    public final boolean ensureDirectory(String dir) {
        File f = new File(dir);
        if (!f.isDirectory()) {
            if (!f.mkdirs()) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    public static void log(String msg, Object... objects) {
        if (msg == null) {
            return;
        }

        try {
            // If formatting throws, for example on a stray % with no arguments, the unformatted
            // text is written instead.
            msg = String.format(msg, objects);
        } catch (Exception ex) {
        }

        if (writer != null) {
            Date date = new Date();
            try {
                writer.write(timeFormat.format(date) + " : " + msg);
                writer.write("\r\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void close() {
        if (writer != null) {
            try {
                writer.close();
                writer = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
