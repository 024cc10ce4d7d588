package util;

import android.content.Context;

import app.util.LoadingDialog;

/**
 * The "please wait" dialog, as LoadingDialog shows it.
 */
public class WaitDialog extends LoadingDialog {

    public WaitDialog(Context context) {
        super(context);
    }
}
