/*
 * Builds the "More" tab, binds its rows and sends every tap through one onClick that picks the
 * target by view id, mostly opening settings, help, cloud or number screens and logging analytics.
 * onResume rebuilds all visibility state from the session and stored settings in a fixed order,
 * and the steps depend on one another: refreshUserState fills the fields later steps read, and
 * refreshVirtualNumbers sets the row that the badge in refreshCloudStatus copies. A broadcast
 * receiver and a native client callback are registered in onResume and removed in onPause. Their
 * results reach messageHandler, which runs logout, the end of cache clearing, auto-add friend and
 * the cloud key outcomes. Local data clearing runs on a worker thread and reports back to the
 * handler with message 12.
 */
package app.more;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.alerts.CloudAlertManager;
import app.alerts.NotificationUtil;
import app.alerts.PremiumCloudFlow;

import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.analytics.Analytics3;
import app.analytics.PurchaseNumberHelper;
import app.analytics.BriveToNotifier;

import org.greenrobot.eventbus.Subscribe;

import app.backup3.CloudVaultSettings;

import app.chat3.SendMsgUtil;

import app.circle.FriendList;
import app.circle.InviteMessageSender;

import app.cloud.CloudKeyParser;

import cmn.CmnIntentFactory;

import app.config.FilePaths;

import app.core2.ActivityStack;
import app.core2.AppSession;

import app.core3.BroadcastActions;

import app.crypto2.Md5Hasher;

import app.data.Notifier;

import app.db2.AlbumDataTable;
import app.db2.CallLogDao;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.db2.FailedLoginDao;
import app.db2.AppPreferences;
import app.db2.PrivateHistoryTable;
import app.db2.SecretaryDao;
import app.db2.SettingDao;
import app.db2.SuccessLoginDao;

import app.dialog2.BaseFragment;
import app.dialog2.MessageDialog;

import app.events.NumberEvent;

import app.lorrovel.KeyUploadThread;

import app.gdpr.GdprUtils;

import app.guide2.GuideKeys;
import app.guide2.GuideManager;

import app.permission.PermissionManager;

import syvevia.DocUtils;

import app.telvivex.gift.GiftTrialManager;

import app.product.PremiumPlanUtil;

import app.profile.UserProfile;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import app.storage2.AppUtils;

import app.superpassword.SuperPasswordUtils;

import app.transfer.MessageSender;

import app.util.BitmapUtil2;
import app.util.ChannelConfigReader;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.LoginSupport;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.util.AppContextHolder;

import eventbus.EventBusHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.TempMainUI;
import ws.cysano.im.ui.cloud.CloudBackupExpiredActivity;
import ws.cysano.im.ui.cloud.CloudOperationChooseActivity;
import ws.cysano.im.ui.cloud.CloudPlanSubscribeActivity;
import ws.cysano.im.ui.friends.AutoAddFriendActivity;
import ws.cysano.im.ui.guide_page.GuidePageCloudStorageActivity;
import ws.cysano.im.ui.guide_page_new.GuidePageNewTelviVexActivity;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.login_registe.SetupPasswordActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.my_account.bindEmail.GuidePageLinkEmailActivity;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.HelpAndAboutActivity;
import ws.cysano.im.ui.others.InviteFriendsActivity;
import ws.cysano.im.ui.others.LockSettingActivity;
import ws.cysano.im.ui.others.RecommendAppActivity;
import ws.cysano.im.ui.others.SecuritySettingsActivity;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudPremiumActivity;
import ws.cysano.im.ui.others.help.HelpActivity;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;

/**
 * Implements View.OnClickListener so that every row bound in bindViews, bindLockViews and
 * bindSpaceContainer shares the one onClick dispatcher, which tells the rows apart only by view
 * id.
 */
public class MoreFragment extends BaseFragment implements android.view.View.OnClickListener {
	public TextView accountText;
	public RelativeLayout logoutLayout;
	public ImageView avatar;
	public ImageView helpIcon;
	public RelativeLayout securityLayout, helpLayout, inviteLayout, rateLayout,
			aboutLayout, clearCacheLayout, notificationsLayout, debugLayout,
			appearanceLayout, buyLayout, recommendLayout, backupLayout,
			telviVexLayout, bannerLayout;
	public TextView titleText;
	public ImageView vipIcon;
	public ImageView cloudIcon;
	public ImageView infoIcon;
	public TextView backupHintText;
	public RelativeLayout adLayout;
	public TextView userIdText;
	public ImageView premiumIcon;
	public RelativeLayout premiumLayout;
	public TextView cloudStatusText;
	public LinearLayout briveToLayout;
	public RelativeLayout telviVexActiveLayout;
	public RelativeLayout telviVexInactiveLayout;
	public TextView telviVexStatusText;
	public ImageView telviVexBadge;
	/**
	 * Set again by refreshUserState on every resume; showDialogForCode, the handler's auto-add
	 * case and doLogout read it, so they rely on onResume having run at least once.
	 */
	public AppSession session;
	public UserProfile userProfile;
	public LoadingDialog loadingDialog;
	/**
	 * Result of resolveUserType, recomputed on each resume; refreshUserState shows the backup row
	 * only for 0, and treats 1, or 0 with a passcode set, as the case where the cloud icon depends
	 * on the bound email.
	 */
	public int userState;
	/**
	 * Bound email setting, read in bindSpaceContainer, on every resume and after a successful
	 * secure cookie broadcast; when it is empty, startBackup takes the link-email or set-password
	 * path, and the value is handed to CloudKeyParser and FilePaths.cloudUser.
	 */
	public String userSecureKey;
	/**
	 * These three codes are passed to showSuperPasswordErrorDialog by the super password branch of
	 * actionReceiver to pick the locked, retry or expired dialog.
	 */
	public final int superpasswordLockedDialogCode = 7;
	public final int superpasswordRetryDialogCode = 8;
	public final int superpasswordExpiredDialogCode = 9;
	/**
	 * Holds the last extra_left_time from a failed super password check, or -1 when the extra is
	 * missing, in which case neither dialog threshold is reached and nothing is shown.
	 */
	public int superpasswordTryLeftTimes;
	public int superpasswordLoginLeftHours;
	/**
	 * Copy of isPasscodeEnabled taken on the last resume; the security row and startBackup read
	 * this copy, while the lock and space containers query the session directly.
	 */
	public boolean loggedIn;
	/**
	 * Request code for CloudPlanSubscribeActivity, started from startBackup and from handler case
	 * 601; onActivityResult reacts only to this code together with RESULT_OK.
	 */
	public final int cloudPlanRequestCode = 101;
	public Jucore jucore;
	/**
	 * Set to true by refreshVirtualNumbers once any number exists and never set back to false in
	 * this class; the virtual number row uses it to decide whether to log a purchase source.
	 */
	public boolean hasAddedNumbers = false;
	public ViewGroup container, lockContainer = null;
	public ImageView lockIcon = null, loginHintIcon = null;

	public static MoreFragment newInstance() {
		return new MoreFragment();
	}

