package ws.cysano.im.util;

public class AppSwitcher {
    public static V_AppSwitcher hasActivated(Object... a) { return null; }
    public static class V_AppSwitcher {}
}
