package ws.cysano.im.dll;

public class MatchedFriendTableOperation {
    public static V_MatchedFriendTableOperation deleteMatchedFriendByFieldId(Object... a) { return null; }
    public static V_MatchedFriendTableOperation deleteMatchedFriendByUserId(Object... a) { return null; }
    public static V_MatchedFriendTableOperation getMatchedFriendList(Object... a) { return null; }
    public static class V_MatchedFriendTableOperation {}
}
