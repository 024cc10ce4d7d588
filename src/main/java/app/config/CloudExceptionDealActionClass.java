package app.config;

public class CloudExceptionDealActionClass {
    public static String CLOUD_UPLOAD_NEXT_FILE;
    public static String CLOUD_UPLOAD_RETRY_FILE;
}
