/*
 * Shows one group member's name, id, signature and head image, first from the local database and
 * then refreshed from the server. loadContactInfo reads the intent extras, registers
 * updateReceiver and fills the views from CircleMemberDao, FriendDetailDao and PhotoDao. It then
 * requests the member's profile and head image, and updateReceiver applies the answers that come
 * back as broadcasts. The add button sends the member an invitation. onDestroy recycles the
 * decoded head bitmap and unregisters the receiver.
 */
package ws.cysano.im.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.circle.FriendDetail;
import app.circle.InviteMessageSender;
import app.circle.groupmsg.GroupChatInfo;
import app.core3.BroadcastActions;
import app.db2.CircleMemberDao;
import app.db2.FriendDetailDao;
import app.db2.PhotoDao;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.util.CMTracer;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.ui.view.BaseActivity;

public class GroupMemberInfoActivity extends BaseActivity implements View.OnClickListener {
    public Button inviteButton;
    public ImageView headImageView;
    public ImageView countryflagView;
    public TextView nicknameView;
    public TextView signatureView;
    public TextView idView;
    /**
     * Bitmap currently shown in headImageView; it is recycled before a new decode replaces it and
     * again in onDestroy.
     */
    public Bitmap headBitmap;
    /**
     * Local member record for the circle and user, or null when the database has none; in that
     * case signature updates are ignored.
     */
    public GroupChatInfo friendInfo;
    public long userId;

    /**
     * One receiver serves both actions: a detail download refreshes the signature from the
     * database, and a head download sets the image from the "head" byte extra.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.downloadCircleMemberDetail.equals(intent.getAction())) {
                updateSignatureText();
            } else if (BroadcastActions.downloadCircleMemberHead.equals(intent.getAction())) {
                // Only head broadcasts whose "operate" extra equals 10002 are applied, so one
                // without the extra reads as 0 and is skipped. A null "head" array clears the
                // image.
                if (intent.getIntExtra("operate", 0) == 10002) {
                    // load circle member head
                    byte[] buffer = intent.getByteArrayExtra("head");
                    setHeadImage(buffer);
                }
            }
        }
    };

    /**
     * Both download requests use a fresh cookie from CmdCookieAndTag and the fixed tag 998. Their
     * results arrive later through the broadcasts handled above.
     */
    private void downloadHeadImage(long memberId) {
        long cookie = CmdCookieAndTag.getIncCmdCookie();
        int tag = 998;
        Jucore.getInstance().getClientInstance().DownloadHeadImg(cookie, tag, memberId);
    }

    private void downloadProfile(long memberId) {
        long cookie = CmdCookieAndTag.getIncCmdCookie();
        int tag = 998;
        Jucore.getInstance().getClientInstance().DownloadProfile(cookie, tag, memberId);
    }

	private void loadContactInfo(){
		// The ids fall back to -1 when their extras are missing.
		userId = getIntent().getLongExtra("userId", -1);
		long circleId = getIntent().getLongExtra("circleID", -1);
		long kexinId = getIntent().getLongExtra("kexinID", -1);
		String nickname = getIntent().getStringExtra("name");
		// With no name, the kexinId is shown instead: kexinID 52013 gives "52013", and a missing
		// one gives "-1".
		if(StringHelper.isEmpty(nickname)){
			nickname=""+kexinId;
		}
		nicknameView.setText(nickname);
		idView.setText("" + kexinId);

		// show the member info from the local database first
		friendInfo = CircleMemberDao.findMember(circleId, userId, this);

		// listen for the downloaded member info and head image
		IntentFilter infoFilter = new IntentFilter(
				BroadcastActions.downloadCircleMemberDetail);
		IntentFilter headFilter = new IntentFilter(
				BroadcastActions.downloadCircleMemberHead);
		// Both filters register the same receiver. It is registered before the early return below,
		// so onDestroy has a registered receiver to remove even when no member record is found.
		PhoneUtils.registerNotExportedReceiver(
				GroupMemberInfoActivity.this,
				updateReceiver,
				infoFilter);
		PhoneUtils.registerNotExportedReceiver(
				GroupMemberInfoActivity.this,
				updateReceiver,
				headFilter);
		// Without a local record, the view keeps the intent's name and id, and no server download
		// is requested.
		if (friendInfo == null) {
			return;
		}

		// Member details and the head photo are keyed by friendInfo.groupId, which also replaces
		// the id shown.
		FriendDetail detail = FriendDetailDao.getFriendDetail(
				friendInfo.groupId, this);

		// Show all local database information
		if(!StringHelper.isEmpty(friendInfo.displayName)) {
			nicknameView.setText(friendInfo.displayName);
		}
		idView.setText("" + friendInfo.groupId);
		// The country name from the details wins unless it is null or the text "null". Otherwise
		// extraInfo is used, and if both are missing the signature is left as it is.
		if (detail != null && detail.countryName != null && !detail.countryName.equals("null")) {
			signatureView.setText(detail.countryName);
		} else if (friendInfo.extraInfo != null) {
			signatureView.setText(friendInfo.extraInfo);
		}

		loadHeadImage();

		// refresh from the server
		downloadProfile(userId);
		downloadHeadImage(userId);
	}
    private void initViews() {
        inviteButton = (Button) findViewById(Ids.addButton);
        inviteButton.setOnClickListener(this);
        findViewById(Ids.cancelButton).setOnClickListener(this);
        headImageView = (ImageView) findViewById(Ids.memberHeadImage);
        countryflagView = (ImageView) findViewById(Ids.countryFlag);
        nicknameView = (TextView) findViewById(Ids.memberNickname);
        signatureView = (TextView) findViewById(Ids.memberSignature);
        idView = (TextView) findViewById(Ids.memberId);
    }

