package ws.cysano.im.util;

public class CMProgressDialog {
    public static V_CMProgressDialog dismiss(Object... a) { return null; }
    public static V_CMProgressDialog isShowing(Object... a) { return null; }
    public static V_CMProgressDialog setCancelable(Object... a) { return null; }
    public static V_CMProgressDialog setMessage(Object... a) { return null; }
    public static V_CMProgressDialog show(Object... a) { return null; }
    public static class V_CMProgressDialog {}
}
