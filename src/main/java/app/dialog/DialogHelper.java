package app.dialog;

import android.widget.EditText;
import app.dialog2.MessageDialog;

public class DialogHelper {
    public static void closeDialog(MessageDialog arg) { }
    public static void dismissDialog(MessageDialog arg) { }
    public static void hideSoftInput(EditText arg) { }
    public static void keepDialogOpen(MessageDialog arg) { }
    public static void showEmptyInputError(MessageDialog arg) { }
    public static void showInputError(MessageDialog arg) { }
    public static void showSoftInput(EditText arg) { }
}
