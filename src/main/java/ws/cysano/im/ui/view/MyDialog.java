package ws.cysano.im.ui.view;

public class MyDialog extends android.app.Dialog {
    public MyDialog(android.content.Context context) { super(context); }
}
