/*
 * Displays a friend recommendation received through a circle, loaded from GroupRecommendDao by the
 * recommendID extra. It shows the name, public id, intro, level, the recommender's nickname and a
 * stored photo, and it also requests a profile download. A receiver, registered in initData and
 * unregistered in onDestroy, reloads the record on the download broadcast and refreshes the name.
 * Accept marks the record added, notifies the recommender and deletes the row. Ignore either
 * resends a group update when a public key is known for the user, or marks the record ignored,
 * stores it and notifies the recommender.
 */
package ws.cysano.im.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.core3.BroadcastActions;
import app.core2.AppSession;
import app.db2.GroupRecommendDao;
import app.db2.PhotoDao;
import app.circle.groupmsg.CircleMemberRecord;
import app.circle.groupmsg.GroupManager;
import app.circle.groupmsg.GroupMsgHandler;
import ws.cysano.im.R;
import app.util.BitmapUtil2;
import app.util.CMTracer;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.util.Map;

import crypto.CryptoUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Shows a friend recommended through a circle.
 */
public class GroupRecommendInfoActivity extends BaseActivity {

    public ImageView photoView;
    public TextView nameView;
    public TextView nicknameView;
    public TextView levelView;
    public TextView idView;
    public TextView introView;
    public ImageView avatarView;
    public Button acceptButton;
    public Button rejectButton;

