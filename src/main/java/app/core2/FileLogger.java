/*
 * Writes timestamped log lines to one append-mode file per process on external storage, or to
 * Tracer when debugMode is on or no file could be opened. It also holds static helpers that delete
 * one expired, date-named file per call by parsing the file name against a date pattern. The
 * writer and the open flag are static, so the first constructor to open a file sets where every
 * later writeLog goes.
 */
package app.core2;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import app.config.AppPaths;
import util.Tracer;

public class FileLogger {
    /**
     * Used for file names, so it has no colons; timestampFormat prefixes each written line.
     */
    public static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd HHmmss");
    public static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public String errorMessage;
    public String logFilePath;
    /**
     * Null until openLogFile succeeds. While it is null, writeLog sends lines to Tracer instead.
     */
    public static OutputStreamWriter writer;
    public static boolean fileOpened = false;
    public static String tag = "FileLog";
    /**
     * While this stays true, the constructor opens no file and writeLog never touches the writer.
     */
    public static boolean debugMode = true;

    public FileLogger() {
        errorMessage = null;
        logFilePath = null;

        // Once a file is open, later instances return here too, so the process keeps writing to
        // the first file.
        if (debugMode || fileOpened) {
            return;
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (createDirectory(AppPaths.logDir)) {
                // The name is the constructor's start time in fileDateFormat plus ".log". Its base
                // name therefore has the pattern's 17 characters, which is what deleteExpiredLogs
                // checks.
                String logFileName = fileDateFormat.format(new Date()) + ".log";
                logFilePath = AppPaths.logDir + logFileName;
                if (openLogFile(logFilePath)) {
                    fileOpened = true;
                } else {
                    errorMessage = "log file not created! no log file!";
                    fileOpened = false;
                    Tracer.info(tag, "log file not created! no log file!");
                }
            } else {
                errorMessage = "log directory not created! no log file!";
                fileOpened = false;
                Tracer.info(tag, "log directory not created! no log file!");
            }
        } else {
            errorMessage = "sdcard not mounted! no log file!";
            fileOpened = false;
            Tracer.info(tag, "sdcard not mounted! no log file!");
        }
    }

    public static boolean deleteExpiredSuffixFiles(String path, String dateFormat, int expirationDays) {
        return deleteExpiredFiles(path, ".s", dateFormat, expirationDays);
    }

    /**
     * Returns false when path is not a directory, when the listing fails, or when no file
     * qualifies.
     */
    public static boolean deleteExpiredFiles(String path, final String suffix, String dateFormat, int expirationDays) {
        File dir = new File(path);

        if (!dir.isDirectory()) {
            return false;
        }

        final SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(suffix)) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        File[] files = dir.listFiles(filter);
        if (files == null) {
            return false;
        }

        for (File file : files) {
            String filename = file.getName();
            String baseName = getBaseName(filename);

            // Comparing the base name's length with the pattern string's length only works for
            // fixed-width patterns. For example, "yyyy-MM-dd HHmmss" and every name formatted from
            // it are both 17 characters, so other files are skipped before parsing.
            if (baseName != null && baseName.length() == dateFormat.length()) {
                if (isExpired(baseName, format, expirationDays)) {
                    Tracer.debug(tag, "one \"" + suffix + "\" file expired, delete!");
                    file.delete();
                    // Returns after the first deletion, so each call removes at most one expired
                    // file.
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean deleteExpiredLogs(String logDir, String dateFormat, int expirationDays) {
        return deleteExpiredFiles(logDir, ".log", dateFormat, expirationDays);
    }

    public static String getBaseName(String filename) {
        try {
            // The base name is everything before the first dot. With no dot, indexOf gives -1,
            // substring throws, and null is returned.
            return filename.substring(0, filename.indexOf("."));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The line is built with String.format, so a literal percent sign in format must be written as
     * %%.
     */
    public static void writeLog(String format, Object... args) {
        if (format == null) {
            return;
        }
        String logLine = String.format(format, args);
        if (debugMode) {
            Tracer.info(tag, logLine);
            return;
        }
        if (writer == null) {
            Tracer.info(tag, logLine);
            return;
        }

        Date date = new Date();
        try {
            writer.write(timestampFormat.format(date) + " : " + logLine);
            writer.write("\r\n");
            // Flushing after every line keeps a line on disk even if the process dies right after.
            // On IOException the line is dropped.
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    public static void logStackTrace() {
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        // The current thread's entry in the map of all stack traces gives its frames. Each frame
        // is written on its own CRLF-terminated line.
        StackTraceElement[] stackElements = traces.get(Thread.currentThread());

        String output = "\r\n";
        if (stackElements != null && stackElements.length > 0) {
            for (StackTraceElement stackElement : stackElements) {
                output += stackElement.toString();
                output += "\r\n";
            }
        }
        FileLogger.writeLog(output);
    }

    public static boolean isExpired(String baseName, SimpleDateFormat dateFormat, int expirationDays) {
        Calendar calendar = Calendar.getInstance();
        // The limit is now minus expirationDays days, with the time of day kept. With 7, a name
        // stamped 8 days ago is before the limit and expired; one stamped 6 days ago is not.
        calendar.add(Calendar.DATE, 0 - expirationDays);
        Date limitDate = calendar.getTime();
        Date fileDate = null;

        try {
            fileDate = dateFormat.parse(baseName);
        } catch (ParseException e) {
            Tracer.error(tag, e.getMessage());
            // An unparseable name counts as not expired, so its file is kept.
            return false;
        }

        return fileDate.before(limitDate);
    }

    public final boolean createDirectory(String directory) {
        File dir = new File(directory);
        if (!dir.isDirectory()) {
            // Returns true when the directory already exists or mkdirs created it. It returns
            // false when a plain file sits at that path.
            return dir.mkdirs();
        }
        return true;
    }

    public final boolean openLogFile(String logFileName) {
        try {
            // Append mode: reopening an existing name adds to the file instead of truncating it.
            FileOutputStream outputStream = new FileOutputStream(logFileName, true);
            writer = new OutputStreamWriter(outputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            writer = null;
            return false;
        }
        return true;
    }
}
