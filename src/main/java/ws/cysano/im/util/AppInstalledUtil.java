package ws.cysano.im.util;

public class AppInstalledUtil {
    public static V_AppInstalledUtil cysanoDataHasMigrate(Object... a) { return null; }
    public static V_AppInstalledUtil hasInstalledCmn(Object... a) { return null; }
    public static V_AppInstalledUtil isCmnApp(Object... a) { return null; }
    public static V_AppInstalledUtil isCysaNoApp(Object... a) { return null; }
    public static V_AppInstalledUtil isVaultApp(Object... a) { return null; }
    public static class V_AppInstalledUtil {}
}
