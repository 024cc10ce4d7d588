package a1;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the EXIF tags of a picture, as the platform's ExifInterface does.
 */
public class ExifReader extends ExifInterface {

    public ExifReader(String path) throws IOException {
        super(path);
    }

    public ExifReader(InputStream in) throws IOException {
        super(in);
    }
}
