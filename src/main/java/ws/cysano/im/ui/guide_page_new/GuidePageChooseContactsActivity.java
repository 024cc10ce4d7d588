/*
 * Offers two ways forward, getting a private number or adding a friend, and opens each for a
 * result under request code 0. When either child returns RESULT_OK, this screen passes RESULT_OK
 * to its own caller and closes; any other outcome leaves it open. The number path is blocked with
 * a toast while the gift trial manager reports it is not idle.
 */
package ws.cysano.im.ui.guide_page_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import app.guide2.GuideKeys;

import app.analytics.Analytics;
import app.analytics.PurchaseNumberHelper;

import app.util.CMTracer;

import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

import app.telvivex.gift.GiftTrialManager;

import resources.Layouts;
import resources.Strings;
import resources.ViewIds;

public class GuidePageChooseContactsActivity extends BaseActivity implements View.OnClickListener {
    public TextView firstOptionText;
    public TextView secondOptionText;

    private void initViews() {
        firstOptionText = (TextView) findViewById(ViewIds.contactsFirstOptionText);
        secondOptionText = (TextView) findViewById(ViewIds.contactsSecondOptionText);
    }

    private void initData() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both buttons share request code 0, so a success from either screen ends this one in the
        // same way.
        if (0 == requestCode && RESULT_OK == resultCode) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.getTelviVexButton) {
            // A busy trial manager stops the flow before any key is set or any event is logged.
            if (!GiftTrialManager.getInstance().isIdle()) {
                CMTracer.info("GuidePageChooseContactsActivity", "can not enter TelviVex");
                Toast.makeText(this, getString(Strings.cannotEnterTelviVex), Toast.LENGTH_SHORT).show();
                return;
            }
            // The key goes into the shared static GuideKeys field before the purchase screen
            // starts, so it is already in place when that screen opens.
            GuideKeys.emptyValue = GuideKeys.msgToOneEnterBuyNumberKey;
            Analytics.logEvent("message", "get_now_button_click");
            PurchaseNumberHelper.recordPurchaseByPrimary("sms_to_select_country_view", "ss");
            Intent intent = new Intent();
            intent.setClass(this, PrivatePhoneNumberManagerActivity.class);
            startActivityForResult(intent, 0);
        } else if (id == ViewIds.addFriendButton) {
            Intent intent = new Intent();
            intent.setClass(this, AddFriendActivity.class);
            startActivityForResult(intent, 0);
        } else if (id == ViewIds.titleBackButton) {
            // Closes without setting a result, which leaves the caller with Android's default
            // canceled result.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.guidePageChooseContacts);
        findViewById(ViewIds.titleBackButton).setOnClickListener(this);
        findViewById(ViewIds.getTelviVexButton).setOnClickListener(this);
        findViewById(ViewIds.addFriendButton).setOnClickListener(this);
        setTitleText(getString(Strings.chooseContactsTitle));
        initViews();
        initData();
    }
}
