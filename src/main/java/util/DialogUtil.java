package util;

import android.content.Context;

import app.callbacks.UpdateCallback;
import app.util.DialogUtils;
import callback.ActionDialogCallback;

/**
 * The dialog shown once a number was got, as DialogUtils.showPayCompleteDialog shows it; its three
 * buttons answer the callback.
 */
public abstract class DialogUtil {

    public static void showNumberDialog(Context context, String numberText, final ActionDialogCallback callback) {
        DialogUtils.showPayCompleteDialog(context, numberText, callback == null ? null : new UpdateCallback() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }
}
