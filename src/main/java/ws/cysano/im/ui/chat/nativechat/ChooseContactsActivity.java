/*
 * Offers two choices: adding a friend, which is started for a result with code 0, and opening the
 * number purchase guide. When the add-friend page returns OK, this screen passes OK to its own
 * caller. It then opens the friend-request guide if GuideManager holds recorded contact numbers,
 * and finishes. The back button stays hidden unless the starting intent sets showBackBtn.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.core2.AppSession;

import app.analytics.BriveToNotifier;

import app.dialog2.MessageDialog;

import app.guide2.GuideManager;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import app.util.PhoneUtils;

import java.util.ArrayList;

import ws.cysano.im.ui.guide_page.GuidePageAddCysaNoFriendActivity;
import ws.cysano.im.ui.guide_page.GuidePageFriendRequestActivity;
import ws.cysano.im.ui.guide_page.GuidePageTelviVexActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class ChooseContactsActivity extends BaseActivity implements View.OnClickListener {
    public RelativeLayout addFriendLayout;
    public RelativeLayout buyNumberLayout;
    public Button backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.chooseContacts);
        bindViews();
        updateBackButton();
    }

    private void updateBackButton() {
        // The extra defaults to false, so without it the button keeps the visibility set by the
        // layout.
        if (this.getIntent().getBooleanExtra("showBackBtn", false)) {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews() {
        backButton = (Button) findViewById(ResourceIds2.chooseBackButton);
        backButton.setOnClickListener(this);
        addFriendLayout = (RelativeLayout) findViewById(ResourceIds2.addFriendLayout);
        addFriendLayout.setOnClickListener(this);
        buyNumberLayout = (RelativeLayout) findViewById(ResourceIds2.buyNumberLayout);
        buyNumberLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (0 == requestCode && RESULT_OK == resultCode) {
            // setResult comes before finish so the caller receives RESULT_OK.
            setResult(RESULT_OK);

            ArrayList numbers = GuideManager.loadRecordedContactNumbers();

            if (numbers != null && numbers.size() > 0) {
                Intent intent = new Intent(this, GuidePageFriendRequestActivity.class);
                // The next screen shows its back button because this extra is set.
                intent.putExtra("showBackBtn", true);
                startActivity(intent);
            }

            this.finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }// onActivityResult

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds2.addFriendLayout) {
            Intent intent = new Intent();
            intent.setClass(this, GuidePageAddCysaNoFriendActivity.class);
            this.startActivityForResult(intent, 0);
        } else if (id == ResourceIds2.buyNumberLayout) {
            // The event is logged before navigating, whichever way openTelviVexPage then goes.
            BriveToNotifier.logEvent("ppnBuy_from_chat_compose_gp");
            openTelviVexPage();
        } else if (id == ResourceIds2.chooseBackButton) {
            finish();
        }
    }

    public final void openTelviVexPage() {
        AppSession session = AppSession.getInstance();
        // When the session is idle and no phone call is active, the guide opens with the backBtn
        // extra. When idle but in a call, nothing happens. When not idle, a message dialog appears
        // instead, whose extra button has a null listener.
        if (session.isIdle) {
            if (!PhoneUtils.isInCall(this)) {
                Intent intent2 = new Intent(this, GuidePageTelviVexActivity.class);
                intent2.putExtra("backBtn", true);
                startActivity(intent2);
            }
        } else {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(ResourceIds3.dialogTitle);
            messageDialog.showMessage(ResourceIds3.dialogMessage);
            messageDialog.setExtraButton(ResourceIds3.dialogButton, null);
            messageDialog.show();
        }
    }
}
