package ws.cysano.im.dll;

public class ChatGroupMessageTableOperation {
    public static V_ChatGroupMessageTableOperation getMessageUnreadCountForKexinData(Object... a) { return null; }
    public static class V_ChatGroupMessageTableOperation {}
}
