/*
 * Shows a sliding banner of plan images that leads to the number purchase screen. The banner
 * starts looping every 1000 ms. The second page selection or the first drag switches it to 3000 ms
 * once, after which setLoopTime ignores further calls. The title text differs between the first
 * page and the others. Looping follows the activity lifecycle: it starts in onStart, stops in
 * onStop and is destroyed in onDestroy. The back key is consumed, so the user leaves through close
 * or continue.
 */
package ws.cysano.im.ui.guide_page_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnPageChangeListener;

import app.db2.SettingDao;

import app.analytics.PurchaseNumberHelper;

import app.guide2.GuideKeys;

import app.banner.BannerItem;
import app.banner.ImageBannerAdapter;

import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.view.BaseActivity;

import resources.Colors;
import resources.Dimens;
import resources.Layouts;
import resources.Strings;
import resources.ViewIds;

public class GuidePagePhoneNumberActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Becomes true once any interval above 1000 ms is set, and from then on the interval is
     * frozen.
     */
    public boolean loopStopped = false;
    public Banner bannerView;
    public CircleIndicator indicatorView;
    public TextView pageTitleText;
    /**
     * Counts page selections; the interval only slows from the second one on, so the first
     * reported selection keeps the 1000 ms pace.
     */
    public int pageSelectCount = 0;

    private void initViews() {
        pageTitleText = (TextView) findViewById(ViewIds.phoneGuideTitle);
        indicatorView = (CircleIndicator) findViewById(ViewIds.bannerIndicator);
        bannerView = (Banner) findViewById(ViewIds.guideBanner);
        int rlr = getResources().getDimensionPixelSize(Dimens.bannerHorizontalMargin);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // This value is passed as the banner height: 88% of the width left after both side
        // margins. For example, a 1080 px screen with 40 px margins gives (1080 - 80) * 0.88 = 880
        // px.
        int width = (int) ((screenWidth - 2 * rlr) * 0.88);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,width);
        // Applies the same side margins that were subtracted in the height calculation.
        rp.setMargins(rlr, 0, rlr, 0);
        bannerView.setLayoutParams(rp);
    }

    private void initBanner() {
        ImageBannerAdapter adapter = new ImageBannerAdapter(BannerItem.alternatePlans());
        bannerView.setAdapter(adapter).addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageSelectCount++;
                if (pageSelectCount > 1) {
                    // The first call here sets 3000 ms and freezes the interval; setLoopTime
                    // ignores the later ones.
                    setLoopTime(3000);
                }
                if(position == 0) {
                    if (pageTitleText != null) {
                        pageTitleText.setText(getText(Strings.phoneGuideFirstPageTitle));
                    }
                } else {
                    if (pageTitleText != null) {
                        pageTitleText.setText(getText(Strings.phoneGuideOtherPageTitle));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 1 is dragging in ViewPager2's constants, so a user swipe also slows the
                // loop.
                if (1 == state) {
                    setLoopTime(3000);
                }
            }
        });
        bannerView.setIndicator(indicatorView, false);
        bannerView.setIndicatorNormalColor(getResources().getColor(Colors.indicatorNormal));
        bannerView.setIndicatorSelectedColor(getResources().getColor(Colors.indicatorSelected));
        bannerView.setIndicatorNormalWidth((int) getResources().getDimension(Dimens.indicatorWidth));
        bannerView.setIndicatorSelectedWidth((int) getResources().getDimension(Dimens.indicatorWidth));
        // 1000 ms is not above the freeze threshold, so this starting value can still be replaced
        // once.
        setLoopTime(1000);
    }

    private void goToTelviVex() {
        PurchaseNumberHelper.recordPurchaseNumber("click_guide_contiune");
        GuideKeys.emptyValue = GuideKeys.moreProfileGiftEnterBuyNumberKey;
        Intent intent = new Intent(this, PrivateGetAPhoneNumberActivity.class);
        intent.putExtra("jumpClearTop", true);
        startActivity(intent);
        // Saved only when continuing; the close path records its own event and leaves this setting
        // alone.
        SettingDao.saveBooleanSetting("show3ItemDialogAfterSigin", true, this);
        finish();
    }

    public final void setLoopTime(long loopTime) {
        // The call is silently ignored when the banner is missing or the interval was already
        // frozen.
        if (bannerView != null && !loopStopped) {
            bannerView.setLoopTime(loopTime);
            // Example: 1000 and then 3000 are both applied and the second freezes the interval; a
            // later 1000 is ignored.
            if (loopTime > 1000) {
                loopStopped = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.phoneGuideCloseButton) {
            PurchaseNumberHelper.recordPurchaseNumber("click_guide_close");
            finish();
        } else if (id == ViewIds.phoneGuideContinueButton) {
            goToTelviVex();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.guidePagePhoneNumber);
        findViewById(ViewIds.phoneGuideContinueButton).setOnClickListener(this);
        findViewById(ViewIds.phoneGuideCloseButton).setOnClickListener(this);
        initViews();
        initBanner();
        PurchaseNumberHelper.recordPurchaseByPrimary("first_open_new_phone_guide", "fo");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (bannerView != null) {
            bannerView.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bannerView != null) {
            bannerView.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