	/**
	 * Only inflates the layout; views are looked up later in onActivityCreated, where getView()
	 * already returns this inflated root.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(ResourceIdsGroupG.fragment_more, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// jucore is fetched before the views are bound and before the event bus registration, so
		// onResume and onPause find it set; bindViews and setupAdBanner both read getView().
		// Registering here makes onMessage receive events until onDestroy unregisters, and a
		// failure to register is only printed, not thrown.
		super.onActivityCreated(savedInstanceState);
		jucore = Jucore.getInstance();
		bindViews();
		setupAdBanner();
		try {
			EventBusHelper.registerSafely(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Runs when the subscribe screen reports RESULT_OK: the stored cloud product id decides
		// the outcome, an empty id ends here silently, and otherwise the purchase is logged and
		// the same operation chooser that startBackup opens is shown, with the id passed as the
		// "productId" extra.
		if (requestCode == cloudPlanRequestCode && resultCode == android.app.Activity.RESULT_OK) {
			String productId = getCloudProductId();
			if (StringHelper.isEmpty(productId)) {
				return;
			}
			Analytics2.logEvent(getActivity(), "Cloud Storage", "buy_ok_cloud_storage_" + productId, null, 0);
			Intent it2 = new Intent(getActivity(), CloudOperationChooseActivity.class);
			it2.putExtra("productId", productId);
			startActivity(it2);
		}
	}

	@Override
	public void onClick(View v) {
		// ClickGuard drops quick repeat taps before any branch runs, so a double tap cannot start
		// two screens or two logouts.
		if (ClickGuard.isFastClick()) {
			return;
		}
		// The help entry, the help icon and the help layout all open the same help screen with the
		// same analytics event.
		if (v.getId() == ResourceIds2.more_help_entry) {
            startActivity(new Intent(getActivity(), HelpActivity.class));
			Analytics.logEvent("More", "HelpMainViewController");
        } else if (v.getId() == ResourceIds2.more_help_icon || v.getId() == ResourceIds2.more_help_layout) {
            startActivity(new Intent(getActivity(), HelpActivity.class));
			Analytics.logEvent("More", "HelpMainViewController");
        } else if (v.getId() == ResourceIds2.more_security_layout) {
            // Uses the passcode state as it was on the last resume; without a passcode the user is
            // prompted to set a password instead of seeing security settings.
            if (loggedIn) {
                startActivity(new Intent(getActivity(), SecuritySettingsActivity.class));
				Analytics.logEvent("More", "CustomerServiceViewController");
            } else {
                DialogUtils.showSetPasswordDialog(getActivity());
            }
        } else if (v.getId() == ResourceIds2.more_invite_layout) {
            startActivity(new Intent(getActivity(), InviteFriendsActivity.class));
        } else if (v.getId() == ResourceIds2.more_about_layout) {
            startActivity(new Intent(getActivity(), HelpAndAboutActivity.class));
        } else if (v.getId() == ResourceIds2.more_logout_button || v.getId() == ResourceIds2.more_logout_layout) {
            // Sync is enabled before logout starts, whether the logout runs at once or waits for
            // the first-logout dialog in onLogoutRequested.
            MessageSender.enableSync();
            onLogoutRequested();
            Analytics.logEvent("More", "out_button_click");
        } else if (v.getId() == ResourceIds2.more_rate_layout) {
			// The rating URL comes from the channel config for the current channel; an empty
			// string means nothing opens. Otherwise the package name text inside it is replaced
			// with this app's actual package name before viewing it.
			String currentChannel = FileUtils.getChannelName((getActivity()));
			String url = new ChannelConfigReader().getRate(getActivity(), currentChannel);
			if (!"".equals(url)) {
				url = url.replace("ws.cysano.im", getActivity().getPackageName());
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		} else if (v.getId() == ResourceIds2.more_debug_layout) {
			startActivity(new Intent(getActivity(), TempMainUI.class));
		} else if (v.getId() == ResourceIds2.more_clear_cache_layout) {
			// A due cloud alert takes the tap; otherwise a pending migration only logs and skips,
			// and only in the remaining case is confirmation dialog 1 shown. The
			// clear_button_click event is logged in all three cases.
			if (!CloudAlertManager.getInstance().showCmnAlertIfDue(getActivity())) {
				if (!AppUtils.needsMigration(getActivity())) {
					showDialogForCode(1);
				} else {
					CMTracer.info("MoreFragment", "inBackupRestoreProcess");
				}
			}
			Analytics.logEvent("More", "clear_button_click");
		} else if (v.getId() == ResourceIds2.more_notifications_layout) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), NotificationsActivity.class);
			startActivity(intent);
			Analytics.logEvent("More", "NotificationSettingsViewController");
		} else if (v.getId() == ResourceIds2.more_appearance_layout) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), AppearanceActivity.class);
			startActivity(intent);
			Analytics.logEvent("More", "appearanceSettingsView");
		} else if (v.getId() == ResourceIds2.more_recommend_layout) {
			startActivity(new Intent(getActivity(), RecommendAppActivity.class));
		} else if (v.getId() == ResourceIds2.more_buy_layout) {
			Analytics3.logEvent("pfBuy_from_more");
			PremiumCloudFlow.getInstance().openPremiumScreen(getActivity());
		} else if (v.getId() == ResourceIds2.more_backup_layout) {
			startBackup();
		} else if (v.getId() == ResourceIds2.more_private_number_layout) {
			// While the gift trial manager is busy, a toast is shown and the method returns before
			// any analytics is logged or any screen opens.
			if(!GiftTrialManager.getInstance().isIdle()){
				CMTracer.info("MoreFragment","can not enter TelviVex");
				Toast.makeText(getActivity(),getString(ResourceIds3.private_number_unavailable), Toast.LENGTH_SHORT).show();
				return;
			}
			BriveToNotifier.logEvent("ppnBuy_from_more");
			PurchaseNumberHelper.recordPurchaseByPrimary("more_to_select_country_view", "mr");
			Analytics.logEvent("phone_number", "more_phonenumber_button_click");
			// The new-number guide is shown only when GDPR handling is enabled, there are no call
			// records and the guide flag has not been saved as true; otherwise the manager screen
			// opens if a valid plan exists, or if showSuspendedNumberAlert returns false.
			if (GdprUtils.isEnabled()
					&& !GuideManager.hasCallRecords()
					&& !SettingDao.isSettingTrue(GuideKeys.guideNewTelviVexOnceKey, getActivity())) {
				startActivity(new Intent(getActivity(), GuidePageNewTelviVexActivity.class));
			} else {
				Analytics2.logEvent(getActivity(), "Private Number", "点击私密号码行事件(更多)", null, 0);
				boolean hasValidPlan = CallPlanDao.hasPlan(String.valueOf(AppSession.getInstance().getCurrentUserId()));
				if (hasValidPlan || !PhoneUtils.showSuspendedNumberAlert(getActivity())) {
					// The static GuideKeys.emptyValue is set to the gift entry key just before the
					// manager screen opens, so code that reads it afterwards sees this entry.
					GuideKeys.emptyValue = GuideKeys.moreProfileGiftEnterBuyNumberKey;
					Analytics.logEvent("phone_number", "select_country_more_phonenumber_view");
					Analytics.logEvent("phone_number", "more_cm_phone_number");
					startActivity(new Intent(getActivity(), PrivatePhoneNumberManagerActivity.class));
				}
			}
		} else if (v.getId() == ResourceIds2.more_my_account_layout) {
			startActivity(new Intent(getActivity(), MyAccountActivity.class));
		} else if (v.getId() == ResourceIds2.more_info_icon) {
			String paidDateTip = getString(ResourceIds3.paid_date_tip);
			DialogUtils.showAlertDialog(paidDateTip, getActivity());
		} else if (v.getId() == ResourceIds2.more_premium_layout) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), AdvancedVersionCloudPremiumActivity.class);
			startActivity(intent);
			Analytics.logEvent("new_premium", "more_view_click_premium");
		} else if (v.getId() == ResourceIds2.more_virtual_number_layout) {
			// Opens the get-number screen with the "jumpClearTop" extra; the purchase source
			// "more" is recorded only when refreshVirtualNumbers has already found numbers.
			Intent intent = new Intent(getActivity(), PrivateGetAPhoneNumberActivity.class);
			intent.putExtra("jumpClearTop", true);
			startActivity(intent);
			if (hasAddedNumbers) {
				Analytics.logEvent("purchase_number", "more_add_new");
				BriveToNotifier.purchaseFrom = "more";
			}
			Analytics.logEvent("More", "VirtualNumManagerViewController");
		} else if (v.getId() == ResourceIds2.more_lock_container) {
			Analytics.logEventWithValue("skipPassword", "right_lock_button_click", null, 0);
			// Reads the live session rather than loggedIn: without a passcode it opens password
			// setup with "activity" set to "CreateNewPassword", otherwise the lock settings
			// screen.
			if (!AppSession.getInstance().isPasscodeEnabled()) {
				Intent it = new Intent(getActivity(), SetupPasswordActivity.class);
				it.putExtra("activity", "CreateNewPassword");
				startActivity(it);
			} else {
				startActivity(new Intent(getActivity(), LockSettingActivity.class));
			}
		} else if (v.getId() == ResourceIds2.more_space_container) {
			// Same live passcode check as the lock container: without a passcode the set-password
			// prompt is shown, otherwise the link-email guide opens.
			if (!AppSession.getInstance().isPasscodeEnabled()) {
				DialogUtils.showSetPasswordDialog(getActivity());
			} else {
				startActivity(new Intent(getActivity(), GuidePageLinkEmailActivity.class));
			}
		}
	}

	/**
	 * Subscribes to every event type but acts only on NumberEvent; the refresh is posted to the
	 * main thread because it changes views and the event may arrive on another thread.
	 */
	@Subscribe
	public void onMessage(Object event) {
		if (event == null)
			return;
		if (event instanceof NumberEvent) {
			Log.i("onMessage", "MoreNumEvents ");
			AppContextHolder.runOnMainThread(new Runnable() {
				public void run() {
					refreshVirtualNumbers();
				}
			});
		}
	}

