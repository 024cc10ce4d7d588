/*
 * Asks whether to send an invitation SMS through a two-item list dialog, reports the chosen item
 * to the caller as a WhichBtn extra on its own launching intent, and then finishes. Item 0 reports
 * 1 and item 1 reports 2.
 */
package ws.cysano.im.ui.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.dialog2.ListPickerDialog;
import resources.StringIds;

import ws.cysano.im.ui.view.BaseActivity;

public class PopNeedSendInviteSMSActivity extends BaseActivity {

    public ListPickerDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog = new ListPickerDialog(this, new DialogClickListener());
        dialog.showMessage(getResources().getString(StringIds.sendInviteSmsMessage));
        dialog.setItems(new String[]{
                getResources().getString(StringIds.sendInviteSmsOption),
                getResources().getString(StringIds.cancel)
        });

        dialog.show();

        // Cancelling the dialog finishes without calling setResult, so the caller gets the default
        // RESULT_CANCELED and no WhichBtn.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }


    public class DialogClickListener implements DialogInterface.OnClickListener {

        public Intent resultIntent = null;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both known items set RESULT_OK. Any other index sets no result, but every path
            // finishes.
            switch (which) {
                case 0:
                    resultIntent = getIntent();
                    resultIntent.putExtra("WhichBtn", 1);
                    setResult(RESULT_OK, resultIntent);
                    break;
                case 1:
                    resultIntent = getIntent();
                    resultIntent.putExtra("WhichBtn", 2);
                    setResult(RESULT_OK, resultIntent);
                    break;
                default:
                    break;
            }

            finish();
        }
    }
}
