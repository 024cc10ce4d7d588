/*
 * Guide screen whose single button starts a flow for adding private contacts.
 * PullInContactsActivity is opened first, and the "type" it returns chooses the next screen: 3
 * opens AddContactsActivity and 1 opens ImportContactsActivity. When either of those finishes with
 * RESULT_OK, an updatePrivateContactInfo broadcast is sent so other screens can refresh. Request
 * codes 105 to 107 tie each result back to its step.
 */
package ws.cysano.im.ui.newfriends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.core3.BroadcastActions;

import app.util.ClickGuard;
import app.util.SoftKeyboardUtil;

import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.ImportContactsActivity;
import ws.cysano.im.ui.contacts.PullInContactsActivity;
import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class AddPrivateContactGuideActivity extends BaseActivity implements View.OnClickListener {
    public final int requestPullIn = 100;
    public final int requestAddContacts = 101;
    public final int requestCode102 = 102;
    public final int requestCode103 = 103;
    public final int requestCode104 = 104;
    public final int requestPullInResult = 105;
    public final int requestAddContactsResult = 106;
    public final int requestImportContactsResult = 107;
    public String from;
    public Button contactButton;
    public TextView hintText;
    public final int requestCode109 = 109;
    public final int requestCode110 = 110;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the app is not yet initialized, creation stops before any layout is set, so views and
        // the "from" extra are never read.
        if (!super.isAppInitialized()) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.j_add_private_contact_guide);

        setTitleText(getString(StringIds.me_add_private_contact));
        initViews();
        readFromExtra();
    }

    private void readFromExtra() {
        from = getIntent().getStringExtra("from");
    }

    private void initViews() {
        contactButton = (Button) findViewById(ViewIds.btn_contact_me);
        contactButton.setOnClickListener(this);
        findViewById(ViewIds.back_img_layout).setOnClickListener(this);
        hintText = (TextView) findViewById(ViewIds.index_hint);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestPullInResult:
                if (data != null) {
                    // The type defaults to -1 when absent; that value, and any value other than 1
                    // or 3, ends the flow without opening another screen.
                    int 来源 = data.getIntExtra("type", -1);
                    if (来源 == 3) {
                        Intent intent = new Intent(AddPrivateContactGuideActivity.this, AddContactsActivity.class);
                        // "Contacts" is passed as false to AddContactsActivity; its effect lies in
                        // that activity.
                        intent.putExtra("Contacts", false);
                        startActivityForResult(intent, requestAddContactsResult);
                    } else if (来源 == 1) {
                        Intent intent = new Intent(AddPrivateContactGuideActivity.this,
                                ImportContactsActivity.class);
                        startActivityForResult(intent, requestImportContactsResult);
                    }
                }
                break;
            case requestAddContactsResult:
            case requestImportContactsResult:
                if (resultCode == RESULT_OK) {
                    BroadcastActions.sendBroadcast(BroadcastActions.updatePrivateContactInfo, this);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.back_img_layout) {
            // The keyboard is hidden before finishing so it does not stay open over the previous
            // screen.
            SoftKeyboardUtil.hideKeyboard(this);
            this.finish();
        } else if (id == ViewIds.btn_contact_me) {
            // Only the contact button is guarded against rapid repeat taps, so a double tap cannot
            // launch PullInContactsActivity twice. Back is never blocked.
            if (ClickGuard.isFastClick()) {
                return;
            }

            Intent intent = new Intent(this, PullInContactsActivity.class);
            // "isVisible" is set to false for PullInContactsActivity, whose result returns to this
            // screen as requestPullInResult.
            intent.putExtra("isVisible", false);
            startActivityForResult(intent, requestPullInResult);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
