package ws.cysano.im.dll;

public class MyProfileTableOperation {
    public static V_MyProfileTableOperation deleteMyProfile(Object... a) { return null; }
    public static V_MyProfileTableOperation getProfileCount(Object... a) { return null; }
    public static V_MyProfileTableOperation readProfile(Object... a) { return null; }
    public static V_MyProfileTableOperation readProfileVersion(Object... a) { return null; }
    public static V_MyProfileTableOperation setMyProfile(Object... a) { return null; }
    public static V_MyProfileTableOperation updateHeadPic(Object... a) { return null; }
    public static V_MyProfileTableOperation updateMyProfile(Object... a) { return null; }
    public static V_MyProfileTableOperation updateMyProfileEx(Object... a) { return null; }
    public static class V_MyProfileTableOperation {}
}
