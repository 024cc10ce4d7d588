package ws.cysano.im.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import app.dialog2.MessageDialog;

/**
 * The app's message dialog under the names that the older screens call: title, message, an
 * optional text input, and one button or two.
 */
public class MyDialog extends MessageDialog {

    public MyDialog(Context context) {
        super(context);
    }

    public void setMessage(int resId) {
        showMessage(resId);
    }

    public void setMessage(String message) {
        showMessageText(message);
    }

    public void setSinglePositiveButton(int resId, View.OnClickListener listener) {
        setExtraButton(resId, listener);
    }

    public void setPositiveButton(int resId, View.OnClickListener listener) {
        setConfirmButton(resId, listener);
    }

    public void setNegativeButton(int resId, View.OnClickListener listener) {
        setCancelButton(resId, listener);
    }

    public EditText showEditText() {
        return showTextInput();
    }

    /** A null hint leaves the field empty of any hint. */
    public void setEditHint(String hint) {
        inputView.setHint(hint);
    }
}
