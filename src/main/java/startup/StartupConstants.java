package startup;

/**
 * metadataKey is a string resource id that discoverInitializers resolves with getString.
 */
public abstract class StartupConstants {

    /**
     * String resource whose value marks the initializers in the provider's metadata.
     */
    public static int metadataKey = 2131821469;
}