	@Override
	public void onPause() {
		// Undoes the two registrations made in onResume; an exception from unregisterReceiver,
		// such as when the receiver is not registered, is swallowed.
		super.onPause();
		jucore.unRegistInstCallback();
		try {
			getActivity().unregisterReceiver(actionReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CMTracer.debug("MoreFragment", "onResume");
		// Must come first: it sets session, userProfile, loggedIn, userSecureKey and
		// loadingDialog, which refreshAvatar, the receiver and later clicks read.
		refreshUserState();
		registerActionReceiver();
		SoftKeyboardUtil.hideKeyboard(getActivity());
		refreshAvatar();
		if (RatePromptUtil.shouldShowCommentDialog()) {
			RatePromptUtil.showCommentDialog(getActivity());
		}

		// A fresh callback is made on each resume and points native client events at
		// messageHandler; onPause unregisters it, so events only arrive while the fragment is
		// resumed.
		MyClientInstCallback myClientInstCallback = new MyClientInstCallback(
				getActivity());
		myClientInstCallback.registHandler(messageHandler);
		jucore.registInstCallback(myClientInstCallback);

		titleText.setText(ResourceIds3.more_title);
		// A paid-date state of 0 shows the info icon, whose tap shows the paid-date tip; any other
		// value hides it.
		int result = CallPlanDao.getPaidDateState(String
				.valueOf(AppSession.getInstance().getCurrentUserId()));
        if (result == 0) {
            infoIcon.setVisibility(View.VISIBLE);
        } else {
            infoIcon.setVisibility(View.GONE);
        }
        // The VIP icon is hidden when needNotification("", 6) returns true and shown otherwise.
        if (new NotificationUtil().needNotification("", 6)) {
            vipIcon.setVisibility(View.GONE);
        } else {
            vipIcon.setVisibility(View.VISIBLE);
        }
		// refreshVirtualNumbers runs before refreshCloudStatus, because the badge below copies
		// telviVexLayout's visibility.
		refreshVirtualNumbers();
		// Runs after refreshUserState, so its backupLayout visibility replaces the one set there;
		// in non-premium mode the backup row is shown even for a userState other than 0.
		refreshCloudStatus();

		refreshLockStatus();
	}

	private void bindViews() {
		// Each clickable row gets this fragment as listener. The debug row is only ever made
		// visible here, when forced logging is on; otherwise it keeps its layout default.
		View view = getView();
		accountText = view.findViewById(ResourceIds2.more_account_text);
		logoutLayout = view.findViewById(ResourceIds2.more_logout_layout);
		logoutLayout.setOnClickListener(this);
		view.findViewById(ResourceIds2.more_logout_button).setOnClickListener(this);
		avatar = view.findViewById(ResourceIds2.more_avatar);

		helpIcon = view.findViewById(ResourceIds2.more_help_icon);
		helpIcon.setOnClickListener(this);
		securityLayout = view.findViewById(ResourceIds2.more_security_layout);
		securityLayout.setOnClickListener(this);
		helpLayout = view.findViewById(ResourceIds2.more_help_layout);
		helpLayout.setOnClickListener(this);
		inviteLayout = view.findViewById(ResourceIds2.more_invite_layout);
		inviteLayout.setOnClickListener(this);
		rateLayout = view.findViewById(ResourceIds2.more_rate_layout);
		rateLayout.setOnClickListener(this);
		aboutLayout = view.findViewById(ResourceIds2.more_about_layout);
		aboutLayout.setOnClickListener(this);
		debugLayout = view.findViewById(ResourceIds2.more_debug_layout);
		debugLayout.setOnClickListener(this);
        if (CMTracer.isForceLog()) {
			debugLayout.setVisibility(View.VISIBLE);
		}
		clearCacheLayout = view.findViewById(ResourceIds2.more_clear_cache_layout);
		clearCacheLayout.setOnClickListener(this);
		notificationsLayout = view.findViewById(ResourceIds2.more_notifications_layout);
		notificationsLayout.setOnClickListener(this);
		appearanceLayout = view.findViewById(ResourceIds2.more_appearance_layout);
		appearanceLayout.setOnClickListener(this);
		buyLayout = view.findViewById(ResourceIds2.more_buy_layout);
		buyLayout.setOnClickListener(this);
		backupLayout = view.findViewById(ResourceIds2.more_backup_layout);
		backupLayout.setOnClickListener(this);
		telviVexLayout = view.findViewById(ResourceIds2.more_private_number_layout);
		telviVexLayout.setOnClickListener(this);

		titleText = view.findViewById(ResourceIds2.more_title_text);

		vipIcon = view.findViewById(ResourceIds2.more_vip_icon);
		cloudIcon = view.findViewById(ResourceIds2.more_cloud_icon);
		infoIcon = view.findViewById(ResourceIds2.more_info_icon);
		infoIcon.setOnClickListener(this);

		backupHintText = view.findViewById(ResourceIds2.more_backup_hint_text);

		view.findViewById(ResourceIds2.more_my_account_layout).setOnClickListener(this);
		view.findViewById(ResourceIds2.more_help_entry).setOnClickListener(this);

		userIdText = view.findViewById(ResourceIds2.more_user_id_text);

		premiumIcon = view.findViewById(ResourceIds2.more_premium_icon);
		premiumLayout = view.findViewById(ResourceIds2.more_premium_layout);
		premiumLayout.setOnClickListener(this);
		telviVexInactiveLayout = view.findViewById(ResourceIds2.more_private_number_inactive_layout);
		telviVexActiveLayout = view.findViewById(ResourceIds2.more_private_number_active_layout);
		telviVexStatusText = view.findViewById(ResourceIds2.more_private_number_status_text);
		cloudStatusText = view.findViewById(ResourceIds2.more_cloud_status_text);
		briveToLayout = view.findViewById(ResourceIds2.more_virtual_number_layout);
		briveToLayout.setOnClickListener(this);
		telviVexBadge = view.findViewById(ResourceIds2.more_private_number_badge);
		bindLockViews(view);
		bindSpaceContainer(view);
	}

	public final void bindSpaceContainer(View view) {
		// Reads the bound email once at creation; refreshUserState reads it again on every resume,
		// so later changes are picked up.
		container = view.findViewById(ResourceIds2.more_space_container);
		container.setOnClickListener(this);
		userSecureKey = SettingDao.getStringSetting(AppPreferences.bindedEmailKey,getActivity());
	}

	public final void bindLockViews(View view) {
		loginHintIcon = view.findViewById(ResourceIds2.more_login_hint_icon);
		lockIcon = view.findViewById(ResourceIds2.more_lock_icon);
		lockContainer = view.findViewById(ResourceIds2.more_lock_container);
		// In the ex-CMN app the lock container is hidden and not clickable; otherwise the help
		// entry is hidden and the lock container takes its place. refreshLockStatus returns early
		// in the same case, so the lock icons are then never updated.
		boolean isExCmnInCurrentApp = PackageUtil.isExCmnApp(getActivity());
		if (isExCmnInCurrentApp) {
			lockContainer.setVisibility(View.GONE);
		} else {
			View line = view.findViewById(ResourceIds2.more_help_entry);
			line.setVisibility(View.GONE);
			lockContainer.setVisibility(View.VISIBLE);
			lockContainer.setOnClickListener(this);
		}

	}

	private void refreshAvatar() {
		// Uses the rounded profile photo (toRoundedBitmap with 2000) only when a profile exists,
		// photoId is not empty and the bitmap loads; every other case falls back to the default
		// avatar.
		if (userProfile != null && !StringHelper.isEmpty(userProfile.photoId)) {
			Bitmap rawBitmap = userProfile.getPhotoBitmap();
			if (rawBitmap != null) {
				Bitmap avatarBitmap = BitmapUtil2.toRoundedBitmap(rawBitmap, 2000);
				avatar.setImageBitmap(avatarBitmap);
				return;
			} else {
				avatar.setImageResource(ResourceIds.default_avatar);
			}
		} else {
			avatar.setImageResource(ResourceIds.default_avatar);
		}

	}

	private void refreshUserState() {
		session = AppSession.getOrCreateInstance(getActivity());
		userProfile = session.getMyProfile();
		userState = AppSession.getInstance().resolveUserType(session.getCurrentUser(), getActivity());
		userSecureKey = SettingDao.getStringSetting(AppPreferences.bindedEmailKey,getActivity());
		loggedIn = AppSession.getInstance().isPasscodeEnabled();
		// Worked cases: userState 0 without a passcode goes to the else branch and always shows
		// the cloud icon; userState 1 shows it only when the new super password process is active
		// and no email is bound.
		if ((userState == 0 && loggedIn) || userState == 1) {
			if (SuperPasswordUtils.isNewSetSuperPasswordProcess() && StringHelper.isEmpty(userSecureKey)) {
				cloudIcon.setVisibility(View.VISIBLE);
			} else {
				cloudIcon.setVisibility(View.GONE);
			}

		} else {
			cloudIcon.setVisibility(View.VISIBLE);
		}
		refreshPlaceholder();
		if (userState == 0) {
			backupLayout.setVisibility(View.VISIBLE);
		} else {
			backupLayout.setVisibility(View.GONE);

		}
		// A new loading dialog is made on every resume, replacing the previous one; showLoading
		// and dismissLoading only act on the newest.
		loadingDialog = new LoadingDialog(getActivity());
		// The backup hint stays visible until startBackup saves clickInCloudStorageViewKey as
		// true, then it is hidden from the next resume on.
		if (!SettingDao.isSettingTrue(AppPreferences.clickInCloudStorageViewKey, getActivity())) {
			backupHintText.setVisibility(View.VISIBLE);
		} else {
			backupHintText.setVisibility(View.GONE);
		}
		if (userProfile != null) {
			userIdText.setText(getString(ResourceIds3.more_user_id_format, String.valueOf(userProfile.publicUserId)));

		}
	}

	private void registerActionReceiver() {
		// Registers for secure cookie, super password verification and set space URL results, as a
		// receiver that is not exported, so only broadcasts from inside the app reach it.
		IntentFilter itf = new IntentFilter("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE");
		itf.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
		itf.addAction("ws.cysano.im.model.constant.SET_SPACEURL");
		PhoneUtils.registerNotExportedReceiver(getActivity(), actionReceiver,itf);
	}

	private String getCloudProductId() {
		return CloudVaultSettings.getProductId(getActivity());
	}

	public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		// refresh the user secure cookie key and then do a upload action.
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ws.cysano.im.model.constant.ACTION_SET_SECURE_COOKIE".equals(intent.getAction())) {
				// On errCode 0 the bound email is read again and handed, with the session region,
				// to a KeyUploadThread started off the main thread; a missing errCode defaults to
				// -1 and does nothing.
				int errorCode = intent.getIntExtra("errCode", -1);
				if (errorCode == 0) {
					userSecureKey = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, getActivity());
					String bindedEmail = userSecureKey;
					KeyUploadThread uploadKeyThread = new KeyUploadThread(getActivity(), AppSession.getInstance().region, bindedEmail);
					uploadKeyThread.start();
				}
			} else if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent
					.getAction())) {
				Bundle bundle = new Bundle();
				int errorCode = intent.getIntExtra("errCode", -1);
				String svrCookieStr;
				switch (errorCode) {
					// On success a loading dialog appears, the server cookie is stored both in
					// secure storage and in the session, split on dots into secureCookieParts, and
					// the space URL is saved if present. CloudKeyParser then gets messageHandler,
					// whose cases 601 and 602 both dismiss this dialog.
					case 0:
						showLoading();
						svrCookieStr = intent.getStringExtra("extra_cookie");
						LoginSupport.writeSecureString(context, svrCookieStr);
						AppSession.getInstance().secureCookie = svrCookieStr;
						AppSession.getInstance().secureCookieParts = svrCookieStr.split("\\.");
						String spaceUrl3 = intent.getStringExtra("extra_user_space_url");
						if (spaceUrl3 != null) {
							SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, spaceUrl3, context);
						}
						CloudKeyParser parser = new CloudKeyParser(getActivity(), messageHandler, userSecureKey);
						parser.handleCloudKey(svrCookieStr);
						break;
					case 80853:
						int leftTime = intent.getIntExtra("extra_left_time", -1);
						superpasswordTryLeftTimes = leftTime;
						bundle.putInt("superpasswordTryLoginleftTimes", superpasswordTryLeftTimes);
						// Example: 2 tries left shows the retry dialog, 3 or more show the locked
						// dialog, and 0 or a missing value (-1) show nothing.
						if (superpasswordTryLeftTimes >= 3) {
							DialogUtils.showSuperPasswordErrorDialog(superpasswordLockedDialogCode, getActivity(), bundle);
						} else if (superpasswordTryLeftTimes >= 1) {
							DialogUtils.showSuperPasswordErrorDialog(superpasswordRetryDialogCode, getActivity(), bundle);
						}
						break;
					case 80866:
						int leftHour = intent.getIntExtra("extra_left_hour", -1);
						// The value is divided by 3600 and rounded up, so it is handled as
						// seconds: 5400 gives 1.5, which becomes 2 hours; a missing value of -1
						// rounds up to 0.
						int leftHourCeil = (int) Math.ceil(((double) leftHour) / 3600);
						superpasswordLoginLeftHours = leftHourCeil;
						bundle.putInt("leftSuperpasswordLoginHours", superpasswordLoginLeftHours);
						DialogUtils.showSuperPasswordErrorDialog(superpasswordExpiredDialogCode, getActivity(), bundle);
						break;
					default:
						break;
				}
			} else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent.getAction())) {
				int errCode = intent.getIntExtra("errCode", -1);
				if (errCode == 0) {
					// Runs only when the session already holds an encrypted key; otherwise the
					// success is ignored. The same cloud statics that startBackup fills from
					// settings are set here: the key as URL-safe Base64 without line breaks, saved
					// as a setting, and cacheFolder as Base64 of its MD5.
					if (AppSession.getInstance().encryptedKey != null) {
						LoginSupport.writeSecureString(getActivity(), AppSession.getInstance().secureCookie);
						Message message = messageHandler.obtainMessage();
						message.what = 601;
						message.obj = AppSession.getInstance().encryptedKey;
						FilePaths.tempFolder = Base64.encodeToString(AppSession.getInstance().encryptedKey, Base64.URL_SAFE | Base64.NO_WRAP);
						SettingDao.saveSetting(FilePaths.cloudEncryptKeyName, FilePaths.tempFolder, getActivity());
						CMTracer.info("CloudKeyAccessManager", "获取cloud aes key");
						Md5Hasher md5Hasher = new Md5Hasher();
						byte[] cacheFolderBuffer = md5Hasher.md5(AppSession.getInstance().encryptedKey);
						FilePaths.cacheFolder = Base64.encodeToString(cacheFolderBuffer, Base64.URL_SAFE
								| Base64.NO_WRAP);
						FilePaths.cloudUser = userSecureKey;
						FilePaths.cloudSecret = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, getActivity());
						// Message 601 is sent only after all FilePaths statics are set, because
						// the 601 case may open the cloud operation screen straight away.
						messageHandler.sendMessage(message);
					}
				}
			} else if ("ws.cysano.im.model.constant.GET_SPACEURL".equals(intent.getAction())) {
				// handle get random key and space url
				int getSpaceErrCode = intent.getIntExtra("errCode", -1);
				showLoading();
				if (getSpaceErrCode == 0) {
					String svrCookieStr2 = intent.getStringExtra("extra_user_secure_cookie");
					LoginSupport.writeSecureString(context, svrCookieStr2);
					String spaceUrl = intent.getStringExtra("extra_user_space_url");
					if (spaceUrl != null) {
						SettingDao.saveSetting(FilePaths.cloudSpaceUrlKey, spaceUrl, context);
					}
					CloudKeyParser parser = new CloudKeyParser(getActivity(), messageHandler, userSecureKey);
					parser.handleCloudKey(svrCookieStr2);
				}
			}
		}
	};

	private void showLoading() {
		// Skips showing when the dialog is already up or the activity is finishing; dismissLoading
		// applies the same finishing check.
		if (loadingDialog != null && !loadingDialog.isShowing() && !getActivity().isFinishing()) {
			loadingDialog.show();
		}
	}

	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing() && !getActivity().isFinishing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it uses the looper of the thread that
	 * creates the fragment. Every message is dropped once the fragment is being removed or has no
	 * activity, so no case touches a detached screen.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isRemoving()) return;
			if (getActivity() == null) return;
			switch (msg.what) {

				case 2:
					doLogout();
					break;

				// Sent by the clear-cache worker thread when clearLocalData finishes: asks parts
				// of this app package to reload call history, then shows the "done" dialog 7 on
				// the main thread.
				case 12:
					Intent intent2 = new Intent(
							"ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
					intent2.setPackage(getActivity().getPackageName());
					AppSession.getInstance().getContext().sendBroadcast(intent2);
					showDialogForCode(7);
					break;

				case 16:
					MessageDialog dialog = new MessageDialog(getActivity());
					dialog.setTitle(ResourceIds3.more_notice_title);
					dialog.showMessage(ResourceIds3.more_notice_message);
					dialog.setExtraButton(ResourceIds3.no, null);
					dialog.show();
					break;

				// Auto-add friend result: the "error" flag ends the flow. Otherwise the found
				// friend is skipped if it is the user themself or already in the other-friends or
				// owned lists, and otherwise its kID is mapped through the contact cache to a
				// sender id.
				case 6:
					Bundle bundleAutoAddFriend = msg.getData();
					boolean isValidResponse1 = bundleAutoAddFriend
							.getBoolean("error");

					if (isValidResponse1) {
						CMTracer.error("AutoAddFriend", " HandlerConstans.WHAT_OnSearchUserResponse error");
						return;
					}

					Serializable serializableRet = bundleAutoAddFriend
							.getSerializable("friend");
					Friend searchedFriend = (Friend) serializableRet;

					FriendList friendsFromOthers2 = AppSession.getInstance()
							.getOtherFriends();
					FriendList ownedFriends = AppSession.getInstance()
							.getOwnedFriends();

					if (serializableRet == null) {
						CMTracer.error("AutoAddFriend", "no matched friend");
						return;
					}

					long myKid = AppSession.getInstance().getMyProfile().publicUserId;
					if (myKid == searchedFriend.kID) {
						return;
					}

					// 通信录拥有的好友不能添加!
					Friend searchFriend = friendsFromOthers2
							.getByKid(searchedFriend.kID);
					if (searchFriend != null) {
						return;
					}

					Friend ownedFriend = ownedFriends
							.getByKid(searchedFriend.kID);
					if (ownedFriend != null) {
						return;
					}

					CMTracer.error("AutoAddFriend", " sendAutoInviteMessage");

					String friendID1 = "" + searchedFriend.kID;
					friendID1 = (String) session.getContactCache().get(friendID1);

					CMTracer.error("AutoAddFriend", "friendID==" + friendID1);

					// When the contact cache has no entry, nothing is added; otherwise the friend
					// is stored locally with an empty nickname and an invite is sent from the
					// cached sender id.
					if (!StringHelper.isEmpty(friendID1)) {

						long senderUserID3 = Long
								.parseLong(friendID1);

						Friend friend = new Friend();
						friend.nickName = "";
						friend.userId = searchedFriend.userId;
						friend.kID = searchedFriend.kID;
						AutoAddFriendActivity.addFriendLocally(friend,
								getActivity());
						CMTracer.debug("AutoAddFriend",
								"nickName is null------dev");

						InviteMessageSender.sendInvite(searchedFriend.userId,
								senderUserID3, getActivity());

					}
					break;

				case 602:
					dismissLoading();
					ToastUtil.showToast(getActivity(), "获取CloudEncrypt AES key失败，稍后再试！");
					break;
				// With a stored product id the operation chooser opens at once; without one the
				// subscribe screen is started for a result, but only while the fragment is
				// resumed, since that result comes back through onActivityResult.
				case 601:
					dismissLoading();
					String productId = getCloudProductId();
					if (!StringHelper.isEmpty(productId)) {
						Intent it = new Intent(getActivity(), CloudOperationChooseActivity.class);
						it.putExtra("productId", productId);
						startActivity(it);
					} else {
						//判斷還回來沒有
						if (isResumed()) {
							Intent it = new Intent(getActivity(), CloudPlanSubscribeActivity.class);
							startActivityForResult(it, cloudPlanRequestCode);
						}
					}
					break;
			}

		}
	};

	/**
	 * Handles code 1 (confirm clearing local data), 7 (clearing done) and 6 (first-logout notice);
	 * any other code shows nothing.
	 */
	public void showDialogForCode(int code) {
		MessageDialog dialog1;
		switch (code) {
			case 1:
				dialog1 = new MessageDialog(getActivity());
				dialog1.setTitle(ResourceIds3.clear_local_content_title);
				dialog1.showMessage(ResourceIds3.clear_local_content_message);
				dialog1.setConfirmButton(ResourceIds3.clear_local_content_confirm, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The login records and the in-memory unConCall counters of owned friends
						// are reset on the main thread; the heavier deletes run on a new thread
						// that ends by sending message 12 to the handler.
						FailedLoginDao.clearAll(getActivity());
						SuccessLoginDao.deleteByAuthority(AppSession.getInstance().getCurrentUserId(), getActivity());
						FriendList list = session.getOwnedFriends();
						for (Object o : list) {
							Friend f = (Friend) o;
							if (f.unConCall > 0) {
								f.unConCall = 0;
							}
						}
						Thread clearLocalDataThread = new Thread(new Runnable() {
							public void run() {
								clearLocalData();
								messageHandler.sendEmptyMessage(12);
							}
						});
						clearLocalDataThread.start();
					}
				});
				dialog1.setCancelButton(ResourceIds3.clear_local_content_cancel, null);
				dialog1.show();
				break;

			case 7:
				dialog1 = new MessageDialog(getActivity());
				dialog1.setTitle(ResourceIds3.clear_local_content_done_title);
				Resources resource = getResources();
				String content = resource.getString(ResourceIds3.clear_local_content_done_message);
				dialog1.showMessageText(content);
				dialog1.setExtraButton(ResourceIds3.no, null);
				dialog1.show();

				break;

			case 6:
				MessageDialog dialog = new MessageDialog(getActivity());
				dialog.setTitle(ResourceIds3.logout_first_title);
				dialog.showMessage(ResourceIds3.logout_first_message);
				// The only button of the first-logout notice runs the logout, so that dialog
				// always ends in doLogout when the button is pressed.
				dialog.setExtraButton(ResourceIds3.no, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						doLogout();
					}
				});
				dialog.show();

				break;
			default:
				break;
		}
	}

	/**
	 * Runs on the worker thread started by dialog 1. Chat groups are synced while their messages
	 * are still in the database, because syncChatGroup reads them; only after that are the groups
	 * deleted.
	 */
	public void clearLocalData() {
		CallLogDao.deleteByAuthority(getActivity(), AppSession.getInstance().getCurrentUserId());
		ArrayList<ChatGroup> list = ChatGroupTableOperation.getAllChatGroups();
		for (ChatGroup chatGroup : list) {
			syncChatGroup(chatGroup);
		}
		ChatGroupTableOperation.deleteChatGroupsByAuthority(getActivity(), AppSession.getInstance().getCurrentUserId());
		// Album image
		ArrayList<AlbumData> albumArray = AlbumDataTable.listReceivedImages(getActivity());
		for (int i = 0; i < albumArray.size(); i++) {
			AlbumData album = albumArray.get(i);
			String mediaPath = album.filePath;
			if (!StringHelper.isEmpty(mediaPath)) {
				// Each media file is deleted together with a thumbnail whose path swaps
				// "fcompress" for "scompress", for example ".../fcompress/a.jpg" becomes
				// ".../scompress/a.jpg"; the table row is deleted even when the file path is
				// empty.
				String thumbPath = mediaPath.replace("fcompress", "scompress");
				File normalFile = new File(mediaPath);
				File thumbFile = new File(thumbPath);
				FileUtils.deleteFile(normalFile);
				FileUtils.deleteFile(thumbFile);

			}

			String id = String.valueOf(album.id);
			AlbumDataTable.deleteById(id, getActivity());
		}
		albumArray.clear();
		// Album videos
		ArrayList<AlbumData> arrayLists = AlbumDataTable.listReceivedVideos(getActivity());
		for (int i = 0; i < arrayLists.size(); i++) {
			AlbumData album = arrayLists.get(i);
			String mediaPath = album.filePath;
			if (!StringHelper.isEmpty(mediaPath)) {
				String thumbPath = mediaPath.replace("fcompress", "scompress");
				File normalFile = new File(mediaPath);
				File thumbFile = new File(thumbPath);
				FileUtils.deleteFile(normalFile);
				FileUtils.deleteFile(thumbFile);

			}

			String id = String.valueOf(album.id);
			AlbumDataTable.deleteById(id, getActivity());
		}

		String userId = String.valueOf(AppSession.getInstance()
				.getCurrentUserId());
		// After albums, private history and secretary messages are removed, the bottom counters
		// are told to refresh and every notification of the app is cancelled.
		PrivateHistoryTable.deleteHistoryByUser(userId);
		SecretaryDao.deleteAllMessages(getActivity());
		BroadcastActions.sendBroadcast(BroadcastActions.updateBottomCount, getActivity());
		NotificationManager notificationMgr = (NotificationManager) getActivity()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notificationMgr.cancelAll();
	}

	public void onLogoutRequested() {
		// The flag is saved as the string "false" before dialog 6 opens, so the first-logout
		// notice appears at most once; any later logout calls doLogout directly.
		if (AppSession.getInstance().isLogoutFirst()) {
			AppPreferences.putString2("logout_first", "false", getActivity());
			showDialogForCode(6);
		} else {
			doLogout();
		}
	}

	public final void refreshCloudStatus() {
		// Premium mode hides the backup, buy and premium-icon rows and shows the premium row. With
		// an active paid plan the active layout is shown, and the price text appears only while
		// the vault is not enabled.
		if (PremiumCloudFlow.getInstance().shouldUseCloudPremium()) {
			backupLayout.setVisibility(View.GONE);
			buyLayout.setVisibility(View.GONE);
			premiumIcon.setVisibility(View.GONE);
			premiumLayout.setVisibility(View.VISIBLE);
			if (PremiumPlanUtil.isPaidPlanActive()) {
				telviVexActiveLayout.setVisibility(View.VISIBLE);
				telviVexInactiveLayout.setVisibility(View.GONE);
				if (!CloudVaultSettings.isVaultEnabled(getActivity())) {
					telviVexStatusText.setVisibility(View.VISIBLE);
					telviVexStatusText.setText(getString(ResourceIds3.more_price_format, PremiumPlanUtil
							.getCurrencySymbol(getActivity())));
				} else {
					telviVexStatusText.setVisibility(View.GONE);
				}
			} else {
				telviVexActiveLayout.setVisibility(View.GONE);
				telviVexInactiveLayout.setVisibility(View.VISIBLE);
			}
			// The badge follows telviVexLayout, which refreshVirtualNumbers has already set.
			if (telviVexLayout.getVisibility() == View.GONE) {
				telviVexBadge.setVisibility(View.GONE);
			} else {
				telviVexBadge.setVisibility(View.VISIBLE);
			}
		} else {
			buyLayout.setVisibility(View.VISIBLE);
			backupLayout.setVisibility(View.VISIBLE);
			premiumIcon.setVisibility(View.VISIBLE);
			premiumLayout.setVisibility(View.GONE);
		}
	}

	public final void refreshVirtualNumbers() {
		// A null or empty list shows the "get numbers" text and hides the number row; any number
		// shows the "manage" text, sets hasAddedNumbers and shows the row.
		List<?> numbers = CallPlanDao.getNumbers(String.valueOf(AppSession.getInstance().getCurrentUserId()));
		if (numbers != null && !numbers.isEmpty()) {
			cloudStatusText.setText(ResourceIds3.more_numbers_manage);
			hasAddedNumbers = true;
			telviVexLayout.setVisibility(View.VISIBLE);
			return;
		}
		cloudStatusText.setText(ResourceIds3.more_numbers_get);
		telviVexLayout.setVisibility(View.GONE);
	}

	public final void refreshLockStatus() {
		if (PackageUtil.isExCmnApp(getActivity())) {
			return;
		}
		// The logout row is shown only when a passcode exists and hasLockScreenKey, which defaults
		// to true, is set; in every other case the icon is unlocked and logout is hidden.
		if (!AppSession.getInstance().isPasscodeEnabled()) {
			loginHintIcon.setVisibility(View.VISIBLE);
			lockIcon.setImageResource(ResourceIds.lock_unlocked);
			logoutLayout.setVisibility(View.GONE);
		} else {
			loginHintIcon.setVisibility(View.GONE);
			if (SettingDao.getBooleanSetting(
					AppPreferences.hasLockScreenKey, true, getActivity())) {
				lockIcon.setImageResource(ResourceIds.lock_locked);
				logoutLayout.setVisibility(View.VISIBLE);
			} else {
				lockIcon.setImageResource(ResourceIds.lock_unlocked);
				logoutLayout.setVisibility(View.GONE);
			}
		}
	}

	private void setupAdBanner() {
		View view = getView();
		recommendLayout = view.findViewById(ResourceIds2.more_recommend_layout);
		recommendLayout.setOnClickListener(this);
		String currentChannel = FileUtils.getChannelName((getActivity()));

		// The channel name is compared in lower case, so the listed channels or an empty name hide
		// the recommend row whatever their case.
		currentChannel = currentChannel.toLowerCase();
		if (currentChannel.equals("opera") || currentChannel.equals("sanxing") || currentChannel.equals("googleplay") || "".equals(currentChannel)) {
			recommendLayout.setVisibility(View.GONE);
		} else {
			recommendLayout.setVisibility(View.VISIBLE);
		}

		// GET AD BANNER STATUS
		adLayout = view.findViewById(ResourceIds2.more_ad_layout);
		// The ad area is hidden when no advertiser is set or when it equals the hi-cloud name;
		// otherwise the banner's tap and background are chosen by comparing advertiseNone with
		// each advertiser name.
		if ("".equals(AdActivity.advertiseNone) || AdActivity.advertiseHiCloudName.equals(AdActivity.advertiseNone)) {
			adLayout.setVisibility(View.GONE);
		} else {
			bannerLayout = view.findViewById(ResourceIds2.more_ad_banner);
			bannerLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (AdActivity.advertiseNone.equals(AdActivity.advertise91Name)
							|| AdActivity.advertiseNone.equals(AdActivity.advertise91AndroidName)) {
						Uri uri = Uri.parse("https://dl.sj.91.com/business/91soft/91assistant_Andphone181.apk");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					} else if (AdActivity.advertiseNone.equals(AdActivity.advertise360Name)) {
						Uri uri = Uri.parse("https://down.360safe.com/360mobilemgr/360box_web.apk");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
				}
			});

			if (AdActivity.advertiseNone.equals(AdActivity.advertise91Name)) {
				bannerLayout.setBackgroundResource(ResourceIds.ad_banner_91);
				bannerLayout.setVisibility(View.VISIBLE);
			} else if (AdActivity.advertiseNone.equals(AdActivity.advertise360Name)) {
				bannerLayout.setBackgroundResource(ResourceIds.ad_banner_360);

			} else if (AdActivity.advertiseNone.equals(AdActivity.advertise91AndroidName)) {
				bannerLayout.setBackgroundResource(ResourceIds.ad_banner_91_android);
				bannerLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void doLogout() {
		// The order matters: notifications are cleared, transfers reset and the native client
		// disconnected before the session flags and data are wiped, and currentUserId is stored as
		// 0 before every activity is finished and the launch screen starts.
		CMTracer.info("appStatus", "logout");
		// clear notifications
		if (GenericService.notificationManager != null) {
			GenericService.notificationManager.cancelAll();
		}
		DocUtils.resetTransfer(session.getCurrentUserId());
		new Notifier().notifyChange();
		jucore = Jucore.getInstance();
		FirebaseCrashlytics.getInstance().log("MoreActivity Disconnect");
		jucore.getClientInstance().Disconnect();
		session.userStatus = 0;
		session.isIdle = false;
		session.isLoaded = false;
		session.isReady = false;
		session.isRefreshing = false;
		session.cleanAllData(false);
		AppPreferences.putInt2("currentUserId", 0, getActivity());
		ActivityStack.getInstance().finishAll();
		KexinApp.getInstance().resetConnectionState();
		CloudAlertManager.getInstance().armCmnAlertFlag();
		Intent it = new Intent(getActivity(), SignInActivity.class);
		// The launch intent comes from CmnIntentFactory, and only a null result falls back to the
		// sign-in screen.
		it = CmnIntentFactory.createLaunchIntent(getActivity());
		if (it == null)
			it = new Intent(getActivity(), SignInActivity.class);
		startActivity(it);
	}

	@Override
	public void onDestroy() {
		// Pairs with the event bus registration in onActivityCreated; a failure is only printed.
		super.onDestroy();
		try {
			EventBusHelper.unregisterSafely(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refreshPlaceholder() {
	}

	private void startBackup() {
		// Below Android 13 storage permissions are required. When checkAndRequestPermission
		// returns false the method stops here; the grant callback calls startBackup again, and a
		// denial does nothing.
		if (!PermissionManager.isAndroid13OrLater()
				&& !checkAndRequestPermission("MoreFragmentClickBackup", "storage", true, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {
				startBackup();
			}
			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean permanent) {

			}
		})) {
			return;
		}

		// In the new super password process a missing bound email stops here and leads to linking
		// an email, or to setting a password when there is no passcode. In the old process, being
		// logged out or the guide check returning false shows the cloud storage guide instead.
		if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
			if (StringHelper.isEmpty(userSecureKey)) {
				if (AppSession.getInstance().isPasscodeEnabled()) {
					startActivity(new Intent(getActivity(), GuidePageLinkEmailActivity.class));
				} else {
					DialogUtils.showSetPasswordDialog(getActivity());
				}
				return;
			}
		} else if (!loggedIn || !GuideManager.shouldShowNewTelviVexGuide()) {
			Intent it = new Intent(getActivity(), GuidePageCloudStorageActivity.class);
			it.putExtra("everyShow", true);
			startActivity(it);
			dismissLoading();
			return;
		}

		// Saving this flag hides the backup hint from the next resume on.
		SettingDao.saveBooleanSetting(AppPreferences.clickInCloudStorageViewKey, true, getActivity());
		String spaceURL = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, getActivity());
		FilePaths.tempFolder = SettingDao.getStringSetting(FilePaths.cloudEncryptKeyName, getActivity());
		// Both the space URL and the encrypt key must already be stored; then the cloud statics
		// are set, and a product whose stored left time is 0 or less opens the expired screen
		// instead of the chooser.
		if (!StringHelper.isEmpty(spaceURL) && !StringHelper.isEmpty(FilePaths.tempFolder)) {
			FilePaths.cloudUser = userSecureKey;
			FilePaths.cloudSecret = spaceURL;
			String productId2 = getCloudProductId();
			if (!StringHelper.isEmpty(productId2)) {
				boolean isExpirationOfPaymentCycle = false;
				long pkgLeftTime = CloudVaultSettings.getLongValue(getActivity(), AppPreferences.cloudPackageLeftTimeKey);
				if (pkgLeftTime <= 0) {
					isExpirationOfPaymentCycle = true;
				}
				if (isExpirationOfPaymentCycle) {
					startActivity(new Intent(getActivity(), CloudBackupExpiredActivity.class));
					return;
				}
				Intent it = new Intent(getActivity(), CloudOperationChooseActivity.class);
				it.putExtra("productId", productId2);
				startActivity(it);
			} else {
				// With no product yet the subscribe screen is started for a result, which
				// onActivityResult turns into the chooser after a purchase.
				Analytics2.logEvent(getActivity(), "Cloud Storage", "enter_buy_cloud_storage_view", null, 0);
				Intent it = new Intent(getActivity(), CloudPlanSubscribeActivity.class);
				startActivityForResult(it, cloudPlanRequestCode);
			}
		} else {
			// Without stored keys the saved secure string is parsed again; a null string or a
			// false result from handleCloudKey shows super password dialog 16, and a true result
			// waits for handler case 601 or 602.
			String email = LoginSupport.readSecureString(getActivity());
			if (email != null) {
				showLoading();
				CloudKeyParser parser = new CloudKeyParser(getActivity(), messageHandler, userSecureKey);
				boolean result = parser.handleCloudKey(email);
				if (!result) {
					dismissLoading();
					CMTracer.info("MoreFragment", "random key null . dialog again .Let user set again");
					DialogUtils.showSuperPasswordErrorDialog(16, getActivity(), null);
				}
			} else {
				DialogUtils.showSuperPasswordErrorDialog(16, getActivity(), null);
			}

		}
	}

	private void syncChatGroup(ChatGroup chatGroup) {
		if (chatGroup == null) {
			return;
		}
		// Groups of type 9 or 10 are skipped, so no delete messages are sent for them.
		if (9 == chatGroup.groupType || 10 == chatGroup.groupType) {
			return;
		}
		int groupDbId = chatGroup.id;
		List<ChatGroupMessage> groupMessages = ChatGroupMessageTable
				.getMessagesByChatGroupId(getActivity(), groupDbId);
		// Example: own message 5 plus messages 6 and 7 from member k1 give ownMsgs [5] and
		// otherMsgs {k1: [6, 7]}.
		List<Long> ownMsgs = new ArrayList<Long>();
		HashMap<String, ArrayList<Long>> otherMsgs = new HashMap<String, ArrayList<Long>>();
		for (ChatGroupMessage mesg : groupMessages) {
			// 自己的消息
			if (1 == mesg.isSelf) {
				ownMsgs.add(mesg.jucoreMsgId);
			} else {
				// 群里一个人的消息
				if (otherMsgs.containsKey(mesg.kexinId)) {
					ArrayList<Long> list = otherMsgs.get(mesg.kexinId);
					list.add(mesg.jucoreMsgId);
				} else {
					ArrayList<Long> msgIds = new ArrayList<Long>();
					msgIds.add(mesg.jucoreMsgId);
					otherMsgs.put(mesg.kexinId, msgIds);
				}
			}
		}
		// 给其他人发送删除自己的消息
		SendMsgUtil.sendBatchDelete(otherMsgs);
		// groupId is parsed from its string form to a long before the own message ids are sent as
		// sender deletes with the group type.
		long groupId = Long.parseLong(chatGroup.groupId);
		SendMsgUtil.sendSenderDeleteMsg(groupId, ownMsgs, chatGroup.groupType);
	}
}
