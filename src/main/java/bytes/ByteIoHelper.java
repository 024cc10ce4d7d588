package bytes;

import java.io.InputStream;

public class ByteIoHelper {
    public static boolean isAndroidAssertionError(AssertionError arg) { return false; }
    public static Source source(InputStream arg) { return null; }
}
