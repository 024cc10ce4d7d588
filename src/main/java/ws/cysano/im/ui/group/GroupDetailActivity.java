/*
 * Shows one circle, found by the "circleId" intent extra, and lets the user open its chat,
 * manager, notification, member, request and invite screens or quit it. onCreate finds the views
 * first and then loads the circle from the session's CircleList. Every refresh method reads the
 * cached Circle and closes the activity once it is gone. Three inputs drive updates: results from
 * child screens reach onActivityResult, client-instance replies reach handler while the activity
 * is resumed, and broadcasts reach receiver. Leaving by back or title button hands the circle name
 * back to the caller through putCircleNameResult.
 */
package ws.cysano.im.ui.group;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.Analytics;
import app.core3.BroadcastActions;
import app.circle.Circle;
import app.circle.CircleList;
import app.core2.AppSession;
import app.db2.CircleDao;
import app.db2.CircleMemberDao;
import app.db2.GroupRecommendDao;
import app.db2.PhotoDao;
import app.dialog2.MessageDialog;
import app.circle.groupmsg.CircleMemberRecord;
import app.circle.groupmsg.GroupManager;
import app.circle.groupmsg.GroupNotificationManager;
import app.resources.AnimRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.BitmapUtil2;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.notification_set.CircleNotifyActivity;
import ws.cysano.im.ui.others.InviteFriendsActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupDetailActivity extends BaseActivity implements OnClickListener {
	public final String TAG = "GroupDetailActivity";
	public RelativeLayout rowProfile;
	public RelativeLayout rowManager;
	public RelativeLayout rowNotify;
	public RelativeLayout rowAddDelete;
	public RelativeLayout rowRequest;
	public RelativeLayout rowAddMember;
	public RelativeLayout rowInvite;
	public TextView textMemberCount;
	public TextView textPendingCount;
	public TextView textCircleName;
	public ImageView imageAvatar;
	public Button buttonQuit;

	/**
	 * Cached circle for circleId, looked up again in refreshCircle and after the manager screen
	 * returns; null means the circle is no longer in circleManager, and most methods then finish
	 * the activity.
	 */
	public Circle circleInfo;
	public long myUserId;
	public CircleList circleManager;

	/**
	 * Read once from the intent and kept for the whole life of the activity; it is 0 when the
	 * extra is absent.
	 */
	public long circleId;
	public LoadingDialog loadingDialog;
	public Jucore jucore;
	public IClientInstanceBase clientInstance;
	public MyClientInstCallback clientCallback;

	/**
	 * A successful head image reply in handler saves a new icon only when these bytes and
	 * headImgPath are both set; otherwise that reply only dismisses the loading dialog.
	 */
	public byte[] headImgBytes;
	public String headImgPath;

	/**
	 * Request codes matched in onActivityResult; a launch with REQUEST_SETTINGS leads to no action
	 * when it returns.
	 */
	public final int REQUEST_QUIT = 1;
	public final int REQUEST_SETTINGS = 3;
	public final int REQUEST_ADD_DELETE_MEMBER = 4;

	public final int REQUEST_EDIT = 6;
	public final int REQUEST_MANAGE = 7;
	public final int REQUEST_GROUP_REQUEST = 8;

	/**
	 * Shows only when the dialog exists, is not already showing and the activity is not finishing,
	 * so repeated calls show it once.
	 */
	private void showLoadingDialog() {
		Dialog dialog = loadingDialog;
		if (dialog != null && !dialog.isShowing() && !isFinishing()) {
			loadingDialog.show();
		}
	}

	/**
	 * Same guards as showLoadingDialog, so calling it when nothing is showing does nothing.
	 */
	private void dismissLoadingDialog() {
		Dialog dialog = loadingDialog;
		if (dialog != null && dialog.isShowing() && !isFinishing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * The result is set before finish so the caller receives the circle name with the result.
	 */
	private void finishWithResult() {
		putCircleNameResult();
		finish();
	}

	/**
	 * Must run after findViews, because updateButtonVisibility and the refresh calls write to the
	 * views. myUserId is read before updateButtonVisibility, which compares it with the creator
	 * id. If the circle is not found, each of the three calls below finishes the activity.
	 */
	private void initData() {
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		clientCallback = new MyClientInstCallback(this);
		clientCallback.registHandler(handler);

		myUserId = AppSession.getInstance().getMyProfile().userId;
		Intent intent = getIntent();
		circleId = intent.getLongExtra("circleId", 0);
		loadingDialog = new LoadingDialog(this);

		circleManager = AppSession.getInstance().getFriendRequests();
		circleInfo = circleManager.findCircle(circleId);

		updateButtonVisibility();

		refreshAvatar();
		refreshCircle();
	}

	private void initOptional() {
	}

	private void findViews() {
		rowProfile = (RelativeLayout) findViewById(ResourceIds2.groupDetailProfile);
		rowManager = (RelativeLayout) findViewById(ResourceIds2.groupDetailManager);
		rowNotify = (RelativeLayout) findViewById(ResourceIds2.groupDetailNotify);
		rowAddDelete = (RelativeLayout) findViewById(ResourceIds2.groupDetailAddDelete);
		rowRequest = (RelativeLayout) findViewById(ResourceIds2.groupDetailRequest);
		rowAddMember = (RelativeLayout) findViewById(ResourceIds2.groupDetailAddMember);
		rowInvite = (RelativeLayout) findViewById(ResourceIds2.groupDetailInvite);

		textMemberCount = (TextView) findViewById(ResourceIds2.groupDetailMemberCount);
		textPendingCount = (TextView) findViewById(ResourceIds2.groupDetailPendingCount);
		textCircleName = (TextView) findViewById(ResourceIds2.groupDetailName);

		imageAvatar = (ImageView) findViewById(ResourceIds2.groupDetailAvatar);

		buttonQuit = (Button) findViewById(ResourceIds2.groupDetailQuit);
	}

	/**
	 * Re-reads the circle instead of trusting circleInfo, so edits made by other screens or
	 * broadcasts show up here.
	 */
	private void refreshCircle() {
		circleInfo = circleManager.findCircle(circleId);
		if (circleInfo == null) {
			finish();
			return;
		}

		textCircleName.setText(circleInfo.name);

		refreshMemberCount();
		refreshPendingCount();
	}

	/**
	 * Circles with creatorId 0 have their members counted under localId, others under circleId.
	 * The shown number is one more than the stored count: a DAO count of 4 displays "5".
	 */
	public final void refreshMemberCount() {
		if (circleInfo == null) {
			finish();
			return;
		}
		int count = 0;
		if (circleInfo.creatorId == 0) {
			count = CircleMemberDao.countMembers(circleInfo.localId, this);
		} else {
			count = CircleMemberDao.countMembers(circleInfo.circleId, this);
		}

		count++;
		textMemberCount.setText(count + "");
	}

	/**
	 * Only the creator of a circle with a nonzero creatorId gets an unread count; for everyone
	 * else count stays 0 and the label is hidden. For example 3 unread records show "3", and 0
	 * hides it.
	 */
	public final void refreshPendingCount() {
		if (circleInfo == null) {
			finish();
			return;
		}
		int count = 0;
		if (circleInfo.creatorId != 0 && circleInfo.creatorId == myUserId) {
			count = GroupRecommendDao.countUnread(circleInfo.circleId, this);
		}

		if (count > 0) {
			textPendingCount.setVisibility(View.VISIBLE);
			textPendingCount.setText(count + "");
		} else {
			textPendingCount.setVisibility(View.GONE);
		}
	}

	/**
	 * When the circle has no icon bitmap, the image view keeps whatever it showed before.
	 */
	public final void refreshAvatar() {
		if (circleInfo == null) {
			finish();
			return;
		}
		Bitmap bm = circleInfo.getIconBitmap();
		if (bm != null) {
			imageAvatar.setImageBitmap(BitmapUtil2.toRoundedBitmap(bm, 2000));
		}
	}

	/**
	 * One receiver handles all five actions; onDestroy unregisters it.
	 */
	private void registerReceivers() {
		IntentFilter deleteCircleIntentFilter = new IntentFilter(BroadcastActions.deleteCircle);
		IntentFilter exitCircleIntentFilter = new IntentFilter(BroadcastActions.exitCircle);
		IntentFilter recommendDonwloadIntentFilter = new IntentFilter(BroadcastActions.circleRecommendDownload);
		IntentFilter recommendDoneIntentFilter = new IntentFilter(BroadcastActions.circleRecommendDone);
		IntentFilter headImgIntentFilter = new IntentFilter(BroadcastActions.downloadCircleHeadImg);

		PhoneUtils.registerNotExportedReceiver(this, receiver, deleteCircleIntentFilter);
		PhoneUtils.registerNotExportedReceiver(this, receiver, exitCircleIntentFilter);
		PhoneUtils.registerNotExportedReceiver(this, receiver, recommendDonwloadIntentFilter);
		PhoneUtils.registerNotExportedReceiver(this, receiver, recommendDoneIntentFilter);
		PhoneUtils.registerNotExportedReceiver(this, receiver, headImgIntentFilter);
	}

	/**
	 * Skipped while finishing, since showing a dialog on a closing activity can fail.
	 */
	public final void showErrorDialog() {
		if (isFinishing()) {
			return;
		}
		MessageDialog errorDialog = new MessageDialog(this);
		errorDialog.setTitle(ResourceIds3.dialogTitle);
		errorDialog.showMessage(ResourceIds3.dialogMessage);
		errorDialog.setExtraButton(ResourceIds3.buttonConfirm, null);
		errorDialog.show();
	}

	/**
	 * Called right after each startActivity so the animation applies to that transition.
	 */
	public final void applyTransitionAnim() {
		overridePendingTransition(AnimRes.activityEnter, AnimRes.activityExit);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled quit confirmation, changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case REQUEST_QUIT:
			// The quit request is asynchronous; its outcome arrives later as a handler message,
			// which also dismisses this loading dialog.
			showLoadingDialog();
			clientInstance.QuitGroup(0, 0, circleInfo.circleId);
			break;
		case REQUEST_SETTINGS:

			break;
		case REQUEST_ADD_DELETE_MEMBER:
			refreshMemberCount();
			break;
		case REQUEST_EDIT:
			updateButtonVisibility();
			refreshCircle();
			break;
		case REQUEST_MANAGE:
			// Fetches the list again from the session before looking the circle up; when the
			// circle is gone, the activity closes with the name result.
			circleManager = AppSession.getInstance().getFriendRequests();
			circleInfo = circleManager.findCircle(circleId);
			if (circleInfo != null) {
				textCircleName.setText(circleInfo.name);
				refreshAvatar();
			} else {
				finishWithResult();
			}

			break;
		case REQUEST_GROUP_REQUEST:
			refreshPendingCount();
			break;
		default:
			break;
		}
	}

	public boolean clickEnabled = true;

	@Override
	public void onClick(View v) {
		// Every click clears clickEnabled, and onResume sets it again. The profile row sets it back
		// at once. Any other click that does not leave the screen, such as quit for the creator,
		// blocks further clicks until the activity is paused and resumed.
		if (!clickEnabled) {
			return;
		}
		clickEnabled = false;
		int vId = v.getId();

		if (vId == ResourceIds2.titleBack) {
			finishWithResult();
		} else if (vId == ResourceIds2.groupDetailProfile) {
			clickEnabled = true;
		} else if (vId == ResourceIds2.groupDetailChat) {
			// Opening chat on a circle of type 1 first clears its stored data and marks it as type
			// 0.
			if (circleInfo.circleType == 1) {
				CircleDao.clearCircleData2(circleInfo.circleId, this);
				circleInfo.circleType = 0;
			}
			String from = getIntent().getStringExtra("from");
			// When this screen was opened from a chat, finishing returns to that chat instead of
			// stacking a new one.
			if (!StringHelper.isEmpty(from) && from.equals("chat")) {
				finishWithResult();
				finish();
				return;
			}
			openChatList(circleInfo);
		} else if (vId == ResourceIds2.groupDetailManager) {
			Intent intent = new Intent(this, GroupManagerActivity.class);
			intent.putExtra("circleId", circleInfo.circleId);
			startActivityForResult(intent, REQUEST_MANAGE);
			applyTransitionAnim();
		} else if (vId == ResourceIds2.groupDetailNotify) {
			Intent intent = new Intent(this, CircleNotifyActivity.class);
			intent.putExtra("CID", circleId);
			startActivity(intent);
			applyTransitionAnim();
		} else if (vId == ResourceIds2.groupDetailAddDelete) {
			Intent intent = new Intent(this, GroupAddDeleteMemberActivity.class);
			intent.putExtra("circleId", circleInfo.circleId);
			startActivityForResult(intent, REQUEST_ADD_DELETE_MEMBER);
			applyTransitionAnim();
		} else if (vId == ResourceIds2.groupDetailRequest) {
			Intent intent = new Intent(this, GroupRequestActivity.class);
			intent.putExtra("circleID", circleInfo.circleId);
			startActivityForResult(intent, REQUEST_GROUP_REQUEST);
			applyTransitionAnim();
		} else if (vId == ResourceIds2.groupDetailAddMember || vId == ResourceIds2.groupDetailAddMemberIcon) {
			// the creator adds members, others recommend them
			if (myUserId == circleInfo.creatorId) {
				Intent intent = new Intent(this, GroupAddMemberActivity.class);
				intent.putExtra("circleId", circleInfo.circleId);
				startActivityForResult(intent, REQUEST_ADD_DELETE_MEMBER);
				applyTransitionAnim();
			} else {
				Intent intent = new Intent(this, GroupAddRecommendActivity.class);
				intent.putExtra("circleId", circleInfo.circleId);
				startActivity(intent);
				applyTransitionAnim();
			}
		} else if (vId == ResourceIds2.groupDetailInvite) {
			Intent intent = new Intent(this, InviteFriendsActivity.class);
			intent.putExtra("circleID", circleId);
			startActivity(intent);
			applyTransitionAnim();
		} else if (vId == ResourceIds2.groupDetailQuit) {
			// Only non-creators can quit. The confirmation screen gets type 2, and RESULT_OK from
			// it sends the quit request.
			if (circleInfo.creatorId != myUserId) {
				Intent intent = new Intent();
				intent.putExtra("type", 2);
				intent.setClass(this, GroupDeleteAcitivity.class);
				startActivityForResult(intent, REQUEST_QUIT);
				applyTransitionAnim();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app is not initialized, nothing is set up; onDestroy checks the same flag so it
		// does not unregister a receiver that was never registered.
		if (!super.isAppInitialized()) {
			return;
		}

		// Custom back button callback.
		addBackCallback(() -> GroupDetailActivity.this.finishWithResult());

		// Display custom Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.activityGroupDetail);
		setTitleText(getString(ResourceIds3.titleCircleInfo));

		findViews();
		initData();
		initOptional();
		registerReceivers();
		Analytics.logEvent("Contact", "contact_circle_info_show_view");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (super.isAppInitialized() && receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume: the client callback is registered only while this screen is in the
		// foreground.
		jucore.unRegistInstCallback();
	}

	@Override
	public void onResume() {
		super.onResume();
		clientCallback.registHandler(handler);
		jucore.registInstCallback(clientCallback);
		// Re-enables clicks blocked by onClick, and clears any pending notification for this
		// circle because the user is now viewing it.
		clickEnabled = true;
		GroupNotificationManager notifyManager = GroupNotificationManager.getInstance(GroupDetailActivity.this);
		notifyManager.cancelNotification(circleId);
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Quit result. For a non-creator, or a circle with creatorId 0, every stored
			// recommendation record for the circle is set active, sent to its user and has its
			// photo deleted, and then all records for the group are removed.
			case 10: // quit group result
				long circleId = msg.getData().getLong("circleId");
				if (circleInfo.creatorId == 0 || circleInfo.creatorId != myUserId) {
					ArrayList<CircleMemberRecord> recList = GroupRecommendDao.getByGroup(circleInfo.circleId,
							GroupDetailActivity.this);
					if (recList != null && !recList.isEmpty()) {
						for (CircleMemberRecord rec : recList) {
							rec.status = CircleMemberRecord.STATUS_ACTIVE;
							GroupManager.sendUserMessage(rec.userId, rec);
							// delete photo
							PhotoDao.deletePhoto(rec.photoId, GroupDetailActivity.this);
						}
					}

					// delete by group Id
					GroupRecommendDao.deleteByGroup(circleInfo.circleId, GroupDetailActivity.this);
				}
				dismissLoadingDialog();
				// The circle is removed and the screen closed only when the reply's circleId
				// matches the circle shown; other replies just dismiss the dialog.
				if (circleId == circleInfo.circleId) {
					circleManager.removeCircle(circleInfo);
					finish();
				}
				break;
			case 16: // error
				dismissLoadingDialog();
				showErrorDialog();
				break;
			case 35: // head image update result
				UpdateProfileResponse res = (UpdateProfileResponse) msg.getData().getSerializable(
						"updateHeadImgResponse");
				// A missing response or a nonzero errCode leaves the current icon unchanged.
				if (res == null || res.errCode != 0) {
					// head image update failed
				} else {
					if (headImgBytes != null && !StringHelper.isEmpty(headImgPath)) {
						// The old icon file is deleted before the new one is saved, and a group
						// query is sent after the avatar refresh.
						PhoneUtils.deleteFile(circleInfo.iconPath);
						circleInfo.saveIcon(headImgBytes, headImgPath, GroupDetailActivity.this);
						refreshAvatar();// refresh the new head image
						GroupManager.sendGroupQuery(circleInfo.circleId);
					}
				}
				dismissLoadingDialog();
				break;
			case 23: // circle edited
				dismissLoadingDialog();
				refreshCircle();// refresh the new name from cache
				break;
			// Removes the circle and the recommendations this user made for it, then returns
			// RESULT_OK with "exit_result" set to "exit_ok" to the caller.
			case 24: // left the circle
				dismissLoadingDialog();
				circleManager.removeCircle(circleInfo);
				// remove by circle ID
				GroupRecommendDao.deleteByGroupAndRecommender(circleInfo.circleId, AppSession.getInstance()
						.getMyProfile().userId, GroupDetailActivity.this);
				Intent intent = new Intent();
				intent.putExtra("exit_result", "exit_ok");
				setResult(RESULT_OK, intent);
				finish();
				break;
			default:

			}
		}

	};

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			// A delete broadcast closes the screen only for this circle's id; one without extras
			// is ignored. The three circle actions below re-read the circle, and the head image
			// action only redraws the avatar.
			if (BroadcastActions.deleteCircle.equals(action)) {
				if (bundle != null) {
					long circleId = bundle.getLong("circleId");
					if (circleInfo.circleId == circleId) {
						finish();
					}
				}
			} else {
				if (BroadcastActions.exitCircle.equals(action)) {
					refreshCircle();
				} else {
					if (BroadcastActions.circleRecommendDownload.equals(action)) {
						refreshCircle();
					} else {
						if (BroadcastActions.circleRecommendDone.equals(action)) {
							refreshCircle();
						} else {
							if (BroadcastActions.downloadCircleHeadImg.equals(action)) {
								refreshAvatar();
							}
						}
					}
				}
			}
		}
	};

	public final void putCircleNameResult() {
		// The result is set only for a non-empty name; otherwise any result set earlier stays.
		if (circleInfo != null && circleInfo.name != null && !StringHelper.isEmpty(circleInfo.name)) {
			Intent intent = new Intent();
			intent.putExtra("circleName", circleInfo.name);
			setResult(RESULT_OK, intent);
		}
	}

	public final void openChatList(Circle circle) {
		// groupOwnerId is filled with the current user's id, not the circle's creatorId, and the
		// circle id is passed as a string.
		long myUserId = AppSession.getInstance().getMyProfile().userId;
		Intent intent = new Intent(this, ChatListViewActivity.class);
		String strSender = "" + circle.circleId;
		String groupName = circle.name;
		long groupOwnerId = myUserId;
		intent.putExtra("from", false);
		intent.putExtra("groupType", 3);
		intent.putExtra("groupId", strSender);
		intent.putExtra("groupName", groupName);
		intent.putExtra("groupOwnerId", groupOwnerId);
		startActivityForResult(intent, 0);
		// This screen closes once chat opens, so going back from chat does not return here.
		finish();
	}

	/**
	 * The creator of a circle with a nonzero creatorId sees the manager row, the request row and
	 * the edit arrow; everyone else gets a non-clickable profile row and a visible quit button.
	 * This method only turns views on or off in these directions.
	 */
	public final void updateButtonVisibility() {
		if (circleInfo == null) {
			finish();
			return;
		}
		if (circleInfo.creatorId != 0 && circleInfo.creatorId == myUserId) {
			rowManager.setVisibility(View.VISIBLE);
			rowRequest.setVisibility(View.VISIBLE);
			ImageView accessoryEdit = (ImageView) findViewById(ResourceIds2.groupDetailManagerArrow);
			accessoryEdit.setVisibility(View.VISIBLE);
		} else {
			rowProfile.setClickable(false);
			buttonQuit.setVisibility(View.VISIBLE);
		}
		// A nonzero creatorId hides the local tip and starts a group download for circleId with
		// the current user's id.
		if (circleInfo.creatorId != 0) {
			findViewById(ResourceIds2.groupDetailLocalTip).setVisibility(View.GONE);
			int userId = AppSession.getInstance().getCurrentUserId();
			GroupManager.downloadGroup(circleId, userId);
		}
	}

}
