/*
 * Lets the user change a group's head image and name and delete the group, sends those changes to
 * the server through the client instance, and applies the server's answers that arrive on
 * uiHandler. Answers reach the handler only while the activity is resumed, because onResume hands
 * the callback to Jucore and onPause removes it. The head image goes through a chain of activity
 * results: picker, camera or album, crop, then upload. headImagePath and headImageBytes carry the
 * image across those steps and are used once the upload succeeds. Deleting goes through a
 * confirmation screen, a DeleteGroup command and the circle-changed response, which finishes with
 * RESULT_OK.
 */
package ws.cysano.im.ui.group;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.circle.Circle;
import app.circle.groupmsg.CircleMemberRecord;
import app.circle.groupmsg.GroupManager;
import app.core2.AppSession;
import app.util.FileLogger;
import app.core3.ScreenLockManager;
import app.db2.GroupRecommendDao;
import app.db2.PhotoDao;
import app.dialog2.MessageDialog;
import app.media.MediaHelper;
import app.permission.PermissionManager;
import app.resources.AnimRes;
import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.util.BitmapUtil2;
import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.PhotoUtil;
import app.util.StringHelper;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.im.ui.user.AddPortraitActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.DetailImageView;

public class GroupManagerActivity extends BaseActivity implements View.OnClickListener {
	public String TAG="GroupManagerActivity";
	public LoadingDialog loadingDialog;
	public Jucore jucore;
	public IClientInstanceBase clientInstance;
	public DetailImageView headImageView;
	public TextView nameView;
	/**
	 * Cropped image bytes from the latest crop result, kept so the success response can save them
	 * as the group icon.
	 */
	public byte[] headImageBytes;
	public MyClientInstCallback clientCallback;
	public AppSession dataManager;
	/**
	 * userId is the signed-in user's id from the profile; circleId comes from the "circleId"
	 * intent extra and is 0 when the extra is absent.
	 */
	public long userId,circleId;
	public Circle circleInfo;

	public final int REQUEST_DELETE_GROUP = 0;
	public final int REQUEST_GROUP_NAME = 3;
	public final int REQUEST_DELETE = 6;

	public final int REQUEST_TAKE_PHOTO_SETUP = 102;
	public final int REQUEST_CAMERA_CROP = 103;
	public final int REQUEST_TAKE_PHOTO = 104;
	public final int REQUEST_CHOOSE_PHOTO = 105;
	public final int REQUEST_CROP_RESULT = 106;
	/**
	 * Path of the photo being edited. It is set before the camera starts, replaced by the album
	 * file's real path, and replaced again by a fresh path when the crop returns; the success
	 * response saves the icon under it.
	 */
	public String headImagePath;

