/*
 * Shows a guide offering a TelviVex number, with a get-now button and a close or back control. Two
 * intent extras gate it. With show3Count the screen closes with RESULT_OK once the stored show
 * count reaches 3, and each close or back press adds one to the count. With showEveryLogin it
 * closes with RESULT_OK unless the stored every-login flag is true, and get-now or close clears
 * that flag. The backBtn extra swaps the later text for a back button.
 */
package ws.cysano.im.ui.guide_page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.db2.CallPlanDao;
import app.db2.SettingDao;

import app.guide2.GuideKeys;

import app.analytics.Analytics2;
import app.core2.AppSession;
import app.util.PhoneUtils;

import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import resources.ViewIds;

public class GuidePageTelviVexActivity extends BaseActivity implements View.OnClickListener {

    public boolean showEveryLogin = false;
    public boolean show3Count = false;

    public Button closeButton;
    public TextView laterButton;
    public boolean hasBackButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.guidePageTelviVex);
        findViewById(ViewIds.telviVexGetNowBtn).setOnClickListener(this);

        initViews();
        handleIntent();
    }

    private void initViews() {
        closeButton = (Button) findViewById(ViewIds.telviVexBackBtn);
        closeButton.setOnClickListener(this);
        laterButton = (TextView) findViewById(ViewIds.telviVexCloseText);
        laterButton.setOnClickListener(this);
    }

    private void handleIntent() {
        hasBackButton = getIntent().getBooleanExtra("backBtn", false);
        // With backBtn the visible back button replaces the later text; by default the later text
        // is used.
        if(hasBackButton) {
            closeButton.setVisibility(View.VISIBLE);
            laterButton.setVisibility(View.GONE);
        }

        show3Count = getIntent().getBooleanExtra("show3Count", false);
        if(show3Count) {
            // Example: a stored count of 2 lets the guide show; closing raises it to 3, so the
            // next launch with show3Count finishes immediately.
            if(SettingDao.getIntSetting(GuideKeys.guideTelviVexShow3CountKey, this) >= 3) { // 显示3次
                setResult(RESULT_OK);
                finish();
                // Returning skips the every-login check, so only one RESULT_OK finish happens.
                return;
            }
        }

        showEveryLogin = getIntent().getBooleanExtra("showEveryLogin", false);
        if(showEveryLogin) {
            if(!SettingDao.isSettingTrue(GuideKeys.guideTelviVexEveryLoginShowKey, this)) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Counts only in show3Count mode; the analytics event fires only when the count becomes
     * exactly 3, so later increments do not repeat it.
     */
    public final void increaseShowCount() {
        if(show3Count) {
            int count = SettingDao.getIntSetting(GuideKeys.guideTelviVexShow3CountKey, this);
            count++;
            SettingDao.saveIntSetting(GuideKeys.guideTelviVexShow3CountKey, count, this);
            if(count == 3) {
                Analytics2.trackEvent(this, "Guide Page Private Number", "Guide Page Private Number Show 3 Count", null, 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case ViewIds.telviVexGetNowBtn: // 立即领取
                // A user who is not on a call plan gets no response while a phone call is in
                // progress, and the every-login flag is left unchanged.
                if (!CallPlanDao.isCallPlanUser(String.valueOf(AppSession.getInstance().getCurrentUserId())) &&
                        PhoneUtils.isInCall(this)) {
                    break;
                }

                Analytics2.trackEvent(this, "Guide Page Private Number", "get now btn", null, 0);
                if(showEveryLogin) {
                    SettingDao.saveBooleanSetting(GuideKeys.guideTelviVexEveryLoginShowKey, false, this);
                }
                Intent intent = new Intent();
                intent.setClass(this, PrivateGetAPhoneNumberActivity.class);
                intent.putExtra("jumpClearTop", true);
                startActivity(intent);
                break;

            case ViewIds.telviVexCloseText:
                increaseShowCount();
                if(showEveryLogin) {
                    SettingDao.saveBooleanSetting(GuideKeys.guideTelviVexEveryLoginShowKey, false, this);
                }
                Analytics2.trackEvent(this, "Guide Page Private Number", "close btn", null, 0);
                finish();
                break;

            // Unlike the later text, the back button counts a showing but leaves the every-login
            // flag as it is.
            case ViewIds.telviVexBackBtn:
                increaseShowCount();
                Analytics2.trackEvent(this, "Guide Page Private Number", "close btn", null, 0);
                finish();
                break;

            default:
                break;
        }
    }
}
