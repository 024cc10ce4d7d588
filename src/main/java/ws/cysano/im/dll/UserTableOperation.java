package ws.cysano.im.dll;

public class UserTableOperation {
    public static V_UserTableOperation AppSession;
    public static V_UserTableOperation StringHelper;
    public static V_UserTableOperation deleteUserById(Object... a) { return null; }
    public static V_UserTableOperation getUserList(Object... a) { return null; }
    public static class V_UserTableOperation {}
}
