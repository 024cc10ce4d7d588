/*
 * Progress dialog built from the loadingDialog layout, keeping its text and progress bar views so
 * callers can change the message and switch between indeterminate and determinate progress.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import resources.LayoutIds;
import app.resources.StyleIds;
import resources.ViewIds;

public class LoadingDialog extends Dialog {

    public TextView messageView = null;

    public ProgressBar progressBar = null;

    public LoadingDialog(Context context) {
        super(context, StyleIds.dialogTheme);
        setContentView(LayoutIds.loadingDialog);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // Both views are looked up once here; setMessage and setIndeterminate fail on null if the
        // layout lacks these ids.
        messageView = (TextView) findViewById(ViewIds.loadingText);
        progressBar = (ProgressBar) findViewById(ViewIds.loadingProgress);
    }

    public void setMessage(String msg) {
        messageView.setText(msg);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }
}
