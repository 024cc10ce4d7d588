package app.dialog;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.dialog2.MessageDialog;

/**
 * Steps of the password dialogs: a confirm tap closes the dialog only when the input was taken,
 * else the dialog stays open with the cursor back in the field.
 */
public abstract class DialogHelper {

    /** The dialog closes when the tap that called this ends. */
    public static void dismissDialog(MessageDialog dialog) {
        if (dialog != null) {
            dialog.dismissOnConfirm = true;
        }
    }

    public static void closeDialog(MessageDialog dialog) {
        dismissDialog(dialog);
    }

    /** The dialog stays open after the tap that called this. */
    public static void keepDialogOpen(MessageDialog dialog) {
        if (dialog != null) {
            dialog.dismissOnConfirm = false;
        }
    }

    /** The input was refused: the dialog stays open and the field is selected for a new try. */
    public static void showInputError(MessageDialog dialog) {
        keepDialogOpen(dialog);
        if (dialog != null && dialog.inputView != null) {
            dialog.inputView.requestFocus();
            dialog.inputView.selectAll();
            showSoftInput(dialog.inputView);
        }
    }

    public static void showEmptyInputError(MessageDialog dialog) {
        showInputError(dialog);
    }

    public static void showSoftInput(EditText input) {
        if (input == null) {
            return;
        }
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInput(EditText input) {
        if (input == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }
}
