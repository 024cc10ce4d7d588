/*
 * Asks the user to pick one of three options and returns the pick to the caller as a
 * "switchActivityIndex" result. Tapping an option stores 1, 2 or 3 in selectedIndex and redraws
 * the checkmarks. The next button acts only once a choice exists; it then sets the result, saves a
 * flag and finishes. The back key is consumed, so the screen can only be left through the next
 * button.
 */
package ws.cysano.im.ui.guide_page_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.gdpr.GdprUtils;

import app.db2.SettingDao;

import ws.cysano.im.ui.view.BaseActivity;

import res.Drawables;
import resources.Layouts;
import resources.ViewIds;

public class GuidePageAllActivity extends BaseActivity implements View.OnClickListener {
    public TextView subtitleText;
    public TextView titleText;
    public ImageView firstImage, secondImage, thirdImage;
    public Button nextButton;
    /**
     * 0 means nothing is chosen yet; onClick sets it to 1, 2 or 3.
     */
    public int selectedIndex = 0;

    private void initViews() {
        firstImage = (ImageView) findViewById(ViewIds.firstOptionCheck);
        secondImage = (ImageView) findViewById(ViewIds.secondOptionCheck);
        thirdImage = (ImageView) findViewById(ViewIds.thirdOptionCheck);
        nextButton = (Button) findViewById(ViewIds.nextButton);
        nextButton.setOnClickListener(this);
        titleText = (TextView) findViewById(ViewIds.guideAllTitle);
        subtitleText = (TextView) findViewById(ViewIds.guideAllSubtitle);
    }

    public final void updateUI(int index) {
        // Every call marks the next button as enabled, since a call only happens after an option
        // is picked.
        nextButton.setBackgroundResource(Drawables.nextButtonEnabled);
        if (1 == index) {
            firstImage.setBackgroundResource(Drawables.optionChecked);
            secondImage.setBackgroundResource(Drawables.optionUnchecked);
            thirdImage.setBackgroundResource(Drawables.optionUnchecked);
        } else if (2 == index) {
            firstImage.setBackgroundResource(Drawables.optionUnchecked);
            secondImage.setBackgroundResource(Drawables.optionChecked);
            thirdImage.setBackgroundResource(Drawables.optionUnchecked);
        } else {
            firstImage.setBackgroundResource(Drawables.optionUnchecked);
            secondImage.setBackgroundResource(Drawables.optionUnchecked);
            thirdImage.setBackgroundResource(Drawables.optionChecked);
        }
    }

    public final void goMainActivity() {
        Intent resultIntent = new Intent();
        // Option 1 returns 0, option 2 returns 1 and option 3 returns 3; for example, picking the
        // second option sends switchActivityIndex 1 back to the caller.
        if (1 == selectedIndex) {
            resultIntent.putExtra("switchActivityIndex", 0);
            setResult(RESULT_OK, resultIntent);
        } else if(2 == selectedIndex) {
            resultIntent.putExtra("switchActivityIndex", 1);
            setResult(RESULT_OK, resultIntent);
        } else if(3 == selectedIndex){
            resultIntent.putExtra("switchActivityIndex", 3);
            setResult(RESULT_OK, resultIntent);
        }
        // The flag is saved on every completed choice, whichever option was taken.
        SettingDao.saveBooleanSetting("show3ItemDialogAfterSigin", true, this);
        finish();
    }

    private void initTitle() {
        titleText.setText(GdprUtils.getFirstValue(this));
        subtitleText.setText(GdprUtils.getSecondValue(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.firstOption) {
            selectedIndex = 1;
            updateUI(1);
        } else if (id == ViewIds.secondOption) {
            selectedIndex = 2;
            updateUI(2);
        } else if (id == ViewIds.thirdOption) {
            selectedIndex = 3;
            updateUI(3);
        } else if (id == ViewIds.nextButton) {
            // Pressing next with nothing selected does nothing.
            if (selectedIndex > 0) {
                goMainActivity();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.guidePageAll);
        // The option rows get their listeners here; the next button gets its own in initViews.
        findViewById(ViewIds.thirdOption).setOnClickListener(this);
        findViewById(ViewIds.secondOption).setOnClickListener(this);
        findViewById(ViewIds.firstOption).setOnClickListener(this);
        initViews();
        // Must follow initViews, which assigns the text views this fills.
        initTitle();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes back, so the screen can't be dismissed without a choice.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
