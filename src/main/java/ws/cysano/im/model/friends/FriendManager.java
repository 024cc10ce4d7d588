package ws.cysano.im.model.friends;

public class FriendManager {
    public static V_FriendManager sendInviteMessage(Object... a) { return null; }
    public static class V_FriendManager {}
}
