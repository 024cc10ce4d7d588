package client.app.core.util;

public class LoadingDialog {
    public static V_LoadingDialog LayoutIds;
    public static V_LoadingDialog StyleIds;
    public static V_LoadingDialog ViewIds;
    public static V_LoadingDialog dismiss(Object... a) { return null; }
    public static V_LoadingDialog isShowing(Object... a) { return null; }
    public static V_LoadingDialog setCancelable(Object... a) { return null; }
    public static V_LoadingDialog setCanceledOnTouchOutside(Object... a) { return null; }
    public static V_LoadingDialog show(Object... a) { return null; }
    public static class V_LoadingDialog {}
}
