/*
 * Shows a list dialog offering cloud, local and other-app recovery. The choice goes back to the
 * calling activity as an int "type" extra with RESULT_OK. Cancelling the dialog finishes without
 * setting a result, so the caller receives the default RESULT_CANCELED.
 */
package ws.cysano.im.ui.login_registe;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.dialog2.ListPickerDialog;

import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds3;

public class CloudRecoverPickupActivity extends BaseActivity {
    public ListPickerDialog pickupDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // The listener only maps list positions, so the order of the array passed to setItems
        // defines what each click means.
        pickupDialog = new ListPickerDialog(this, new ResultClickListener());
        pickupDialog.setTitle(getResources().getString(ResourceIds3.cloud_recover_title));
        pickupDialog.showMessage(getResources().getString(ResourceIds3.select_recover_way));
        pickupDialog.setItems(new String[]{
                getResources().getString(ResourceIds3.cloud_recover_cloud_btn),
                getResources().getString(ResourceIds3.cloud_recover_local_btn),
                getResources().getString(ResourceIds3.restore_from_other_app)
        });

        pickupDialog.show();

        // Attached after show(). Any cancel of the dialog also closes this activity, which has no
        // content of its own.
        pickupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

    }

    public class ResultClickListener implements DialogInterface.OnClickListener {
        /**
         * One result Intent per listener. Each click adds the type extra to it before setting the
         * result.
         */
        public Intent resultIntent = new Intent();

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Positions follow the setItems order. Cloud (0) returns type 1, local (1) returns
            // type 2 and the other-app option (2) returns type 3, all with RESULT_OK.
            switch (which) {
                case 0:
                    resultIntent.putExtra("type", 1);
                    setResult(RESULT_OK, resultIntent);
                    break;
                case 1:
                    resultIntent.putExtra("type", 2);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                case 2:
                    resultIntent.putExtra("type", 3);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;

                // A position outside 0 to 2 sets no result, but the finish below still runs, so
                // the caller sees RESULT_CANCELED.
                default:
                    break;
            }
            finish();
        }
    }
}
