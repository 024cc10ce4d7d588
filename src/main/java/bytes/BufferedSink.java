/*
 * Write-side buffered channel with chainable writers for one byte, a whole string or a string
 * index range, plus close, flush and channel writes.
 */
package bytes;

import java.io.Closeable;
import java.io.Flushable;
import java.nio.channels.WritableByteChannel;

public interface BufferedSink extends Closeable, Flushable, WritableByteChannel {

    BufferedSink writeStringRange(String source, int beginIndex, int endIndex);

    BufferedSink writeByte(int byteValue);

    BufferedSink writeString(String string);
}
