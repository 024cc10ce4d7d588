package app.io;

import java.io.Closeable;

public abstract class Closeables {

    /**
     * Does nothing for a null closeable. When e is non-null, a failure in close() is added to e as
     * suppressed and is not rethrown. Otherwise it propagates unwrapped, checked or not.
     */
    public static final void closeWithSuppressed(
            Closeable $this$closeWithSuppressed,
            Throwable $this$closeWithSuppressed_e) {
        try {
            if ($this$closeWithSuppressed != null) {
                if ($this$closeWithSuppressed_e == null) {
                    $this$closeWithSuppressed.close();
                } else {
                    try {
                        $this$closeWithSuppressed.close();
                    } catch (Throwable suppressed) {
                        $this$closeWithSuppressed_e.addSuppressed(suppressed);
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
