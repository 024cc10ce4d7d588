package app.config;

/**
 * The cloud actions a cloud error dialog answers with (FilePaths' categories): go on with the next
 * file of an upload, or try the download again.
 */
public abstract class CloudExceptionDealActionClass {

    public static final int CLOUD_UPLOAD_NEXT_FILE = 1;
    public static final int CLOUD_UPLOAD_RETRY_FILE = 2;
}
