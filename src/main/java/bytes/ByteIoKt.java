/*
 * Static helpers that only forward: the InputStream-to-Source wrap and the AssertionError check go
 * to ByteIoHelper, and buffering a Source goes to SourceFactory.
 */
package bytes;

import java.io.InputStream;

public abstract class ByteIoKt {

    public static final boolean isAndroidAssertionError(AssertionError assertionError) {
        return ByteIoHelper.isAndroidAssertionError(assertionError);
    }


    public static final Source source(InputStream inputStream) {
        return ByteIoHelper.source(inputStream);
    }

    public static final BufferedSource buffer(Source source) {
        return SourceFactory.buffer(source);
    }


}
