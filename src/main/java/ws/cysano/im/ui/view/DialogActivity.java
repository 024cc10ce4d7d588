package ws.cysano.im.ui.view;

public class DialogActivity extends android.app.Activity {
}
