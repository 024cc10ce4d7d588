/*
 * Supplies the controller's prebuilt page views to a ViewPager and handles clicks on them.
 * instantiateItem adds the stored view for a position to the pager and returns that same view as
 * the page key, which isViewFromObject compares by identity; destroyItem removes it again. When
 * the last page is added, its action button is wired to dispatchPageAction and five
 * premium-feature items to this adapter's onClick.
 */
package guide;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import app.alerts.PremiumCloudFlow;
import app.core3.BroadcastActions;
import app.premium.FeatureGate;
import resources.ViewIds;

import ws.cysano.im.ui.call.CallHistoryManagerActivity;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;
import ws.cysano.im.ui.guide_page.version2.GuidePageTelviVexNewActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudPremiumActivity;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;

public class GuidePagerAdapter extends PagerAdapter implements View.OnClickListener {
	public List pages;
	public Activity activity;
	public RelativeLayout container;

	public GuidePagerAdapter(List pages, Activity activity,
			RelativeLayout container) {
		this.pages = pages;
		this.activity = activity;
		this.container = container;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) pages.get(position));
	}

	@Override
	public int getCount() {
		if (pages != null) {
			return pages.size();
		}
		return 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		container.addView((View) pages.get(position), 0);

		if (position == pages.size() - 1) {
			// findViewById searches every page attached to the pager; the action button and the
			// five items must be found there, or this call or bindItemClicks fails with a
			// NullPointerException. Each time the last page is re-added the listeners are set
			// again, replacing the old ones.
			Button button = (Button) container.findViewById(ViewIds.guideThirdActionButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchPageAction();
				}
			});

			onPageBound(container);
			bindItemClicks(container);
		}
		return pages.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {

		return view == object;
	}

	@Override
	public void onClick(View v) {
		// Items 1 to 5 map to FeatureGate.features[1] to [5]; index 0 is not used here. Close acts
		// only for GuidePageTelviVexNewActivity and does nothing elsewhere.
		int id = v.getId();
		if (id == ViewIds.premiumFeatureItem1) {
			openPremiumFeature(FeatureGate.featureNames[1]);
		} else if (id == ViewIds.premiumFeatureItem2) {
			openPremiumFeature(FeatureGate.featureNames[2]);
		} else if (id == ViewIds.premiumFeatureItem3) {
			openPremiumFeature(FeatureGate.featureNames[3]);
		} else if (id == ViewIds.premiumFeatureItem4) {
			openPremiumFeature(FeatureGate.featureNames[4]);
		} else if (id == ViewIds.premiumFeatureItem5) {
			openPremiumFeature(FeatureGate.featureNames[5]);
		} else if (id == ViewIds.guideCloseButton) {
			if (activity instanceof GuidePageTelviVexNewActivity) {
				activity.finish();
			}
		}
	}

	/**
	 * The action depends on the host activity's type: the chat guide opens the phone-number
	 * screen; the call-history and friend guides first broadcast their view-change action, then
	 * open it; the vault guide only broadcasts; the TelviVex guide opens it and finishes itself.
	 * Any other activity gets no action.
	 */
	public final void dispatchPageAction() {
		if (activity instanceof ChatActivity) {
			openTelviVexPage();
		} else if (activity instanceof CallHistoryManagerActivity) {
			BroadcastActions.sendBroadcast(
					"action_guide_page_call_view_change",
					activity);
			openTelviVexPage();
		} else if (activity instanceof FriendActivity) {
			BroadcastActions.sendBroadcast(
					"action_guide_page_friend_view_change",
					activity);
			openTelviVexPage();
		} else if (activity instanceof SafeboxActivity) {
			BroadcastActions.sendBroadcast(
					"action_guide_page_vault_view_change",
					activity);
		} else if (activity instanceof GuidePageTelviVexNewActivity) {
			openTelviVexPage();
			activity.finish();
		}
	}

	public final void openTelviVexPage() {
		Intent intent = new Intent();
		intent.setClass(activity, PrivateGetAPhoneNumberActivity.class);
		activity.startActivity(intent);
	}

	public final void openPremiumFeature(String child_feature_type) {
		// With cloud premium active, the feature name is dropped and the cloud premium screen
		// opens instead.
		if (PremiumCloudFlow.getInstance().shouldUseCloudPremium()) {
			Intent intent = new Intent(activity,
					AdvancedVersionCloudPremiumActivity.class);
			activity.startActivity(intent);
			return;
		}

		Intent intent = new Intent(activity,
				PremiumFeaturesChlidActivity.class);
		// Otherwise the child screen receives "ClickItem" as the guide type plus the feature name
		// picked in onClick.
		intent.putExtra("Premium_feature_guide_type", "ClickItem");
		intent.putExtra("Premium_feature_guide_child_type",
				child_feature_type);
		activity.startActivity(intent);
	}

	public final void onPageBound(ViewGroup container) {

	}

	/**
	 * Each item must be a RelativeLayout in the pager, or the cast or the call fails; all five
	 * share this adapter as listener and onClick tells them apart by id.
	 */
	public final void bindItemClicks(ViewGroup container) {
		((RelativeLayout) container.findViewById(ViewIds.premiumFeatureItem1))
				.setOnClickListener(this);
		((RelativeLayout) container.findViewById(ViewIds.premiumFeatureItem2))
				.setOnClickListener(this);
		((RelativeLayout) container.findViewById(ViewIds.premiumFeatureItem3))
				.setOnClickListener(this);
		((RelativeLayout) container.findViewById(ViewIds.premiumFeatureItem4))
				.setOnClickListener(this);
		((RelativeLayout) container.findViewById(ViewIds.premiumFeatureItem5))
				.setOnClickListener(this);
	}
}
