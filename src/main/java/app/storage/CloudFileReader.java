package app.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes the small text files of the account's keys and flags, as UTF-8. A write
 * creates the folder and replaces the file; a read of a missing or unreadable file gives null.
 */
public class CloudFileReader {

    public String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public String readFile(String path) {
        return read(path);
    }

    /** Returns false when the file can't be written. */
    public boolean writeFile(String dir, String name, String content) {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean writeTextFile(String dir, String name, String content) {
        return writeFile(dir, name, content);
    }
}
