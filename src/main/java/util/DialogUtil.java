package util;

import android.content.Context;

import app.callbacks.UpdateCallback;
import app.util.DialogUtils;

/**
 * The dialog shown once a number was got, as DialogUtils.showPayCompleteDialog shows it.
 */
public abstract class DialogUtil {

    public static void showNumberDialog(Context context, String numberText, UpdateCallback callback) {
        DialogUtils.showPayCompleteDialog(context, numberText, callback);
    }
}
