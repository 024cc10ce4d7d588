package ws.cysano.im.dll;

public class FriendTableOperation {
    public static V_FriendTableOperation DatabaseManager;
    public static V_FriendTableOperation getAuthorityId(Object... a) { return null; }
    public static V_FriendTableOperation getFriend(Object... a) { return null; }
    public static class V_FriendTableOperation {}
}
