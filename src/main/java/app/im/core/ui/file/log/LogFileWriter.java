package app.im.core.ui.file.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Appends a time-stamped line to a log file of a folder, creating both as needed. */
public abstract class LogFileWriter {

    public static boolean write(String dir, String fileName, String text) {
        if (dir == null || fileName == null) {
            return false;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder, fileName), true), StandardCharsets.UTF_8)) {
            out.write(stamp + " " + text + "\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
