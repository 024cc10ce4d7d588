package ws.cysano.im.model.group;

public class GroupMember {
    public static V_GroupMember kexinID;
    public static V_GroupMember name;
    public static V_GroupMember phoId;
    public static V_GroupMember userID;
    public static class V_GroupMember {}
}
