package ws.cysano.im.util;

public class SolftInputUtil {
    public static V_SolftInputUtil hideSoftInputFromWindow(Object... a) { return null; }
    public static class V_SolftInputUtil {}
}
