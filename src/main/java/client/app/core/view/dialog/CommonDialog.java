package client.app.core.view.dialog;

public class CommonDialog {
    public static V_CommonDialog show(Object... a) { return null; }
    public static class V_CommonDialog {}
}
