package ws.cysano.im.model.contacts;

public class SystemContactsAccess {
    public static V_SystemContactsAccess StringHelper;
    public static V_SystemContactsAccess getCountOfContacts(Object... a) { return null; }
    public static V_SystemContactsAccess getPhotoId(Object... a) { return null; }
    public static V_SystemContactsAccess hasContactsPermission(Object... a) { return null; }
    public static class V_SystemContactsAccess {}
}
