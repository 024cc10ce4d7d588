package ads;

/**
 * Whether the app shows ads. There is no ad service here, so it shows none.
 */
public abstract class AdConfig {

    public static boolean isAdEnabled() {
        return false;
    }
}
