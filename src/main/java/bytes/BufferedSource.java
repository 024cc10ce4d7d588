/*
 * Read-side buffered source that is also a ReadableByteChannel, adding byte-count requests, access
 * to its Buffer, option selection and draining into a Sink.
 */
package bytes;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 *
 * BufferedSource 接口，带缓冲地从数据源中读取数据
 */
public interface BufferedSource extends Source, ReadableByteChannel {

    boolean request(long byteCount) throws IOException;

    Buffer buffer();

    long drainTo(Sink sink) throws IOException;

    int select(Options options) throws IOException;

    long readAllBuffer(Sink sink) throws IOException;
}
