package ws.cysano.im.dll;

public class CircleMemberTableOperation {
    public static V_CircleMemberTableOperation getCircleMembersList(Object... a) { return null; }
    public static V_CircleMemberTableOperation getMemberUserIdArray(Object... a) { return null; }
    public static class V_CircleMemberTableOperation {}
}
