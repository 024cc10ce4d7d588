/*
 * Reports whether the app session is idle and, when it is not, shows a message dialog and logs the
 * current stack trace.
 */
package app.chat.support;

import android.content.Context;

import app.core2.AppSession;
import app.core2.FileLogger;
import app.dialog2.MessageDialog;
import app.resources.ResourceIds3;

public abstract class PromptHelper {
    public static boolean checkAndPrompt(Context context) {
        AppSession session = AppSession.getInstance();
        if (!session.isIdle) {
            MessageDialog dialog = new MessageDialog(context);
            dialog.setTitle(ResourceIds3.promptTitle);
            dialog.showMessage(ResourceIds3.promptMessage);
            dialog.setExtraButton(ResourceIds3.promptButton, null);
            dialog.show();

            FileLogger.logStackTrace();
        }
        // A false result means the dialog was just shown.
        return session.isIdle;
    }
}
