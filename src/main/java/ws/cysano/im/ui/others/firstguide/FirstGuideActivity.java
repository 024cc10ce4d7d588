/*
 * Shows a swipeable first-run guide: a ViewPager backed by WelcomePagerAdapter, plus a row of four
 * indicator images that marks the current page. onCreate sets the layout and binds the views, then
 * initPager attaches the adapter, registers this activity as page listener and opens the page
 * named by the launching intent. Selecting a page repaints the indicators, dragging shows the
 * indicator row, and other scroll states queue a delayed message on the shared handler.
 */
package ws.cysano.im.ui.others.firstguide;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import resources.DrawableIds;
import resources.LayoutIds;
import resources.ViewIds;
import app.welcome.WelcomePagerAdapter;

import ws.cysano.im.ui.view.BaseFragmentActivity;

public class FirstGuideActivity extends BaseFragmentActivity
        implements ViewPager.OnPageChangeListener {

    public ViewPager viewPager;
    public WelcomePagerAdapter pagerAdapter;
    public LinearLayout indicatorLayout;
    /**
     * Fixed at four slots by the constructor; bindViews and updateIndicators both assume indices 0
     * to 3.
     */
    public ImageView[] pageIndicators;

    public FirstGuideActivity() {
        super();
        pageIndicators = new ImageView[4];
    }

    private void initPager() {
        FragmentManager fm = getSupportFragmentManager();
        pagerAdapter = new WelcomePagerAdapter(fm);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(FirstGuideActivity.this);

        Intent extraData = getIntent();
        if (extraData != null) {
            // A missing PageIndex extra falls back to page 0, and the indicators are repainted
            // here rather than left to the page listener.
            int pageIndex = extraData.getIntExtra("PageIndex", 0);
            viewPager.setCurrentItem(pageIndex);
            updateIndicators(pageIndex);
            scheduleIndicatorHide(1000);
        }
    }

    private void bindViews() {
        viewPager = (ViewPager) findViewById(ViewIds.guide_pager);
        indicatorLayout = (LinearLayout) findViewById(ViewIds.guide_indicator_layout);
        pageIndicators[0] = (ImageView) findViewById(ViewIds.guide_indicator_0);
        pageIndicators[1] = (ImageView) findViewById(ViewIds.guide_indicator_1);
        pageIndicators[2] = (ImageView) findViewById(ViewIds.guide_indicator_2);
        pageIndicators[3] = (ImageView) findViewById(ViewIds.guide_indicator_3);
    }

    private void scheduleIndicatorHide(int delayMillis) {
        // Removing any pending message 1 first makes repeated calls restart the delay instead of
        // queuing several. For example, a call with 1000 and then one with 500 made 200 ms later
        // leave a single message, due 700 ms after the first call.
        handler.removeMessages(1);
        Message message = handler.obtainMessage(1);
        handler.sendMessageDelayed(message, delayMillis);
    }

    private void updateIndicators(int pageIndex) {
        // Indices outside 0 to 3 leave every indicator unchanged. For pageIndex 2, slot 2 gets the
        // selected drawable and slots 0, 1 and 3 get the normal one.
        if (pageIndex <= 3 && pageIndex >= 0) {
            for (int i = 0; i < 4; i++) {
                ImageView indicator = pageIndicators[i];
                int resId = (i == pageIndex) ? DrawableIds.guide_indicator_selected : DrawableIds.guide_indicator_normal;
                indicator.setImageResource(resId);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed;
        int action = event.getAction();
        // Only ACTION_DOWN counts, so the home intent starts once per press and not again on
        // ACTION_UP.
        consumed = action == KeyEvent.ACTION_DOWN;
        if (consumed && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back sends the user to the home screen
            try {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(homeIntent);
            } catch (Throwable ignored) {
            }
            // Failures to start home are swallowed, and the event still reaches the superclass, so
            // its own back handling runs too.
            consumed = super.dispatchKeyEvent(event);
        } else {
            consumed = super.dispatchKeyEvent(event);
        }
        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView. bindViews must come after it
        // and before initPager, which reads viewPager.
        requestWindowFeature(1);
        setContentView(LayoutIds.activity_first_guide);
        bindViews();
        initPager();
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        }
    };

    @Override
    public void onPageScrollStateChanged(int stateChangeIndex) {
        // State 1 is ViewPager.SCROLL_STATE_DRAGGING, which shows the indicator row. Settling and
        // idle states queue message 1 after 500 ms.
        if (stateChangeIndex == 1) {
            indicatorLayout.setVisibility(View.VISIBLE);
        } else {
            scheduleIndicatorHide(500);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        updateIndicators(position);
    }

}
