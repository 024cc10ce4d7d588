/*
 * Minimal byte source, read into a Buffer by requested byte count and then closed.
 */
package bytes;

import java.io.Closeable;
import java.io.IOException;

public interface Source extends Closeable, AutoCloseable {


    long read(Buffer buffer, long byteCount) throws IOException;

    @Override
    void close() throws IOException;
}