	/**
	 * Receives server responses routed through clientCallback, and each case reads its payload
	 * from the message Bundle.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle;
			switch (msg.what) {
				case 35: // group head image update response
					bundle = msg.getData();
					UpdateProfileResponse updateHeadImgResponse = (UpdateProfileResponse) bundle.getSerializable("updateHeadImgResponse");
					if (updateHeadImgResponse != null) {
						if (updateHeadImgResponse.errCode == 0) {
							// The icon is replaced only when both bytes and a path are present:
							// the old icon file is deleted, the new one is saved and redrawn, and
							// a group query is sent.
							if (headImageBytes != null && !StringHelper.isEmpty(headImagePath)) {
								PhoneUtils.deleteFile(circleInfo.iconPath);
								circleInfo.saveIcon(headImageBytes, headImagePath, GroupManagerActivity.this);
								loadCircleImage(headImageView, circleInfo);
								GroupManager.sendGroupQuery(circleInfo.circleId);
							}
						}
					}

					// Runs for a null payload or a non-zero errCode too, so a failed upload still
					// releases the blocking dialog.
					dismissLoadingDialog();
					break;
				case 23:
					dismissLoadingDialog();
					break;
				case 10: // circle changed response
					bundle = msg.getData();
					long cid = bundle.getLong("circleId");
					// Responses for other circles are ignored and leave the dialog open.
					if (cid == circleInfo.circleId) {
						// When the user isn't the known creator (creatorId 0 or a different id),
						// each recommend record of this group is marked SYNC_PENDING, sent to its
						// creatorId and has its photo deleted, and then all of the group's records
						// are removed.
						if (circleInfo.creatorId == 0 || circleInfo.creatorId != userId) {
							ArrayList<CircleMemberRecord> memberList = GroupRecommendDao.getByGroup(circleInfo.circleId, GroupManagerActivity.this);
							if (memberList != null && !memberList.isEmpty()) {
								for (final CircleMemberRecord member : memberList) {
									member.status = CircleMemberRecord.SYNC_PENDING;
									GroupManager.sendUserMessage(member.creatorId, member);
									PhotoDao.deletePhoto(member.photoId, GroupManagerActivity.this);
								}
							}

							GroupRecommendDao.deleteByGroup(circleInfo.circleId, GroupManagerActivity.this);
						}

						dismissLoadingDialog();

						// The circle is dropped from the in-memory list before the activity
						// finishes with RESULT_OK.
						dataManager.getFriendRequests().removeCircle(circleInfo);
						finishWithResult();
					}
					break;
				// Closes the dialog and shows the send-failure message.
				case 16:
					dismissLoadingDialog();
					showExitDialog();
					break;
			}
		}
	};

	/**
	 * These guards keep the dialog from being shown twice or on an activity that is finishing.
	 */
	private void showLoadingDialog() {
		if(loadingDialog != null && !loadingDialog.isShowing() && !this.isFinishing()) {
			loadingDialog.show();
		}
	}

	private void showExitDialog() {
		if(isFinishing()) {
			return;
		}
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(Strings.messageTipLabel);
		dialog.showMessage(Strings.sendMessageFail);
		dialog.setExtraButton(Strings.no, null);
		dialog.show();
	}

	/**
	 * Mirrors showLoadingDialog: it dismisses only a showing dialog and skips the call once the
	 * activity is finishing.
	 */
	private void dismissLoadingDialog() {
		if(loadingDialog != null && loadingDialog.isShowing() && !this.isFinishing()) {
			loadingDialog.dismiss();
		}
	}
	private void finishWithResult() {
		this.setResult(Activity.RESULT_OK);
		this.finish();
	}

	/**
	 * Must run after initViews, because showCircleInfo writes to headImageView and nameView. It
	 * also registers uiHandler on the callback before onResume hands that callback to Jucore.
	 */
	private void initData() {
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();
		clientCallback = new MyClientInstCallback(this);
		clientCallback.registHandler(uiHandler);
		dataManager = AppSession.getInstance();
		userId = dataManager.getMyProfile().userId;
		circleId = getIntent().getLongExtra("circleId", 0);
		circleInfo = dataManager.getFriendRequests().findCircle(circleId);
		showCircleInfo(circleInfo);
	}

	private void initListeners() {
		findViewById(Ids.cancelButton).setOnClickListener(this);
		findViewById(Ids.groupHeadImage).setOnClickListener(this);
		findViewById(Ids.groupHeadText).setOnClickListener(this);
		findViewById(Ids.groupName).setOnClickListener(this);
		findViewById(Ids.deleteGroupButton).setOnClickListener(this);
		findViewById(Ids.deleteButton).setOnClickListener(this);
	}

