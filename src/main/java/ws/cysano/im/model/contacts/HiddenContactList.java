package ws.cysano.im.model.contacts;

public class HiddenContactList {
    public static V_HiddenContactList isEmpty(Object... a) { return null; }
    public static V_HiddenContactList size(Object... a) { return null; }
    public static class V_HiddenContactList {}
}
