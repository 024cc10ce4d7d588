/*
 * Supplies the pages of the chat or call guide to a ViewPager and handles the taps on its last
 * page. When the last page is created, its next button and premium item rows are wired up. The
 * next button records that the matching guide was shown, then opens either the private number
 * manager or the add-friend screen. The premium rows open either the cloud premium screen or a
 * per-feature premium screen. The host activity's type and the mode number each select a branch on
 * their own, and the page list is the caller's own instance.
 */
package app.guide;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import app.alerts.PremiumCloudFlow;
import app.analytics.Analytics2;
import app.core3.BroadcastActions;
import app.db2.SettingDao;
import app.gdpr.GdprUtils;
import app.guide2.GuideKeys;
import app.premium.FeatureGate;
import app.resources.ResourceIds2;
import app.util.PackageUtil;

import ws.cysano.im.ui.call.CallHistoryManagerActivity;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.guide_page.version2.GuidePageTelviVexNewActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudPremiumActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;

public class ChatGuideAdapter extends PagerAdapter implements View.OnClickListener {
    /**
     * @Fields pages :PagerView's Item Pager Views
     */
    public List pages;
    public Activity activity;
    /**
     * Guide kind chosen by the caller, as handleNextAction reads it: 0 is chat, 1 is call, 2 is
     * friends and 3 is vault.
     */
    public int mode;
    /**
     * ChatGuidePager passes its showPremium flag here, so this is true only when the premium third
     * page was inflated; it decides whether the next button goes to the buy-number path.
     */
    public boolean fromGuide;

