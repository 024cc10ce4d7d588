package ws.cysano.im.util.comm;

public class AlphaLinerLayout {
    public static V_AlphaLinerLayout setVisibility(Object... a) { return null; }
    public static class V_AlphaLinerLayout {}
}