	private void initViews() {
		headImageView=(DetailImageView)findViewById(Ids.groupHeadImage);
		nameView=(TextView)findViewById(Ids.groupNameText);

		loadingDialog = new LoadingDialog(this);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	public final void showCircleInfo(Circle circle){
		loadCircleImage(headImageView, circle);
		nameView.setText(circle.name);
	}

	/**
	 * Leaves the current image in place when the circle has no icon bitmap. Any failure while
	 * reading or scaling is printed and swallowed.
	 */
	public final void loadCircleImage(DetailImageView imageView, Circle circle){
		try {
			Bitmap bmp = circle.getIconBitmap();
			if(bmp!=null) {
				imageView.setImageBitmap(BitmapUtil2.scale(bmp, 2000));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the bytes Base64 encoded with NO_WRAP, so the string has no line breaks, using cookie
	 * 0, tag 0 and this activity's circle id. With null bytes or no client instance, nothing is
	 * sent and only a log line is written.
	 */
	public final void uploadGroupHeadImage(byte[] headImageBytes,IClientInstanceBase clientInstance) {
		if(headImageBytes != null && clientInstance != null) {
			String base64_imgStr = Base64.encodeToString(headImageBytes, Base64.NO_WRAP);
			CMTracer.debug(TAG, " clientInstance.UpdateGroupHeadImg(0, 0, base64_imgStr,circleid);"+circleInfo.circleId);
			clientInstance.UpdateGroupHeadImg(0, 0, base64_imgStr, circleInfo.circleId);
		}else{
			CMTracer.debug(TAG," updateCircleHeadImgToServer");
			FileLogger.log("need not to update CircleHeadImg");
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Result of the delete confirmation started by the delete button. On OK, DeleteGroup
			// goes out with a fresh cookie and tag, and the dialog stays up until the
			// circle-changed response arrives.
			case REQUEST_DELETE_GROUP:
				if (resultCode == RESULT_OK) {
					showLoadingDialog();
					clientInstance.DeleteGroup(CmdCookieAndTag.getIncCmdCookie(),CmdCookieAndTag.getIncCmdTag(), circleId);
				}
				break;
			case REQUEST_GROUP_NAME:
				if (resultCode == RESULT_OK) {
					// The circle is fetched again from AppSession and its name shown, rather than
					// reusing the copy held since onCreate.
					circleInfo = dataManager.getFriendRequests().findCircle(circleId);
					nameView.setText(circleInfo.name);
				}
				break;

			// AddPortraitActivity reports the chosen action in the "result" extra as takePhoto,
			// choosePhoto or deletePhoto.
			case REQUEST_TAKE_PHOTO_SETUP:
				if (resultCode == RESULT_OK) {
					String result = data.getStringExtra("result");
					if ("takePhoto".equals(result)) {
						// Background screen locking is turned off while the camera or album app is
						// in front, and turned back on when its result arrives.
						ScreenLockManager.lockInBackground = false;
						headImagePath = PhotoUtil.newPhotoPath();
						PhotoUtil.takePhoto(this, headImagePath, REQUEST_TAKE_PHOTO);
					} else if ("choosePhoto".equals(result)) {
						ScreenLockManager.lockInBackground = false;
						PhotoUtil.pickFromAlbum(this, REQUEST_CHOOSE_PHOTO);
					} else if ("deletePhoto".equals(result)) {
						// Clearing only resets local state and shows the default head; no request
						// is sent to the server here.
						headImageBytes = null;
						headImagePath = "";
						headImageView.setImageResource(Drawables.defaultHead);
						if (headImageBytes != null) {
							showLoadingDialog();
						}
					}
				}
				break;
			case REQUEST_CAMERA_CROP:
				if (resultCode == RESULT_OK) {
					Uri uri = Uri.fromFile(new File(headImagePath));
					PhotoUtil.startCrop(GroupManagerActivity.this, uri,REQUEST_TAKE_PHOTO);
				}
				break;
			// For a taken photo, MediaHelper is told about the file at headImagePath and the crop
			// screen is opened on it.
			case REQUEST_TAKE_PHOTO:
				ScreenLockManager.lockInBackground = true;
				if (resultCode == RESULT_OK) {
					MediaHelper.onPhotoTaken(this, headImagePath);

					Intent cropIntent = new Intent(this, CropPictureActivity.class);
					cropIntent.putExtra("headPath", headImagePath);
					cropIntent.putExtra("come", TAG);
					startActivityForResult(cropIntent, REQUEST_CROP_RESULT);
				}
				break;
			case REQUEST_CHOOSE_PHOTO:
				ScreenLockManager.lockInBackground = true;
				// A missing data Intent or Uri ends handling. Otherwise the Uri is resolved to a
				// file path and passed to the crop screen both as a path and as a Uri.
				if (resultCode == RESULT_OK && data != null) {
					Uri uri = data.getData();
					if (uri == null) {
						return;
					}
					headImagePath = PhotoUtil.getRealPathFromUri(this, data.getData());
					Intent cropIntent = new Intent(this, CropPictureActivity.class);
					cropIntent.putExtra("headPath", headImagePath);
					cropIntent.putExtra("come", TAG);
					cropIntent.putExtra("uriPhoto", data.getData());
					startActivityForResult(cropIntent, REQUEST_CROP_RESULT);
				}
				break;
			case REQUEST_CROP_RESULT:
				if (resultCode == RESULT_OK) {
					// The crop returns its bytes in the "bitmap" extra. A new photo path is
					// assigned first so the success response can save the icon there, and null
					// bytes end handling without showing the dialog.
					headImagePath = PhotoUtil.newPhotoPath();
					headImageBytes = data.getByteArrayExtra("bitmap");
					if (headImageBytes == null) {
						return;
					}
					try {
						showLoadingDialog();
						uploadGroupHeadImage(headImageBytes,clientInstance);
					} catch (Throwable e) {
						CMTracer.printIfDebug(e);
					}
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Cancel finishes with RESULT_OK, the same as the back callback set in onCreate.
		if(id==Ids.cancelButton) {
			finishWithResult();
		}
		else if(id==Ids.groupHeadImage || id==Ids.groupHeadText)
		{
			// Both the image and its label open the picker.
			showHeadImagePicker();
			return;
		}
		else if(id==Ids.groupName)
		{
			Intent toModifyName = new Intent(this, GroupNameEditActivity.class);
			toModifyName.putExtra("circleId", circleInfo.circleId);
			startActivityForResult(toModifyName, REQUEST_GROUP_NAME);
		}
		else if(id==Ids.deleteGroupButton)
		{
		}
		else if(id==Ids.deleteButton) {
			Intent intent=new Intent();
			intent.putExtra("type", 1);
			intent.setClass(GroupManagerActivity.this, GroupDeleteAcitivity.class);
			startActivityForResult(intent, REQUEST_DELETE_GROUP);
		}
	}

	/**
	 * On Android 13 and later only the camera permission is requested; earlier versions also ask
	 * for storage read and write.
	 */
	private void showHeadImagePicker() {
		String[] permissions =
				PermissionManager.isAndroid13OrLater()
						? new String[] { Manifest.permission.CAMERA }
						: new String[] {
						Manifest.permission.CAMERA,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};

		// When permissions are missing, requestPermissions returns false and this call stops. A
		// later grant calls this method again through onGranted, and that call reaches the picker.
		boolean hasPermission = requestPermissions(
				"GroupManagerActivityClickHeadImg",
				"camera",
				true,
				permissions,
				new PermissionManager.PermissionCallback() {
					@Override
					public void onGranted(PermissionManager.PermissionResult result) {
						showHeadImagePicker();
					}

					@Override
					public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {
						// Permission denied, do nothing
					}
				});
		if (!hasPermission) {
			return;
		}

		Intent intent = new Intent(this, AddPortraitActivity.class);
		intent.putExtra("from", TAG);
		startActivityForResult(intent, REQUEST_TAKE_PHOTO_SETUP);
		// Applies the picker's enter and exit animations to this transition.
		overridePendingTransition(AnimRes.pickerEnter, AnimRes.pickerExit);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back navigation finishes with RESULT_OK, like the cancel button.
		addBackCallback(() -> finishWithResult());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Layouts.activityGroupManager);
		setTitleText(getString(Strings.groupManagerTitle));
		// Order matters: the views come first, then the data that fills them, then the listeners.
		initViews();
		initData();
		initListeners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// From here until onResume, server responses are not delivered to uiHandler.
		jucore.unRegistInstCallback();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers the handler again and hands the callback back to Jucore, undoing onPause.
		clientCallback.registHandler(uiHandler);
		jucore.registInstCallback(clientCallback);

	}
}
