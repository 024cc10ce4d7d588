package ws.cysano.im.model;

public class KexinData {
    public static V_KexinData acceptPushNotification;
    public static V_KexinData connectStatus;
    public static V_KexinData inRegisting;
    public static V_KexinData isOnline;
    public static V_KexinData localLogin;
    public static V_KexinData getCircleList(Object... a) { return null; }
    public static V_KexinData getCurrentAuthorityId(Object... a) { return null; }
    public static V_KexinData getFriendsList(Object... a) { return null; }
    public static V_KexinData getInstance(Object... a) { return null; }
    public static V_KexinData getInviteFriendsList(Object... a) { return null; }
    public static V_KexinData getMyProfile(Object... a) { return null; }
    public static V_KexinData getNotNotifyMap(Object... a) { return null; }
    public static V_KexinData getNotificationSetting(Object... a) { return null; }
    public static V_KexinData getOtherFriendList(Object... a) { return null; }
    public static V_KexinData getRequestFriendList(Object... a) { return null; }
    public static V_KexinData setMyProfile(Object... a) { return null; }
    public static V_KexinData setNotNotifyMap(Object... a) { return null; }
    public static V_KexinData setNotificationSetting(Object... a) { return null; }
    public static class V_KexinData {}
}
