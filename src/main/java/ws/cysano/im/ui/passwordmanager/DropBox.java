/*
 * Shows a two-entry list dialog with no title bar and reports the user's choice back to the
 * caller. Picking the first entry finishes with RESULT_OK and the extra "result" set to
 * "downdropbox". Any other pick, or cancelling the dialog, finishes without setting a result.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import dialogs.ListDialog;

import resources.StringRes;

import ws.cysano.im.ui.view.BaseActivity;

public class DropBox extends BaseActivity {
    public ListDialog choiceDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        choiceDialog = new ListDialog(this, new DownloadChoiceListener());
        // Cancelling by back or an outside touch must also close the activity, because it has no
        // content view of its own and would otherwise stay open empty.
        choiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        choiceDialog.showItems(new String[] { getResources().getString(StringRes.download_from_dropbox),
                getResources().getString(StringRes.cancel) });
        choiceDialog.show();
    }

    public class DownloadChoiceListener implements DialogInterface.OnClickListener {
        public Intent resultIntent = null;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The cases follow the order of the array passed to showItems. Index 1 ("cancel") has
            // no case, so it only finishes.
            switch (which) {
                case 0:
                    resultIntent = new Intent();
                    resultIntent.putExtra("result", "downdropbox");
                    setResult(RESULT_OK, resultIntent);
                    break;
            }
            finish();
        }

    }
}
