/*
 * Builds the chat emoji panel inside the activity: it looks up the tab views, sizes and shows them
 * for the current orientation, routes their clicks to the activity, and fills three emoji grid
 * pages held in a ScrollLayout whose page changes light one of three page indicators. findTabViews
 * must run before setupViews, applyHiddenTabsLayout or the width methods, since these use the tab
 * fields without looking them up. Grid and bottom-bar sizing take orientation from
 * ChatBackgroundHelper.minWidth, while the tab width methods read the resources' current
 * configuration. After release the activity is null.
 */
package app.chat.toolbar;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adapters.EmojiGridAdapter;

import app.chat.support.ChatBackgroundHelper;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.layout.ScrollLayout;

public class ChatEmojiPanel {

    // One row of emoji codes per page; the last entry of each page is its delete key
    public static String[][] portraitEmojiCodes = { { "\\ue415", "\\ue056", "\\ue057", "\\ue414", "\\ue405",
            "\\ue106", "\\ue418", "\\ue417", "\\ue40d", "\\ue40a", "\\ue404", "\\ue105", "\\ue409", "\\ue40e",
            "\\ue402", "\\ue108", "\\ue403", "\\ue058", "\\ue407", "\\ue401", "delete1" }, {
            "\\ue40f", "\\ue411", "\\ue416", "\\ue05a", "\\ue419", "\\ue00e", "\\ue421", "\\ue41c", "\\ue022",
            "\\ue023", "\\ue034", "\\ue10b", "\\ue054", "\\ue306", "\\ue110", "\\ue305", "\\ue04a", "\\ue04c",
            "\\ue04b", "\\ue048", "delete2" }, { "\\ue045", "\\ue43f", "\\ue120", "\\ue340", "\\ue34b",
            "\\ue046", "\\ue047", "\\ue345", "\\ue348", "\\ue30f", "\\ue03c", "\\ue445", "\\ue11b", "\\ue448",
            "\\ue329", "\\ue01d", "\\ue42e", "", "", "", "delete3" }, };

    /**
     * Equals the 21 entries in each portrait page row; with the 7 grid columns set in
     * setupEmojiGrids, a page lays out as 3 rows.
     */
    public static int portraitColumnCount = 21;
    /**
     * Equals the 22 entries in each landscape page row; 11 grid columns give 2 rows per page.
     */
    public static int landscapeColumnCount = 22;
    /**
     * Holds the same codes in the same order as portraitEmojiCodes, re-split into 22-entry pages,
     * so each page boundary moves forward and the last page has six empty entries before its
     * delete entry instead of three.
     */
    public static String[][] landscapeEmojiCodes = { { "\\ue415", "\\ue056", "\\ue057", "\\ue414", "\\ue405",
            "\\ue106", "\\ue418", "\\ue417", "\\ue40d", "\\ue40a", "\\ue404", "\\ue105", "\\ue409", "\\ue40e",
            "\\ue402", "\\ue108", "\\ue403", "\\ue058", "\\ue407", "\\ue401", "\\ue40f", "delete1" }, {
            "\\ue411", "\\ue416", "\\ue05a", "\\ue419", "\\ue00e", "\\ue421", "\\ue41c", "\\ue022", "\\ue023",
            "\\ue034", "\\ue10b", "\\ue054", "\\ue306", "\\ue110", "\\ue305", "\\ue04a", "\\ue04c", "\\ue04b",
            "\\ue048", "\\ue045", "\\ue43f", "delete2" }, { "\\ue120", "\\ue340", "\\ue34b", "\\ue046", "\\ue047",
            "\\ue345", "\\ue348", "\\ue30f", "\\ue03c", "\\ue445", "\\ue11b", "\\ue448", "\\ue329", "\\ue01d",
            "\\ue42e", "", "", "", "", "", "", "delete3" }, };

    /**
     * findTabViews fills tabFirst through tabEighth, and only applyHiddenTabsLayout fills
     * tabNinth. Field order does not follow the ids: tabFirst holds fifth_panel_layout, tabFourth
     * holds first_panel_layout and tabFifth holds fourth_panel_layout.
     */
    public RelativeLayout tabFirst, tabSecond, tabThird, tabFourth, tabFifth, tabSixth, tabSeventh, tabEighth,
            tabNinth;

    public LinearLayout leftPanel;
    public LinearLayout rightPanel;
    public ImageView emojiIconView;
    public ImageView leftIcon;
    public ImageView rightIcon;
    public TextView leftLabel;
    public TextView rightLabel;
    /**
     * Pages through the three emoji grids; set by setupEmojiGrids.
     */
    public ScrollLayout emojiScrollLayout;

