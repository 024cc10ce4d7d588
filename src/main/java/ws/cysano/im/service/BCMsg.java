package ws.cysano.im.service;

public class BCMsg {
    public static V_BCMsg ACTION_DELETE_INVITATE_MSG;
    public static V_BCMsg ACTION_FRIEND_RESPONSE;
    public static V_BCMsg ACTION_MISS_PSTN_PUSH_CALL;
    public static V_BCMsg ACTION_MISS_VOIP_PUSH_CALL;
    public static V_BCMsg ACTION_SIGNIN_INCOMING_PUSH_CALL;
    public static V_BCMsg ACTION_UPDATE_FRIENDS_DATA;
    public static V_BCMsg ACTION_UPDATE_GROUP;
    public static class V_BCMsg {}
}