    /* constructor */
    public ChatGuideAdapter(List pages, Activity activity, int fromMode, boolean fromGuide) {
        this.mode = fromMode;
        this.pages = pages;
        this.activity = activity;
        this.fromGuide = fromGuide;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inserts the view at child index 0; the same view object is returned below, so
        // isViewFromObject can match it by identity.
        container.addView((View) pages.get(position), 0);

        // Only the last page carries the next button and the premium rows, so listeners are bound
        // only when that page is created (position 2 when there are 3 pages); the lookups search
        // the whole container, which now includes this page.
        if (position == pages.size() - 1) {
            Button btn = (Button) container.findViewById(ResourceIds2.guideChatNextButton);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleNextAction();
                }
            });
            bindCloudButton(container);
            bindPremiumItems(container);
        }

        return pages.get(position);
    }

    private void bindCloudButton(ViewGroup container) {
        if (PackageUtil.supportsCloudPremium(activity)) {
            RelativeLayout cloudBtn = (RelativeLayout) container.findViewById(ResourceIds2.guideCloudItem);
            cloudBtn.setVisibility(View.VISIBLE);
            cloudBtn.setOnClickListener(this);
        }

        // This check runs after the show check, so for an inactive user or hidden premium features
        // the cloud item ends up GONE even when cloud premium is supported.
        if (PackageUtil.isUserInactive(activity) || PackageUtil.hidesPremiumFeatures(activity)) {
            RelativeLayout cloudBtn = (RelativeLayout) container.findViewById(ResourceIds2.guideCloudItem);
            cloudBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Here only the phone line, extension and auto-keep rows get this adapter as their listener;
     * the cloud row gets it in bindCloudButton, and only when cloud premium is supported.
     */
    private void bindPremiumItems(ViewGroup container) {
        RelativeLayout phoneline = (RelativeLayout) container.findViewById(ResourceIds2.guidePhoneLineItem);
        phoneline.setOnClickListener(this);

        RelativeLayout extension = (RelativeLayout) container.findViewById(ResourceIds2.guideExtensionItem);
        extension.setOnClickListener(this);
        RelativeLayout autokeep = (RelativeLayout) container.findViewById(ResourceIds2.guideAutoKeepItem);
        autokeep.setOnClickListener(this);
    }

    private void handleNextAction() {
        // The branches are tested in order, so the first match wins; for example, a ChatActivity
        // host with mode 1 takes the chat branch.
        if ((activity instanceof ChatActivity) || mode == 0) {
            // The show-once flag is saved before any navigation, so it is stored whichever screen
            // opens next.
            SettingDao.saveBooleanSetting(GuideKeys.guideMsg3ViewShowOnceKey, true, activity);
            // The chat path also requires canBuyTelviVex; the call path needs only fromGuide.
            if (fromGuide && GdprUtils.canBuyTelviVex()) {
                // Puts the chat entry key into the shared GuideKeys.emptyValue before the manager
                // screen is started, and sends an analytics event under the Private Number
                // category.
                GuideKeys.emptyValue = GuideKeys.msgEnterBuyNumberKey;
                Analytics2.sendEvent(activity, "Private Number", "私密号码—消息界面购买引导点击", null, 0);
                openTelviVexManager();
            } else {
                openAddFriend();
            }
        } else if ((activity instanceof CallHistoryManagerActivity) || mode == 1) {
            SettingDao.saveBooleanSetting(GuideKeys.guideCall3ViewShowOnceKey, true, activity);
            if (fromGuide) {
                GuideKeys.emptyValue = GuideKeys.callEnterBuyNumberKey;
                Analytics2.sendEvent(activity, "Private Number", "私密号码—电话界面购买引导点击", null, 0);
                openTelviVexManager();
            } else {
                openAddFriend();
            }
        } else if ((activity instanceof FriendActivity) || mode == 2) {
            // the friends guide has no follow-up action
        } else if ((activity instanceof SafeboxActivity) || mode == 3) {
            // The vault guide does not navigate; it only broadcasts the vault view-change action.
            BroadcastActions.sendBroadcast("action_guide_page_vault_view_change", activity);
        }

    }

    private void openTelviVexManager() {
        Intent intent = new Intent();
        intent.setClass(activity, PrivatePhoneNumberManagerActivity.class);
        activity.startActivity(intent);
    }

    public final void openAddFriend() {
        Intent intent = new Intent();
        intent.setClass(activity, AddFriendActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) pages.get(position));
    }

    @Override
    public int getCount() {
        // A null page list gives zero pages instead of throwing.
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == ResourceIds2.guideCloudItem) {
            //open Cloud Premium
            if (PremiumCloudFlow.getInstance().shouldUseCloudPremium()) {
                Intent intent = new Intent(activity, AdvancedVersionCloudPremiumActivity.class);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, PremiumFeaturesChlidActivity.class);
                intent.putExtra("Premium_feature_guide_type", "ClickItem");
                intent.putExtra("Premium_feature_guide_child_type", FeatureGate.FEATURE_TYPES[0]);
                activity.startActivityForResult(intent, 65283);
            }
        } else if (id == ResourceIds2.guidePhoneLineItem) {
            openPremiumFeature(FeatureGate.FEATURE_TYPES[1]);
        } else if (id == ResourceIds2.guideExtensionItem) {
            openPremiumFeature(FeatureGate.FEATURE_TYPES[2]);
        } else if (id == ResourceIds2.guideVaultItem) {
            openPremiumFeature(FeatureGate.FEATURE_TYPES[3]);
        } else if (id == ResourceIds2.guideAutoKeepItem) {
            openPremiumFeature(FeatureGate.FEATURE_TYPES[4]);
        } else if (id == ResourceIds2.guideTextCorrectItem) {
            openPremiumFeature(FeatureGate.FEATURE_TYPES[5]);
        } else if (id == ResourceIds2.guideStartButton) {
            //close the activity
            if (activity instanceof GuidePageTelviVexNewActivity) {
                // The start button closes the screen only when it is hosted by
                // GuidePageTelviVexNewActivity.
                activity.finish();
            }
        }
    }

    private void openPremiumFeature(String premium_feature) {
        // When the cloud flow is active, the feature key is ignored and the cloud premium screen
        // opens; otherwise the feature screen opens with guide type ClickItem and the given key as
        // the child type.
        if (PremiumCloudFlow.getInstance().shouldUseCloudPremium()) {
            Intent intent = new Intent(activity, AdvancedVersionCloudPremiumActivity.class);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, PremiumFeaturesChlidActivity.class);
            intent.putExtra("Premium_feature_guide_type", "ClickItem");
            intent.putExtra("Premium_feature_guide_child_type", premium_feature);
            activity.startActivity(intent);
        }
    }
}
