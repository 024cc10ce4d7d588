/*
 * Shows a guide whose texts come from GdprUtils, with a button leading to the private number
 * screen. The "from" extra is read in onCreate but used only on click, where it decides which
 * entry key is stored in GuideKeys and whether a show-once setting is saved. The number path is
 * refused with a toast while the gift trial manager is not idle; the close button just finishes.
 */
package ws.cysano.im.ui.guide_page_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import app.gdpr.GdprUtils;

import app.db2.SettingDao;

import app.guide2.GuideKeys;

import analytics.EventTracker;

import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

import app.telvivex.gift.GiftTrialManager;

import resources.Layouts;
import resources.Strings;
import resources.ViewIds;

public class GuidePageNewTelviVexActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Stays null until readFromIntent runs at the end of onCreate.
     */
    public String fromSource;

    private void readFromIntent() {
        fromSource = getIntent().getStringExtra("from");
    }

    private void initViews() {
        ((TextView)findViewById(ViewIds.telviVexGuideTitle)).setText(GdprUtils.getThirdValue(this));
        ((TextView)findViewById(ViewIds.telviVexGuideContent)).setText(GdprUtils.getFourthValue(this));
        // Hides the title bar back button. telviVexCloseButton still closes the page.
        findViewById(ViewIds.titleBackButton).setVisibility(View.GONE);
        findViewById(ViewIds.telviVexGetNowButton).setOnClickListener(this);
        findViewById(ViewIds.telviVexCloseButton).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code matches the purchase screen launch below, and a RESULT_OK is passed on
        // to this screen's caller before it closes.
        if (0 == requestCode && RESULT_OK == resultCode) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.telviVexGetNowButton) {
            // Nothing is stored or tracked while the trial manager is busy.
            if (!GiftTrialManager.getInstance().isIdle()) {
                CMTracer.info("GuidePageNewTelviVexActivity", "can not enter TelviVex");
                Toast.makeText(this, getString(Strings.cannotEnterTelviVex), Toast.LENGTH_SHORT).show();
                return;
            }
            // A null or empty "from" picks the gift entry key and sets
            // guideNewTelviVexOnceKey to true. Any other value picks the keypad key and
            // leaves that setting unchanged.
            if (StringHelper.isEmpty(fromSource)) {
                GuideKeys.emptyValue = GuideKeys.moreProfileGiftEnterBuyNumberKey;
                SettingDao.saveBooleanSetting(GuideKeys.guideNewTelviVexOnceKey, true, this);
            } else {
                GuideKeys.emptyValue = GuideKeys.callKeypadEnterBuyNumberKey;
            }
            // Tracks the click with a null label and a value of 0, after the entry key has been
            // chosen.
            EventTracker.trackEvent(this, "Private Number", "点击私密号码行事件(更多)-引导", null, 0);
            Intent intent = new Intent();
            intent.setClass(this, PrivatePhoneNumberManagerActivity.class);
            startActivityForResult(intent, 0);
            // Finishes right after starting the purchase screen, so this page does not stay behind
            // it.
            finish();
        } else if (id == ViewIds.telviVexCloseButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.guidePageNewTelviVex);
        findViewById(ViewIds.telviVexGetNowButton).setOnClickListener(this);
        findViewById(ViewIds.telviVexCloseButton).setOnClickListener(this);
        setTitleText(getString(Strings.newTelviVexTitle));
        initViews();
        // Runs last, because fromSource is only needed later, when a click arrives.
        readFromIntent();
    }
}
