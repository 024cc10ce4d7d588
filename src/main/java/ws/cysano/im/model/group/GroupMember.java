package ws.cysano.im.model.group;

/**
 * One member of a group (circle): its kexin id, user id, shown name and photo id.
 */
public class GroupMember {
    public long kexinID;
    public long userID;
    public String name;
    public long phoId;
}
