package util;

public class WaitDialog {
    public void dismiss() { }
    public boolean isShowing() { return false; }
    public void show() { }
}
