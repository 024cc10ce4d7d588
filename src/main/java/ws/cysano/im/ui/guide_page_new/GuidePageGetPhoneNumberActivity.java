/*
 * Presents a get-a-number prompt that either closes or forwards to the number purchase screen.
 * Opening it records a view event, plus an extra analytics event when the app runs with reduced
 * features. Continuing sets the guide key, starts the purchase screen with a "jumpClearTop" flag,
 * saves the post-sign-in dialog flag, logs an event and finishes; closing only finishes.
 */
package ws.cysano.im.ui.guide_page_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.db2.SettingDao;

import app.guide2.GuideKeys;

import app.analytics.Analytics;
import app.analytics.PurchaseNumberHelper;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.view.BaseActivity;

import resources.Layouts;
import resources.ViewIds;

public class GuidePageGetPhoneNumberActivity extends BaseActivity implements View.OnClickListener {
    public Button getNumberButton;

    private void initViews() {
        // The continue button reuses the nextButton id, which onClick matches on.
        getNumberButton = (Button) findViewById(ViewIds.nextButton);
        getNumberButton.setOnClickListener(this);
    }

    private void initData() {

    }

    private void goToGetNumber() {
        GuideKeys.emptyValue = GuideKeys.moreProfileGiftEnterBuyNumberKey;
        Intent intent = new Intent(this, PrivateGetAPhoneNumberActivity.class);
        intent.putExtra("jumpClearTop", true);
        startActivity(intent);
        // Saved only on continue; the close button leaves this setting untouched.
        SettingDao.saveBooleanSetting("show3ItemDialogAfterSigin", true, this);
        Analytics.logEvent("phone_number", "select_country_guide_view");
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.nextButton) {
            goToGetNumber();
        } else if (id == ViewIds.getNumberCloseButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.guidePageGetPhoneNumber);
        findViewById(ViewIds.getNumberCloseButton).setOnClickListener(this);
        initViews();
        initData();
        PurchaseNumberHelper.recordPurchaseByPrimary("choose_number_guide_view" ,"fo");
        // reducedFeatures is checked once, at creation, so only that state decides whether the
        // extra event is sent.
        if (KexinApp.getInstance().reducedFeatures) {
            Analytics.logEvent("purchase_number", "Ad_choose_number_guide_view");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the close button is the only way out other than continuing.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
