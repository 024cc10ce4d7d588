package app.core.base.ui.dialog;

public class CommonDialog {
    public void show() { }
}
