package ws.cysano.im.model.friends;

public class FriendList {
    public static V_FriendList addFriendToCache(Object... a) { return null; }
    public static V_FriendList addUnConfirmFriend(Object... a) { return null; }
    public static V_FriendList get(Object... a) { return null; }
    public static V_FriendList getFriend(Object... a) { return null; }
    public static V_FriendList size(Object... a) { return null; }
    public static class V_FriendList {}
}
