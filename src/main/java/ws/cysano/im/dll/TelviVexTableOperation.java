package ws.cysano.im.dll;

public class TelviVexTableOperation {
    public static V_TelviVexTableOperation queryWhiteList(Object... a) { return null; }
    public static V_TelviVexTableOperation updateWhiteList(Object... a) { return null; }
    public static class V_TelviVexTableOperation {}
}
