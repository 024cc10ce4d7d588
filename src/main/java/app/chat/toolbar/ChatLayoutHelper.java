/*
 * Static helpers that rearrange the chat title bar and its tip views between portrait and
 * landscape, and show or hide those tips. Orientation is read from ChatBackgroundHelper.minWidth
 * compared with the portrait constant, not from the live configuration. applyLayoutForOrientation
 * sets the shared pieces and always ends by calling applyMenuLayout. That method acts only for
 * chatType 10 and places the titles and tip views for that case.
 */
package app.chat.toolbar;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.chat.support.ChatBackgroundHelper;

import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.ClickRightMenuRelativelayout;

public abstract class ChatLayoutHelper {

    /**
     * Acts only in portrait with a non-null activity and offlineTipView. True calls
     * setToolbarVisibility with false, which shows the offline and busy tips and hides the calling
     * and dialing tips. Otherwise the offline tip shows only when currentKey is
     * "fromPhoneActivity".
     */
    public static void setPanelVisibility(ChatListViewActivity activity, boolean showPanel) {
        if (activity != null && activity.offlineTipView != null
                && ChatBackgroundHelper.minWidth == Configuration.ORIENTATION_PORTRAIT) {
            if (showPanel) {
                setToolbarVisibility(activity, false);
            } else if ("fromPhoneActivity".equals(activity.currentKey)) {
                activity.offlineTipView.setVisibility(View.VISIBLE);
            } else {
                activity.offlineTipView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Portrait shows leftLayout and hides rightLayout, and landscape does the opposite. Both
     * branches give centerLayout full width, centre bottomPanel vertically, and put
     * rightMenuLayout at the parent's right edge with chat_user_background_padding. Portrait pads
     * all four sides, while landscape sets top and bottom padding to 0.
     */
    public static void applyLayoutForOrientation(RelativeLayout leftLayout,
                                                  RelativeLayout rightLayout,
                                                  RelativeLayout centerLayout,
                                                  ChatListViewActivity activity) {
        if (ChatBackgroundHelper.minWidth == Configuration.ORIENTATION_PORTRAIT) {
            leftLayout.setVisibility(View.VISIBLE);
            rightLayout.setVisibility(View.GONE);
            centerLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            activity.getResources().getDimensionPixelSize(DimenRes.chat_sendbtn_text_left_margin);
            int padding = activity.getResources().getDimensionPixelSize(DimenRes.chat_user_background_padding);
            RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
            activity.bottomPanel.setPadding(padding, padding, padding, padding);
            activity.bottomPanel.setLayoutParams(rightParams);
            RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            menuParams.addRule(RelativeLayout.CENTER_VERTICAL);
            activity.rightMenuLayout.setPadding(padding, padding, padding, padding);
            activity.rightMenuLayout.setLayoutParams(menuParams);
        } else {
            leftLayout.setVisibility(View.GONE);
            rightLayout.setVisibility(View.VISIBLE);
            centerLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            int padding = activity.getResources().getDimensionPixelSize(DimenRes.chat_user_background_padding);
            RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
            activity.bottomPanel.setPadding(padding, 0, padding, 0);
            activity.bottomPanel.setLayoutParams(rightParams);
            RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            menuParams.addRule(RelativeLayout.CENTER_VERTICAL);
            activity.rightMenuLayout.setPadding(padding, 0, padding, 0);
            activity.rightMenuLayout.setLayoutParams(menuParams);
        }
        // Runs in both orientations after the general layout, so for chatType 10 the visible left
        // or right layout then also gets its centred placement.
        applyMenuLayout(leftLayout, rightLayout, centerLayout, activity);
    }

    /**
     * True hides the offline and busy tips and shows the calling and dialing tips; false does the
     * reverse. Each view is null-checked on its own, so a missing one is skipped while the rest
     * still change, and a null activity changes nothing.
     */
    public static void setToolbarVisibility(ChatListViewActivity activity, boolean isSecret) {
        if (activity != null) {
            if (isSecret) {
                if (activity.offlineTipView != null) {
                    activity.offlineTipView.setVisibility(View.GONE);
                }
                if (activity.busyTipView != null) {
                    activity.busyTipView.setVisibility(View.GONE);
                }
                if (activity.callingTipView != null) {
                    activity.callingTipView.setVisibility(View.VISIBLE);
                }
                if (activity.dialingTipView != null) {
                    activity.dialingTipView.setVisibility(View.VISIBLE);
                }
            } else {
                if (activity.offlineTipView != null) {
                    activity.offlineTipView.setVisibility(View.VISIBLE);
                }
                if (activity.busyTipView != null) {
                    activity.busyTipView.setVisibility(View.VISIBLE);
                }
                if (activity.callingTipView != null) {
                    activity.callingTipView.setVisibility(View.GONE);
                }
                if (activity.dialingTipView != null) {
                    activity.dialingTipView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Both branches set the same right-menu selector, so only the clickable flags change, and the
     * layout and button always get the same value.
     */
    public static void setClickableState(ClickRightMenuRelativelayout menuLayout, Button actionButton, boolean clickable) {
        if (clickable) {
            menuLayout.setClickable(true);
            actionButton.setClickable(true);
            actionButton.setBackgroundResource(ResourceIds.selector_toolbar_right_menu);
        } else {
            menuLayout.setClickable(false);
            actionButton.setClickable(false);
            actionButton.setBackgroundResource(ResourceIds.selector_toolbar_right_menu);
        }
    }

    /**
     * Returns at once unless activity is non-null and chatType is exactly 10. Portrait centres
     * leftLayout between title_left_layout and title_right_layout and spans chatTitleView22 across
     * the parent. Landscape does the same with rightLayout and a wrap-width chatTitleView3.
     */
    public static void applyMenuLayout(RelativeLayout leftLayout,
                                        RelativeLayout rightLayout,
                                        RelativeLayout centerLayout,
                                        ChatListViewActivity activity) {
        if (activity == null || 10 != activity.chatType) {
            return;
        }

        if (ChatBackgroundHelper.minWidth == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            leftParams.addRule(RelativeLayout.LEFT_OF, ResourceIds2.title_right_layout);
            leftParams.addRule(RelativeLayout.RIGHT_OF, ResourceIds2.title_left_layout);
            leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
            leftLayout.setGravity(Gravity.CENTER);
            leftLayout.setLayoutParams(leftParams);

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // While isInitialized is false, the title is also pinned to the parent top.
            if (!activity.isInitialized) {
                titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            activity.chatTitleView22.setGravity(Gravity.CENTER);
            activity.chatTitleView22.setLayoutParams(titleParams);

            // While not initialized, offlineTipView is centred below title_portrait_text and
            // shown; once initialized it is hidden.
            if (!activity.isInitialized) {
                RelativeLayout.LayoutParams tipParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                tipParams.addRule(RelativeLayout.CENTER_VERTICAL);
                tipParams.addRule(RelativeLayout.BELOW, ResourceIds2.title_portrait_text);
                activity.offlineTipView.setGravity(Gravity.CENTER);
                activity.offlineTipView.setLayoutParams(tipParams);
                activity.offlineTipView.setVisibility(View.VISIBLE);
            } else {
                activity.offlineTipView.setVisibility(View.GONE);
            }
            // The early return keeps the landscape placement below from also running in portrait.
            return;
        }

        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightParams.addRule(RelativeLayout.LEFT_OF, ResourceIds2.title_right_layout);
        rightParams.addRule(RelativeLayout.RIGHT_OF, ResourceIds2.title_left_layout);
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightLayout.setGravity(Gravity.CENTER);
        rightLayout.setLayoutParams(rightParams);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        if (!activity.isInitialized) {
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        activity.chatTitleView3.setGravity(Gravity.CENTER);
        activity.chatTitleView3.setLayoutParams(titleParams);

        // While not initialized, busyTipView sits right of title_landscape_text with a left margin
        // of chat_bottom_layout_height, but its visibility is left as it was; once initialized it
        // is hidden.
        if (!activity.isInitialized) {
            RelativeLayout.LayoutParams tipParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tipParams.addRule(RelativeLayout.CENTER_VERTICAL);
            tipParams.addRule(RelativeLayout.RIGHT_OF, ResourceIds2.title_landscape_text);
            tipParams.leftMargin = activity.getResources().getDimensionPixelSize(DimenRes.chat_bottom_layout_height);
            activity.busyTipView.setLayoutParams(tipParams);
        } else {
            activity.busyTipView.setVisibility(View.GONE);
        }
    }
}
