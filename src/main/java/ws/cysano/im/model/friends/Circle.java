package ws.cysano.im.model.friends;

public class Circle {
    public static V_Circle AppSession;
    public static V_Circle StringHelper;
    public static V_Circle adminUserId;
    public static V_Circle authorityId;
    public static V_Circle circleId;
    public static V_Circle id;
    public static V_Circle isHidden;
    public static V_Circle isNew;
    public static V_Circle keyVersion;
    public static V_Circle name;
    public static V_Circle newFlag;
    public static V_Circle ownerId;
    public static class V_Circle {}
}