    public ChatListViewActivity activity;
    /**
     * Page-change callback created in setupEmojiGrids; it passes the new page index to
     * highlightTab.
     */
    public ScrollLayout.OnScrollToScreenListener scrollListener;

    public ChatEmojiPanel(ChatListViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Needs findTabViews to have run. Steps run in this order: the onInit hook, tab widths,
     * chatType-based hiding, click wiring, then the grids. The activity, which must implement
     * View.OnClickListener for these calls to compile, receives every click.
     */
    public void setupViews() {
        onInit();
        updateTabWidths();
        hideTabIfNeeded();

        // All eight panel tabs send their clicks to the activity; tabNinth is not in this list.
        int[] listeners = { ResourceIds2.fifth_panel_layout, ResourceIds2.second_panel_layout,
                ResourceIds2.third_panel_layout, ResourceIds2.first_panel_layout, ResourceIds2.fourth_panel_layout,
                ResourceIds2.sixth_panel_layout, ResourceIds2.seventh_panel_layout,
                ResourceIds2.eighth_panel_layout };
        for (int listener : listeners) {
            activity.findViewById(listener).setOnClickListener(activity);
        }

        setupEmojiGrids();

        // The three page indicators are clickable too; highlightTab later restyles these same
        // three ids.
        int[] layouts = { ResourceIds2.tab_first_view, ResourceIds2.tab_two_view, ResourceIds2.tab_three_view };
        for (int layout : layouts) {
            activity.findViewById(layout).setOnClickListener(activity);
        }
    }

    /**
     * Each lookup runs against the activity's current content view, so call this after that view
     * is set.
     */
    public void findTabViews() {
        tabSecond = (RelativeLayout) activity.findViewById(ResourceIds2.second_panel_layout);
        tabSixth = (RelativeLayout) activity.findViewById(ResourceIds2.sixth_panel_layout);
        tabFirst = (RelativeLayout) activity.findViewById(ResourceIds2.fifth_panel_layout);
        tabThird = (RelativeLayout) activity.findViewById(ResourceIds2.third_panel_layout);
        tabFifth = (RelativeLayout) activity.findViewById(ResourceIds2.fourth_panel_layout);
        tabFourth = (RelativeLayout) activity.findViewById(ResourceIds2.first_panel_layout);
        tabSeventh = (RelativeLayout) activity.findViewById(ResourceIds2.seventh_panel_layout);
        tabEighth = (RelativeLayout) activity.findViewById(ResourceIds2.eighth_panel_layout);

        leftPanel = (LinearLayout) activity.findViewById(ResourceIds2.left_panel_layout);
        rightPanel = (LinearLayout) activity.findViewById(ResourceIds2.right_panel_layout);
    }

    public void findEmojiIconView() {
        emojiIconView = (ImageView) activity.findViewById(ResourceIds2.iv_toolbar_emoji);
    }

    /**
     * Reduced layout: rightPanel goes beside leftPanel, with top padding of
     * chat_bottom_layout_height and twice that at the bottom. tabFirst and tabThird get half
     * width, and every other tab, tabNinth included, is hidden. Clicks on the two remaining tabs,
     * fifth_panel_layout and third_panel_layout, are then wired to the activity again.
     */
    public void applyHiddenTabsLayout() {
        int padding = activity.getResources().getDimensionPixelSize(DimenRes.chat_bottom_layout_height);
        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, ResourceIds2.left_panel_layout);
        rightPanel.setPadding(0, padding, 0, padding * 2);
        rightPanel.setLayoutParams(params);

        // Uses tabFirst and tabThird, so findTabViews must have run.
        updateHalfWidthTabs();

        tabSecond.setVisibility(View.GONE);
        tabSixth.setVisibility(View.GONE);
        tabFifth.setVisibility(View.GONE);
        tabFourth.setVisibility(View.GONE);
        tabSeventh.setVisibility(View.GONE);
        tabEighth.setVisibility(View.GONE);
        tabNinth = (RelativeLayout) activity.findViewById(ResourceIds2.tab_ninth_view);
        tabNinth.setVisibility(View.GONE);

        int[] listeners = { ResourceIds2.fifth_panel_layout, ResourceIds2.third_panel_layout };
        for (int listener : listeners) {
            activity.findViewById(listener).setOnClickListener(activity);
        }
    }