    /**
     * Called from the detail broadcast. It applies the same country-name rule as loadContactInfo
     * but does not fall back to extraInfo.
     */
    public final void updateSignatureText() {
        if (friendInfo != null) {
            // get signature
            FriendDetail detail = FriendDetailDao.getFriendDetail(friendInfo.groupId, this);
            if (detail != null && detail.countryName != null && !detail.countryName.equals("null")) {
                signatureView.setText(detail.countryName);
            }
        }

    }

    /**
     * Replacing the image recycles the old bitmap first. Buffers over 1,048,576 bytes are decoded
     * with RGB_565 and a sample size above 1, which gives a smaller bitmap; a buffer of exactly
     * 1,048,576 bytes still takes the full decode. A decode that throws or returns null leaves
     * headBitmap null, which clears the view.
     */
    private void setHeadImage(byte[] buffer) {
        if (buffer == null) {
            headImageView.setImageBitmap(null);
        } else {
            if (headBitmap != null && !headBitmap.isRecycled()) {
                headBitmap.recycle();
            }
            headBitmap = null;
            try {
                if (buffer.length > 1024 * 1024) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    opts.inPurgeable = true;
                    opts.inInputShareable = true;
                    opts.inSampleSize = 3;
                    headBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);
                } else {
                    headBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                }
            } catch (Throwable e) {
                CMTracer.printIfDebug(e);
            }

            headImageView.setImageBitmap(headBitmap);
        }
    }

    /**
     * Requires friendInfo to be non-null, and it is called only after loadContactInfo's null
     * check. With no stored photo, the view is left unchanged.
     */
    public final void loadHeadImage() {
        byte[] head = PhotoDao.getPhotoDataByTarget(friendInfo.groupId, this);
        if (head != null) {
            setHeadImage(head);
        }
    }
    

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Ids.cancelButton) {
            finish();

        }else if (id == Ids.addButton) {
			// The confirmation toast is shown right after the send call, without waiting for any
			// answer.
			InviteMessageSender.send(userId, GroupMemberInfoActivity.this);
			Resources res = getResources();
			Toast.makeText(GroupMemberInfoActivity.this, res.getString(Strings.added), Toast.LENGTH_LONG).show();
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // skip setup when the app is not initialized
        if (!super.isAppInitialized()) {
            return;
        }
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.activityGroupMemberInfo);

        setTitleText(getString(Strings.memberInfoTitle));
        initViews();
        loadContactInfo();
    }

    @Override
    public void onDestroy() {
        // The bitmap is recycled and a GC is requested before super.onDestroy. The receiver is
        // removed afterwards, and only in an initialized app.
        if (headBitmap != null && !headBitmap.isRecycled()) {
            headBitmap.recycle();
            headBitmap = null;
        }
        System.gc();
        super.onDestroy();

        if (!super.isAppInitialized()) {
            return;
        }
        
        unregisterReceiver(updateReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