    public int recommendId;
    /**
     * The receiver replaces this with a fresh database copy on each download broadcast, so the
     * buttons act on the latest loaded record.
     */
    public CircleMemberRecord recommendInfo;

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.bt_add) {
                // The status is set before sending, so the recommender receives the added state;
                // the local row is then removed by circle and user.
                recommendInfo.status = CircleMemberRecord.STATUS_ADDED;
                GroupManager.sendUserMessage(recommendInfo.recommenderId, recommendInfo);
                GroupRecommendDao.deleteByGroupAndRecommended(recommendInfo.circleId, recommendInfo.userId,
                        GroupRecommendInfoActivity.this);
                finishWithOk();
            } else if (id == R.id.bt_ignore) {
                // The presence of a public key picks the branch. With a key, the record is left
                // unchanged locally and only a group update is resent.
                String pubKey = new CryptoUtil().getFriendPubKeyBase64(recommendInfo.userId);
                if (!StringHelper.isEmpty(pubKey)) {
                    GroupMsgHandler.resendGroupUpdate(recommendInfo.circleId, recommendInfo.userId,
                            GroupRecommendInfoActivity.this);
                } else {
                    recommendInfo.status = CircleMemberRecord.STATUS_IGNORED;
                    GroupRecommendDao.update(recommendInfo, GroupRecommendInfoActivity.this);
                    GroupManager.sendUserMessage(recommendInfo.recommenderId, recommendInfo);
                }
                finishWithOk();
            } else if (id == R.id.tv_left) {
                finishWithOk();
            }

        }
    };

    /**
     * Every exit uses RESULT_OK, including back navigation and a missing record, so the caller
     * gets the same result whichever choice was made.
     */
    private void finishWithOk() {
        setResult(RESULT_OK);
        finish();
    }

    public BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // download contact profile
            if (BroadcastActions.circleRecommendDownload.equals(intent.getAction())) {
                // Reloads from the database by recommendId. If the row is gone, the field becomes
                // null and the name stays as it was.
                recommendInfo = GroupRecommendDao.getById(recommendId, context);
                if (recommendInfo != null) {
                    if (!StringHelper.isEmpty(recommendInfo.name)) {
                        nameView.setText(recommendInfo.name);
                    }
                }
            }
        }
    };

    private void initData() {
        // Defaults to -1 when the extra is missing.
        recommendId = getIntent().getIntExtra("recommendID", -1);
        recommendInfo = GroupRecommendDao.getById(recommendId, this);
        IntentFilter intentFilter = new IntentFilter(BroadcastActions.circleRecommendDownload);
        // The receiver is registered before the null check, so the unregister in onDestroy always
        // matches a registration, even when the screen finishes at once.
        PhoneUtils.registerNotExportedReceiver(this, profileReceiver, intentFilter);
        if (recommendInfo == null) {
            finishWithOk();
            return;
        }

        if (!StringHelper.isEmpty(recommendInfo.name)) {
            nameView.setText(recommendInfo.name);
        } else {
            // Without a name, the public id is shown in its place.
            nameView.setText(recommendInfo.publicUserId + "");
        }
        idView.setText(recommendInfo.publicUserId + "");
        introView.setText(recommendInfo.intro);
        Friend friend = AppSession.getInstance().getOwnedFriends().getByKid(recommendInfo.recommenderId);
        if (friend != null) {
            nicknameView.setText(friend.nickName);
        } else {
            // A recommender not found among owned friends is shown by recommenderJpushId instead
            // of a nickname.
            nicknameView.setText(recommendInfo.recommenderJpushId + "");
        }
        levelView.setText(recommendInfo.level + "");

        // A fresh cookie and tag are generated and stored as a cookie-to-tag entry in the
        // session's contact name map. The map is written back before the download request using
        // the same pair is sent.
        long cookie = CmdCookieAndTag.getIncCmdCookie();
        int cmdTag = CmdCookieAndTag.getIncCmdTag();
        AppSession session = AppSession.getInstance();
        Map<Long, Integer> map = session.getContactNameMap();
        map.put(cookie, cmdTag);
        session.setContactNameMap(map);
        loadPhoto();
        // The profile is requested by the recommended user's id. Its completion is expected
        // through the circleRecommendDownload broadcast handled by profileReceiver.
        Jucore.getInstance().getClientInstance().DownloadProfile(
                cookie, cmdTag, recommendInfo.userId);
    }

    private void bindViews() {
        acceptButton = findViewById(R.id.bt_add);
        acceptButton.setOnClickListener(buttonClickListener);
        rejectButton = findViewById(R.id.bt_ignore);
        rejectButton.setOnClickListener(buttonClickListener);
        findViewById(R.id.tv_left).setOnClickListener(buttonClickListener);
        avatarView = findViewById(R.id.img_person_profile);
        photoView = findViewById(R.id.iv_photo);
        nameView = findViewById(R.id.tv_name);
        introView = findViewById(R.id.tv_myself);
        nicknameView = findViewById(R.id.tv_nickname);
        levelView = findViewById(R.id.tv_level);
        idView = findViewById(R.id.tv_id);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.tv_left) {
            finishWithOk();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // System back navigation also goes through finishWithOk, so it reports RESULT_OK like the
        // buttons.
        addBackCallback(()-> {
            finishWithOk();
        });
        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.suggeste_friend_in_group_info);
        setTitleText(getString(R.string.recommend_info_title));

        bindViews();
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initData, which happens on every creation of the screen.
        unregisterReceiver(profileReceiver);
    }

    public final void loadPhoto() {
        Intent intent = getIntent();
        // With no photoID extra, or an id of 0 or less, the avatar view is left untouched.
        long photoId = intent.getLongExtra("photoID", 0);
        if (photoId > 0) {
            byte[] bmpData = PhotoDao.getPhotoData(photoId, this);
            if (bmpData == null) {
                avatarView.setImageBitmap(null);
                return;
            }

            Bitmap photoBitmap = null;
            try {
                // Data over 1 MiB (1,048,576 bytes) is decoded with RGB_565, which uses 2 bytes
                // per pixel instead of 4. It also asks for subsampling by 3, which the decoder may
                // round down to a power of two.
                if (bmpData.length > 1024 * 1024) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    options.inSampleSize = 3;

                    photoBitmap = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length,
                            options);
                } else {
                    photoBitmap = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);
                }
            } catch (Throwable e) {
                CMTracer.printIfDebug(e);
            }
            if (photoBitmap != null) {
                photoBitmap = BitmapUtil2.toRoundedBitmap(photoBitmap, 2000);
                avatarView.setImageBitmap(photoBitmap);
            } else {
                avatarView.setImageBitmap(null);
            }
        }
    }
}
