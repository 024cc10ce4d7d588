/*
 * Offers import from contacts, add contact, or cancel, and returns RESULT_OK with an intent naming
 * the next activity and a type code. The code depends on the caller's isVisible flag:
 * ContactsActivity gets 4 when visible, otherwise 1. ImportContactsActivity gets 2 when visible,
 * otherwise 3. Cancel and dialog dismissal just finish without setting a result.
 */
package ws.cysano.im.ui.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.analytics.Analytics;
import app.dialog2.ListPickerDialog;
import resources.StringIds;

import ws.cysano.im.ui.view.BaseActivity;

public class PullInContactsActivity extends BaseActivity {

    public ListPickerDialog dialog;

    public boolean visible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (intent != null) {
            // The flag defaults to false when the extra is missing or no intent is present, which
            // selects type 1 or 3.
            visible = intent.getBooleanExtra("isVisible", false);
        }
        dialog = new ListPickerDialog(this, new PullInDialogClickListener());
        dialog.setItems(new String[]{
                getResources().getString(StringIds.importFromContactsOption),
                getResources().getString(StringIds.addContactOption),
                getResources().getString(StringIds.cancel)
        });
        dialog.show();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }


    public class PullInDialogClickListener implements DialogInterface.OnClickListener {

        public Intent resultIntent = null;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The index follows the item order set in onCreate. Index 2 (cancel) falls to the
            // default branch, so no result is set. The activity finishes afterwards in every case.
            switch (which) {
                case 0:
                    Analytics.logCategoryEvent(PullInContactsActivity.this, "Friends", "私密联系人_从通讯录导入", null, 0L);
                    // The returned intent is only data for the caller to start; this activity
                    // starts nothing itself.
                    resultIntent = new Intent(PullInContactsActivity.this, ContactsActivity.class);
                    if (visible) {
                        resultIntent.putExtra("type", 4);
                    } else {
                        resultIntent.putExtra("type", 1);
                    }

                    setResult(RESULT_OK, resultIntent);
                    break;
                case 1:
                    Analytics.logCategoryEvent(PullInContactsActivity.this, "Friends", "私密联系人_添加联系人", null, 0L);
                    resultIntent = new Intent(PullInContactsActivity.this, ImportContactsActivity.class);
                    if (visible) {
                        resultIntent.putExtra("type", 2);
                    } else {
                        resultIntent.putExtra("type", 3);
                    }
                    setResult(RESULT_OK, resultIntent);
                    break;
                default:
                    break;
            }

            finish();
        }
    }
}
