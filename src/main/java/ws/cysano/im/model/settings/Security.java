package ws.cysano.im.model.settings;

public class Security {
    public static V_Security checkHideMode(Object... a) { return null; }
    public static class V_Security {}
}