    /**
     * Any non-zero chatType hides tabEighth; nothing in this class shows it again.
     */
    public final void hideTabIfNeeded() {
        if (activity != null && activity.chatType != 0) {
            tabEighth.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the four views up on first use, or again whenever any cached one is null. True marks
     * the left (talk) side with the selected icon and a white label and gives the right label
     * btn_bg_color; false swaps them, so exactly one label is white.
     */
    public void updateTabTheme(boolean selected) {
        if (leftIcon == null || rightIcon == null || leftLabel == null || rightLabel == null) {
            leftIcon = (ImageView) activity.findViewById(ResourceIds2.left_icon_view);
            rightIcon = (ImageView) activity.findViewById(ResourceIds2.right_icon_view);
            leftLabel = (TextView) activity.findViewById(ResourceIds2.left_label_view);
            rightLabel = (TextView) activity.findViewById(ResourceIds2.right_label_view);
        }
        if (selected) {
            leftIcon.setBackgroundResource(ResourceIds.bottom_talk_selected);
            leftLabel.setTextColor(activity.getResources().getColor(ColorRes.white));
            rightIcon.setBackgroundResource(ResourceIds.bottom_expression);
            rightLabel.setTextColor(activity.getResources().getColor(ColorRes.btn_bg_color));
        } else {
            leftIcon.setBackgroundResource(ResourceIds.bottom_talk);
            leftLabel.setTextColor(activity.getResources().getColor(ColorRes.btn_bg_color));
            rightIcon.setBackgroundResource(ResourceIds.bottom_expression_selected);
            rightLabel.setTextColor(activity.getResources().getColor(ColorRes.white));
        }
    }

    /**
     * Portrait height is chat_emoji_height plus app_4dp, and landscape height is
     * chat_viewpager_height_landscape alone. Width always matches the parent, and the new params
     * replace any earlier ones on activity.bottomLayout.
     */
    public final void updateBottomBarLayout() {
        RelativeLayout.LayoutParams layoutParams;
        // Orientation here comes from the minWidth field compared with the portrait constant, not
        // from the live configuration.
        if (Configuration.ORIENTATION_PORTRAIT == ChatBackgroundHelper.minWidth) {
            int height = activity.getResources().getDimensionPixelSize(DimenRes.chat_emoji_height)
                    + activity.getResources().getDimensionPixelSize(DimenRes.app_4dp);
            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        } else {
            int height = activity.getResources().getDimensionPixelSize(DimenRes.chat_viewpager_height_landscape);
            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        }
        activity.bottomLayout.setLayoutParams(layoutParams);
    }

    /**
     * Resizes the bottom bar first, then gives the scroll layout a height of app_260dp in portrait
     * or app_65dp otherwise, below a fixed top margin.
     */
    public void setupEmojiGrids() {
        updateBottomBarLayout();

        int height = Configuration.ORIENTATION_PORTRAIT == ChatBackgroundHelper.minWidth ? activity.getResources()
                .getDimensionPixelOffset(DimenRes.app_260dp) : activity.getResources().getDimensionPixelOffset(
                DimenRes.app_65dp);
        int topMargin = activity.getResources().getDimensionPixelOffset(DimenRes.chat_viewpager_top_margin);

        emojiScrollLayout = (ScrollLayout) activity.findViewById(ResourceIds2.vp_toolbar_emoji);
        RelativeLayout.LayoutParams scrollLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        scrollLayoutParams.setMargins(0, topMargin, 0, 0);
        emojiScrollLayout.setLayoutParams(scrollLayoutParams);

    // Each page change calls highlightTab with the new page index, so the indicators follow
    // swipes.
    scrollListener = new ScrollLayout.OnScrollToScreenListener() {
        @Override
            public void doAction(int whichScreen) {
                highlightTab(whichScreen);
        }
    };
        emojiScrollLayout.setOnScrollToScreen(scrollListener);

        // Starts on page 0, the first grid.
        emojiScrollLayout.setDefaultScreen(0);

        if (Configuration.ORIENTATION_PORTRAIT == ChatBackgroundHelper.minWidth) {
            int[] gridIds = { ResourceIds2.emoji_grid_view1, ResourceIds2.emoji_grid_view2,
                    ResourceIds2.emoji_grid_view3 };
            int index = 0;
            // The order of gridIds must match the row order of the code table.
            for (int gridId : gridIds) {
                GridView gridView = (GridView) activity.findViewById(gridId);
                // 7 columns over 21 entries gives 3 full rows per page.
                gridView.setNumColumns(7);
                // Java evaluates arguments left to right, so the row is read with index before
                // index++ passes that same value and then increments. The first grid gets row 0
                // and page 0, the next gets row 1 and page 1. The adapter also gets the two static
                // values the tab width methods divide.
                gridView.setAdapter(new EmojiGridAdapter(activity, activity.inputEditText, portraitEmojiCodes[index],
                        ChatListViewActivity.initUnreadBanner, ChatListViewActivity.pendingSendCount, index++));
            }
        } else {
            int[] gridIds = { ResourceIds2.emoji_grid_view1, ResourceIds2.emoji_grid_view2,
                    ResourceIds2.emoji_grid_view3 };
            int index = 0;
            for (int gridId : gridIds) {
                GridView gridView = (GridView) activity.findViewById(gridId);
                // 11 columns over 22 entries gives 2 full rows per page.
                gridView.setNumColumns(11);
                gridView.setAdapter(new EmojiGridAdapter(activity, activity.inputEditText, landscapeEmojiCodes[index],
                        ChatListViewActivity.initUnreadBanner, ChatListViewActivity.pendingSendCount, index++));
            }
        }
    }

    /**
     * Must be the last call: afterwards every method except hideTabIfNeeded dereferences the null
     * activity and throws NullPointerException.
     */
    public void release() {
        activity = null;
    }

    /**
     * Uses the integer half of initUnreadBanner in portrait or of pendingSendCount otherwise; for
     * example, 1080 gives 540. Only tabFirst and tabThird change, and both share one params
     * object.
     */
    public void updateHalfWidthTabs() {
        int width;
        // Unlike the grid code, orientation here comes from the resources' current configuration.
        if (Configuration.ORIENTATION_PORTRAIT == activity.getResources().getConfiguration().orientation) {
            width = ChatListViewActivity.initUnreadBanner / 2;
        } else {
            width = ChatListViewActivity.pendingSendCount / 2;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        tabFirst.setLayoutParams(params);
        tabThird.setLayoutParams(params);
    }

    /**
     * Portrait puts leftPanel on top with chat_bottom_layout_height top padding and stacks
     * rightPanel below it with app_50dp top padding and double that at the bottom; each tab is a
     * quarter of initUnreadBanner (1080 gives 270). Landscape sets both panels to
     * chat_emoji_height plus app_6dp, side by side and vertically centred, and each tab is an
     * eighth of pendingSendCount (1920 gives 240). Integer division drops remainders.
     */
    public void updateTabWidths() {
        int width;
        if (Configuration.ORIENTATION_PORTRAIT == activity.getResources().getConfiguration().orientation) {
            int padding = activity.getResources().getDimensionPixelSize(DimenRes.chat_bottom_layout_height);
            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            leftPanel.setPadding(0, padding, 0, 0);
            leftPanel.setLayoutParams(params);

            int rightPadding = activity.getResources().getDimensionPixelSize(DimenRes.app_50dp);
            RelativeLayout.LayoutParams rightParams;
            rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rightParams.addRule(RelativeLayout.BELOW, ResourceIds2.left_panel_layout);
            rightPanel.setPadding(0, rightPadding, 0, rightPadding * 2);
            rightPanel.setLayoutParams(rightParams);

            width = ChatListViewActivity.initUnreadBanner / 4;
        } else {
            int height = activity.getResources().getDimensionPixelSize(DimenRes.chat_emoji_height)
                    + activity.getResources().getDimensionPixelSize(DimenRes.app_6dp);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
            leftPanel.setPadding(0, 0, 0, 0);
            leftPanel.setLayoutParams(params);
            leftPanel.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
            rightParams.addRule(RelativeLayout.RIGHT_OF, ResourceIds2.left_panel_layout);
            rightPanel.setPadding(0, 0, 0, 0);
            rightPanel.setLayoutParams(rightParams);
            rightPanel.setGravity(Gravity.CENTER_VERTICAL);
            width = ChatListViewActivity.pendingSendCount / 8;
        }
        // tabNinth is not resized here; the eight tabs below share this single params object.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        tabSecond.setLayoutParams(params);
        tabSixth.setLayoutParams(params);
        tabFirst.setLayoutParams(params);
        tabThird.setLayoutParams(params);
        tabFifth.setLayoutParams(params);
        tabFourth.setLayoutParams(params);
        tabSeventh.setLayoutParams(params);
        tabEighth.setLayoutParams(params);
    }

    /**
     * position is a page index: 0, 1 and 2 select the matching indicator and set the other two to
     * normal, while any other value, such as 3 or -1, sets all three to normal.
     */
    public final void highlightTab(int position) {
        int[] layouts = { ResourceIds2.tab_first_view, ResourceIds2.tab_two_view, ResourceIds2.tab_three_view };
        int counter = 0;
        for (int layout : layouts) {
            // counter++ compares before it increments, so the first layout is tested against 0.
            if (position == counter++) {
                activity.findViewById(layout).setBackgroundResource(ResourceIds.emoji_seat_selected);
            } else {
                activity.findViewById(layout).setBackgroundResource(ResourceIds.emoji_seat_normal);
            }
        }
    }

    /**
     * Empty here; setupViews runs it before any tab sizing.
     */
    public void onInit() {
    }
}
