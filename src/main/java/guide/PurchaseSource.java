package guide;

/**
 * Where the purchase under way was started from.
 */
public abstract class PurchaseSource {

    public static final String fromFriends = "friends";

    public static String entry;
}
