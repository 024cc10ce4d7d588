/*
 * Builds the three pages of the chat guide or the other-screen guide, hands them to a
 * ChatGuideAdapter on the root's ViewPager, and keeps the indicator dots and tip text in step with
 * the selected page. setupPages must run before any dot update, because it creates the pages, the
 * adapter, the pager and the dots array. Later calls reuse the existing pages unless one of them
 * is missing or a one-shot buy-number flag in GuideKeys asks for a rebuild. The page change
 * listener is attached again on every call, and it drives updateDots.
 */
package app.guide;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.gdpr.GdprUtils;
import app.guide2.GuideKeys;
import app.guide2.GuideManager;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.util.PackageUtil;

import ws.cysano.im.ui.chat.nativechat.ChatActivity;

public class ChatGuidePager {

    public ViewPager pager;
    public LinearLayout dotsLayout;

    public Activity activity;
    public ChatGuideAdapter adapter;

    public List pages;
    public RelativeLayout root;
    /**
     * Guide kind: 0 selects the chat pages and the chat buy-number flag, just as a ChatActivity
     * host does; it is also passed on as the adapter's mode.
     */
    public int type;

    /**
     * Set on each rebuild from GuideManager.isNorthAmericaOrUk; it picks the premium third page
     * and becomes the adapter's fromGuide flag.
     */
    public boolean showPremium;

    public View firstPage;
    public View secondPage;
    public View thirdPage;
    public TextView tipText;

    /**
     * Index of the page whose dot is disabled; a disabled dot marks the current page.
     */
    public int currentPage;
    public ImageView[] dots;

    public ChatGuidePager(Activity activity,
                          RelativeLayout root,
                          int type) {
        this.activity = activity;
        this.root = root;
        this.type = type;
    }

    public final void initDots() {
        this.dotsLayout = root.findViewById(ResourceIds2.guideDotsLayout);
        this.tipText = (TextView) root.findViewById(ResourceIds2.guideTipText);
        // Expects the dots layout to hold at least one ImageView child per page; with 3 pages,
        // children 0 to 2 are used.
        dots = new ImageView[this.pages.size()];

        for (int i = 0; i < this.pages.size(); i++) {
            dots[i] = (ImageView) this.dotsLayout.getChildAt(i);
            dots[i].setEnabled(true);
        }

        currentPage = 0;
        // Page 0 starts as the current page, so its dot is the only disabled one.
        dots[currentPage].setEnabled(false);

        this.dotsLayout.setVisibility(View.VISIBLE);
        tipText.setVisibility(View.VISIBLE);
    }

    public void setupPages() {
        boolean showKeypadRemove = false;
        if (activity instanceof ChatActivity || type == 0) {
            // The one-shot flag is read and cleared in the same step, so a pending buy-number
            // request forces a rebuild on this call only.
            showKeypadRemove = GuideKeys.buyNumberChatPending;
            GuideKeys.buyNumberChatPending = false;
        } else {
            showKeypadRemove = GuideKeys.buyNumberKeypadPending;
            GuideKeys.buyNumberKeypadPending = false;
        }

        //if empty just create the pages
        if (firstPage == null || secondPage == null || thirdPage == null || showKeypadRemove) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            if (activity instanceof ChatActivity || type == 0) {
                firstPage = inflater.inflate(ResourceIdsGroupG.guideChatFirstPage, null);
                bindChatIntroTexts();
            } else {
                firstPage = inflater.inflate(ResourceIdsGroupG.guideOtherFirstPage, null);
                bindOtherIntroTexts();
            }
            secondPage = inflater.inflate(ResourceIdsGroupG.guideSecondPage, null);
            showPremium = GuideManager.isNorthAmericaOrUk(activity);
            if (showPremium) {
                thirdPage = inflater.inflate(ResourceIdsGroupG.guidePremiumThirdPage, null);
                bindPremiumTexts();
            } else {
                thirdPage = inflater.inflate(ResourceIdsGroupG.guideThirdPage, null);
            }

            setupOptional();
            setupListeners();

            //隐藏用户的premium功能
            if (PackageUtil.isUserInactive(activity) || PackageUtil.hidesPremiumFeatures(activity)) {
                // Here the cloud item is looked up on the second page, while the adapter looks it
                // up within the whole pager container.
                RelativeLayout btnHolder = (RelativeLayout) secondPage.findViewById(ResourceIds2.guideCloudItem);
                btnHolder.setVisibility(View.GONE);
            }

            this.pages = new ArrayList();
            if (firstPage != null) this.pages.add(firstPage);
            if (secondPage != null) this.pages.add(secondPage);
            if (thirdPage != null) this.pages.add(thirdPage);
            // The adapter receives this same list instance, so both classes read the same pages.
            this.adapter = new ChatGuideAdapter(pages, activity, type, showPremium);
            pager = (ViewPager) root.findViewById(ResourceIds2.guideViewPager);
            pager.setAdapter(adapter);

            initDots();
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int page) {
                updateDots(page);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    public final void bindOtherIntroTexts() {
        ((TextView) firstPage.findViewById(ResourceIds2.otherIntroLine1)).setText(GdprUtils.getEleventhValue(activity));
        ((TextView) firstPage.findViewById(ResourceIds2.otherIntroLine2)).setText(GdprUtils.getTwelfthValue(activity));
        ((TextView) firstPage.findViewById(ResourceIds2.otherIntroLine3)).setText(GdprUtils.getThirteenthValue(activity));
    }

    public final void bindChatIntroTexts() {
        TextView text1 = (TextView) firstPage.findViewById(ResourceIds2.chatIntroLine1);
        TextView text2 = (TextView) firstPage.findViewById(ResourceIds2.chatIntroLine2);
        TextView text3 = (TextView) firstPage.findViewById(ResourceIds2.chatIntroLine3);
        text1.setText(GdprUtils.getSixthValue(activity));
        text2.setText(GdprUtils.getSeventhValue(activity));
        text3.setText(GdprUtils.getEighthValue(activity));
    }

    public final void bindPremiumTexts() {
        ((TextView) thirdPage.findViewById(ResourceIds2.premiumPageLine1)).setText(GdprUtils.getNinthValue(activity));
        ((TextView) thirdPage.findViewById(ResourceIds2.premiumPageLine2)).setText(GdprUtils.getTenthValue(activity));
    }

    public final void setupOptional() {
    }

    // The dots and tip are hidden on the last page
    public final void updateDots(int page) {
        // With 3 pages, selecting page 0 or 1 shows the dots and tip and moves the disabled dot,
        // while page 2 takes the else branch and hides both. currentPage is still set to 2, so
        // going back to page 1 enables dot 2 and shows the dots again.
        if (page >= 0 && page <= (this.pages.size() - 2) && currentPage != page) {
            this.dotsLayout.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.VISIBLE);
            dots[page].setEnabled(false);
            dots[currentPage].setEnabled(true);
            currentPage = page;
        } else {
            if (page == this.pages.size() - 1) {
                this.dotsLayout.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);
            }
            // Also runs when page equals currentPage, and the dots are then left unchanged.
            currentPage = page;
        }
    }

    public final void setupListeners() {
    }
}
