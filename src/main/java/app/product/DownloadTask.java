package app.product;

/**
 * Holds the switch for the ten-letter plan names and codes that PaySubsHelper picks between. No
 * build turns it on, so the usual names are used.
 */
public class DownloadTask {
    public static boolean IS_TEN_TYPE = false;
}
