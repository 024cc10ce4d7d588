package app.core.base.ui.dialog;

import android.content.Context;
import android.view.View;

import app.dialog2.MessageDialog;

/**
 * The message dialog of the payment screens, as MessageDialog shows it: a title, a message and
 * one button.
 */
public class CommonDialog extends MessageDialog {

    public CommonDialog(Context context) {
        super(context);
    }

    public void setMessage(int resId) {
        showMessage(resId);
    }

    public void setMessage(String message) {
        showMessageText(message);
    }

    /** The one button of the dialog; it closes the dialog after the listener. */
    public void setPositiveButton(int resId, View.OnClickListener listener) {
        setExtraButton(resId, listener);
    }
}
