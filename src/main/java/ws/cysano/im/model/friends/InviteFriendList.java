package ws.cysano.im.model.friends;

public class InviteFriendList {
    public static V_InviteFriendList delFriend(Object... a) { return null; }
    public static V_InviteFriendList getFriend(Object... a) { return null; }
    public static V_InviteFriendList getFriendByPhone(Object... a) { return null; }
    public static class V_InviteFriendList {}
}
