/*
 * Offers a four-entry photo menu in a dialog with no title bar and hands the choice back to the
 * caller. The first three entries finish with RESULT_OK and the extra "result" set to
 * "choosePhoto", "chooseHiddenPhoto" or "takePhoto". The cancel entry, or cancelling the dialog,
 * finishes without setting a result.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import dialogs.ListDialog;

import resources.StringRes;

import ws.cysano.im.ui.view.BaseActivity;

public class PasswordAddPhotoActivity extends BaseActivity {

    public ListDialog choiceDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        choiceDialog = new ListDialog(this, new PhotoChoiceListener());
        // Without this listener, dismissing the dialog would leave a blank activity open.
        choiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        choiceDialog.showItems(new String[] { getResources().getString(StringRes.choose_photo),
                getResources().getString(StringRes.choose_hidden_photo), getResources().getString(StringRes.take_photo),
                getResources().getString(StringRes.cancel) });
        choiceDialog.show();
    }

    public class PhotoChoiceListener implements DialogInterface.OnClickListener {
        public Intent resultIntent = null;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Case numbers are positions in the showItems array, so reordering those strings means
            // renumbering these cases. Index 3 (cancel) only finishes.
            switch (which) {
                case 0:
                    resultIntent = new Intent();
                    resultIntent.putExtra("result", "choosePhoto");
                    setResult(RESULT_OK, resultIntent);
                    break;
                case 1:
                    resultIntent = new Intent();
                    resultIntent.putExtra("result", "chooseHiddenPhoto");
                    setResult(RESULT_OK, resultIntent);
                    break;
                case 2:
                    resultIntent = new Intent();
                    resultIntent.putExtra("result", "takePhoto");
                    setResult(RESULT_OK, resultIntent);
                    break;
            }
            finish();
        }

    }
}
