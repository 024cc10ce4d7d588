package ws.cysano.im.util;

public class Utils {
    public static class V_Utils {}
}
