/*
 * Builds the three vault guide pages, hands them to a VaultGuideAdapter on the root's ViewPager,
 * and keeps the indicator dots in step with the selected page; the tip text stays hidden
 * throughout. setupPages rebuilds everything when any page is null or
 * GuideKeys.buyNumberJumpPending is set, and it clears that flag first. Otherwise it reuses the
 * current pages and only attaches the page change listener again. clearViews drops the pages so
 * that the next setupPages call rebuilds them.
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

import app.guide2.GuideKeys;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.PackageUtil;

public class VaultGuidePager {

    public ViewPager pager;
    public LinearLayout dotsLayout;

    public Activity activity;
    public VaultGuideAdapter adapter;

    public List pages;
    public RelativeLayout root;
    /**
     * Passed to the adapter as its mode; the value 3 hides the cloud item there.
     */
    public int type;

    public View firstPage;
    public View secondPage;
    public View thirdPage;
    public TextView tipText;

    public int currentPage;
    public ImageView[] dots;


    public VaultGuidePager(Activity activity,
                           RelativeLayout root,
                           int type) {
        this.activity = activity;
        this.root = root;
        this.type = type;
    }

    public final void initDots() {
        this.dotsLayout = root.findViewById(ResourceIds2.guideDotsLayout);
        this.tipText = (TextView) root.findViewById(ResourceIds2.guideTipText);
        // The dots layout must have at least three ImageView children, one for each page.
        dots = new ImageView[this.pages.size()];

        for (int i = 0; i < this.pages.size(); i++) {
            dots[i] = (ImageView) this.dotsLayout.getChildAt(i);
            dots[i].setEnabled(true);
        }

        currentPage = 0;
        dots[currentPage].setEnabled(false);

        this.dotsLayout.setVisibility(View.VISIBLE);
        // Unlike in the chat guide, the tip is hidden from the start and stays hidden on every
        // page.
        tipText.setVisibility(View.GONE);
    }

    public void setupPages() {

        //if empty just create the pages
        if (firstPage == null || secondPage == null || thirdPage == null || GuideKeys.buyNumberJumpPending) {
            // The flag is cleared before inflating, so a pending request causes a rebuild on this
            // call only.
            GuideKeys.buyNumberJumpPending = false;
            LayoutInflater inflater = LayoutInflater.from(activity);
            firstPage = inflater.inflate(ResourceIdsGroupG.vaultGuideFirstPage, null);
            secondPage = inflater.inflate(ResourceIdsGroupG.vaultGuideSecondPage, null);
            thirdPage = inflater.inflate(ResourceIdsGroupG.vaultGuideThirdPage, null);
            bindPageTexts();

            setupOptional();

            //隐藏用户的premium功能
            if (PackageUtil.isUserInactive(activity) || PackageUtil.hidesPremiumFeatures(activity)) {
                // The item is hidden on the third page, the one the adapter wires up, and the
                // adapter may hide it again when it creates that page.
                RelativeLayout btnHolder = (RelativeLayout) thirdPage.findViewById(ResourceIds2.guideCloudItem);
                btnHolder.setVisibility(View.GONE);
            }

            this.pages = new ArrayList();
            this.pages.add(firstPage);
            this.pages.add(secondPage);
            this.pages.add(thirdPage);
            this.adapter = new VaultGuideAdapter(pages, activity, type);
            // pager is assigned only here; the first call always reaches this line because the
            // pages start null.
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

    public final void bindPageTexts() {
        // All three pages use the same title and detail ids; only the title string differs, and
        // the detail view is hidden on each page.
        if (firstPage != null) {
            TextView title = (TextView) firstPage.findViewById(ResourceIds2.vaultGuideTitle);
            title.setText(ResourceIds3.vaultGuideFirstTitle);
            firstPage.findViewById(ResourceIds2.vaultGuideDetail).setVisibility(View.GONE);
        }

        if (secondPage != null) {
            TextView title = (TextView) secondPage.findViewById(ResourceIds2.vaultGuideTitle);
            title.setText(ResourceIds3.vaultGuideSecondTitle);
            secondPage.findViewById(ResourceIds2.vaultGuideDetail).setVisibility(View.GONE);
        }

        if (thirdPage != null) {
            TextView title = (TextView) thirdPage.findViewById(ResourceIds2.vaultGuideTitle);
            title.setText(ResourceIds3.vaultGuideThirdTitle);
            thirdPage.findViewById(ResourceIds2.vaultGuideDetail).setVisibility(View.GONE);
        }
    }

    // The dots are hidden on the last page
    public final void updateDots(int page) {
        // With 3 pages, selecting 0 or 1 moves the disabled dot and selecting 2 hides the dots.
        // currentPage becomes 2 either way, so going back to 1 enables dot 2 again.
        if (page >= 0 && page <= (this.pages.size() - 2) && currentPage != page) {
            this.dotsLayout.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);
            dots[page].setEnabled(false);
            dots[currentPage].setEnabled(true);
            currentPage = page;
        } else {
            if (page == this.pages.size() - 1) {
                this.dotsLayout.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);
            }
            currentPage = page;
        }
    }

    public final void setupOptional() {
    }

    /**
     * Makes the next setupPages call inflate fresh pages and create a new adapter.
     */
    public void clearViews() {
        firstPage = null;
        secondPage = null;
        thirdPage = null;
    }
}
