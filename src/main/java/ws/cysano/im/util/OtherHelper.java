package ws.cysano.im.util;

public class OtherHelper {
    public static V_OtherHelper checkNetworkStatusForInitAndGiveMsg(Object... a) { return null; }
    public static V_OtherHelper getBackupDbFiles(Object... a) { return null; }
    public static V_OtherHelper restoreDb(Object... a) { return null; }
    public static V_OtherHelper setNeedOnline(Object... a) { return null; }
    public static V_OtherHelper startDisconnectCounter(Object... a) { return null; }
    public static class V_OtherHelper {}
}
