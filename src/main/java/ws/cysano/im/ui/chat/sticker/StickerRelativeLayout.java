/*
 * Builds a paged sticker picker: each group from the StickerIndex singleton becomes a GridView
 * page in a ViewPager, with a row of indicator dots under it. loadData drives the setup in a fixed
 * order: look up the child views, build the pages, build one dot per page, then attach the pager
 * adapter and page listener. Pages, dots and adapters are index-aligned lists shared by these
 * steps and by the click handler, which turns the selected page and cell into an image path. That
 * path goes to the chat activity passed to setmChatListViewActivity, which must be set before
 * loadData for the layout tweaks to run.
 */
package ws.cysano.im.ui.chat.sticker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.sticker.CacheFileUtil;
import app.premium.FeatureGate;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import sticker.PhotoLoader;
import sticker.StickerAdapter;
import sticker.StickerIndex;
import sticker.StickerPagerAdapter;
import app.chat.support.ChatBackgroundHelper;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class StickerRelativeLayout extends RelativeLayout implements AdapterView.OnItemClickListener {
    public Context context;
    public ViewPager viewPager;
    public LinearLayout indicatorLayout;
    /**
     * Each element is the List handed to one StickerAdapter, so one element becomes one grid page.
     */
    public List stickerGroups;
    /**
     * Pager pages in order: a blank view, one GridView per sticker group, then another blank view,
     * so n groups give n + 2 pages.
     */
    public ArrayList pageViews;
    /**
     * One dot per entry of pageViews at the same index, including the two hidden dots for the
     * blank pages.
     */
    public ArrayList dotViews;
    /**
     * Adapter at index i backs pager page i + 1, because page 0 is blank.
     */
    public List gridAdapters;
    public RelativeLayout downloadView;
    public RelativeLayout downloadedView;
    public RelativeLayout bottomBar;
    public Button downloadButton;
    /**
     * Index into gridAdapters for the page on screen, which is the pager position minus 1.
     */
    public int currentPage = 0;
    public ChatListViewActivity chatListActivity;
    /**
     * Holds only the loader made for the last grid, because createPages builds a new one for each
     * group.
     */
    public PhotoLoader stickerCache;

    public StickerRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public StickerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public StickerRelativeLayout(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The order matters: createDots reads pageViews from createPages, and both need the views that
     * findViews looks up.
     */
    public void loadData() {
        stickerGroups = StickerIndex.getInstance().pages;
        findViews();
        createPages();
        createDots();
        setupViewPager();
    }

    public final void createDots() {
        dotViews = new ArrayList();
        indicatorLayout.removeAllViews();
        // With 3 sticker groups there are 5 pages, so dots 0 to 4 are made, and dots 0 and 4 are
        // hidden below.
        for(int i = 0; i < pageViews.size(); i++) {
            ImageView dot = new ImageView(context);
            dot.setBackgroundResource(ResourceIds.dotNormal);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            lp.leftMargin = 10;
            lp.rightMargin = 10;
            indicatorLayout.addView(dot, lp);
            if(i == 0 || pageViews.size() - 1 == i) {
                dot.setVisibility(View.GONE);
            }
            // Dot 1 starts selected to match setupViewPager, which opens the pager on page 1.
            if(1 == i) {
                dot.setBackgroundResource(ResourceIds.dotSelected);
            }
            dotViews.add(dot);
        }
    }

    public final void createPages() {
        // Blank pages at both ends; the pager bounces back from them onto the sticker pages.
        pageViews = new ArrayList();
        View firstPage = new View(context);
        firstPage.setBackgroundColor(0);
        pageViews.add(firstPage);

        gridAdapters = new ArrayList();
        int num = 0;
        int verSpacing = 0;

        // When ChatBackgroundHelper.minWidth is 1 the grid uses 5 columns with 15 spacing,
        // otherwise 8 columns with 18.
        if(1 == ChatBackgroundHelper.minWidth) {
            num = 5;
            verSpacing = 15;
        } else {
            num = 8;
            verSpacing = 18;
        }

        for(int i = 0; i < stickerGroups.size(); i++) {
            GridView gridView = new GridView(context);
            gridView.setNumColumns(num);
            gridView.setBackgroundColor(0);
            gridView.setHorizontalSpacing(1);
            gridView.setVerticalSpacing(verSpacing);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(0);
            gridView.setPadding(0, 15, 0, 15);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gridView.setGravity(Gravity.CENTER);
            // Each group gets its own PhotoLoader, and the adapter uses that loader for its grid.
            stickerCache = new PhotoLoader(context, 0);
            StickerAdapter adapter = new StickerAdapter((List) stickerGroups.get(i), stickerCache,
                    context);
            gridView.setAdapter(adapter);
            gridAdapters.add(adapter);
            // Every grid shares this listener, and onItemClick uses currentPage to tell which grid
            // was tapped.
            gridView.setOnItemClickListener(this);
            pageViews.add(gridView);
        }

        View lastPage = new View(context);
        lastPage.setBackgroundColor(0);
        pageViews.add(lastPage);
    }

    public final void findViews() {
        viewPager = (ViewPager) findViewById(ResourceIds2.stickerViewPager);
        indicatorLayout = (LinearLayout) findViewById(ResourceIds2.stickerDotLayout);
        downloadView = (RelativeLayout) findViewById(ResourceIds2.stickerDownloadLayout);
        downloadedView = (RelativeLayout) findViewById(ResourceIds2.stickerDownloadedLayout);
        bottomBar = (RelativeLayout) findViewById(ResourceIds2.stickerBottomBar);
        downloadButton = (Button) findViewById(ResourceIds2.stickerDownloadButton);

        // updateLayoutParams reads dimension resources through the activity, so it runs only when
        // the activity was set before loadData.
        if(chatListActivity != null)
            updateLayoutParams();
    }

    public final void updateLayoutParams() {
        // Both branches replace the params of the download view and the button, which drops any
        // layout rules set in XML. The button goes below the bottom bar and is centred, and only
        // the minWidth 1 branch adds top margins from dimension resources.
        if(1 == ChatBackgroundHelper.minWidth) {
            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            params.topMargin = chatListActivity.getResources().getDimensionPixelSize(
                    DimenRes.stickerDownloadTopMargin);
            downloadView.setLayoutParams(params);

            params = new LayoutParams(
                    chatListActivity.getResources().getDimensionPixelSize(DimenRes.stickerDownloadButtonWidth),
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, ResourceIds2.stickerBottomBar);
            params.topMargin = chatListActivity.getResources().getDimensionPixelSize(
                    DimenRes.stickerDownloadButtonTopMargin);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            downloadButton.setLayoutParams(params);
        } else {
            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            downloadView.setLayoutParams(params);

            params = new LayoutParams(
                    chatListActivity.getResources().getDimensionPixelSize(DimenRes.stickerDownloadButtonWidth),
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, ResourceIds2.stickerBottomBar);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            downloadButton.setLayoutParams(params);
        }
    }

    public final void setupViewPager() {
        viewPager.setAdapter(new StickerPagerAdapter(pageViews));
        // Page 0 is blank, so the first sticker grid is page 1, which is gridAdapters index 0.
        viewPager.setCurrentItem(1);
        currentPage = 0;
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position - 1;
                updateDots(position);
                // Reaching a blank edge page bounces back to its neighbour when sticker pages exist.
                // That selection calls this listener again and corrects currentPage, which is
                // briefly -1 or n.
                if(position == 0 && dotViews.size() > 2) {
                    viewPager.setCurrentItem(position + 1);
                    ((ImageView) dotViews.get(1)).setBackgroundResource(ResourceIds.dotSelected);
                }
                // With 3 groups there are 5 dots, so reaching position 4 moves the pager back to 3
                // and marks dot 3 as selected.
                if(position == dotViews.size() - 1 && position > 1) {
                    viewPager.setCurrentItem(position - 1);
                    ((ImageView) dotViews.get(position - 1)).setBackgroundResource(ResourceIds.dotSelected);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    public final void updateDots(int index) {
        // The loop starts at 1, so dot 0 is never changed. That dot is hidden anyway.
        for(int i = 1; i < dotViews.size(); i++) {
            if(index == i) {
                ((ImageView) dotViews.get(i)).setBackgroundResource(ResourceIds.dotSelected);
            } else {
                ((ImageView) dotViews.get(i)).setBackgroundResource(ResourceIds.dotNormal);
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        Log.i("cysano", "relativelayout finished");
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The tap position is a cell within the current grid, so the adapter must match the page
        // on screen. getItem gives the image path.
        String path = (String) ((StickerAdapter) gridAdapters.get(currentPage)).getItem(position);
        // Without an activity the tap is ignored.
        if(null != chatListActivity) {
            chatListActivity.sendImageFromPath(path);
        }
    }

    public void setIsShowDownloadView() {
        // Exactly one of the two panels is shown. The downloaded panel appears only when premium
        // features are on and the cache directory is complete. findViews must have run first, or
        // these view fields are null.
        if(FeatureGate.hasPremiumFeatures() && CacheFileUtil.isCacheDirComplete()) {
            downloadView.setVisibility(View.GONE);
            downloadedView.setVisibility(View.VISIBLE);
        } else {
            downloadView.setVisibility(View.VISIBLE);
            downloadedView.setVisibility(View.GONE);
        }
    }

    public void setmChatListViewActivity(ChatListViewActivity chatListViewActivity) {
        this.chatListActivity = chatListViewActivity;
    }

}
