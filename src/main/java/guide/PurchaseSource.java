package guide;

public class PurchaseSource {
    public String entry;
    public static String fromFriends;
}
