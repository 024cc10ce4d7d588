/*
 * Shows the new email address passed in the "email" extra and, when confirm is tapped, sends the
 * session's own profile with that address to the client instance as a profile update. The reply
 * arrives later through a callback that is registered in onResume, removed in onPause, and
 * forwards messages to handler. On success the profile is written to the local database and the
 * activity finishes with RESULT_OK; on failure the previous address is put back into the in-memory
 * profile.
 */
package ws.cysano.im.ui.others;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.core2.AppSession;

import java.util.Map;

import app.profile.UserProfile;

import app.util.CMTracer;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

/**
 * <ul>
 * <li>Description:显示邮箱设置即将发送到的邮箱地址</li>
 * </ul>
 */
public class EmailSetConfirmActivity extends BaseActivity implements View.OnClickListener {
    public TextView emailTextView;
    public Button confirmButton;
    /**
     * Recorded only on the first confirm tap, so repeated taps keep the address from before any
     * change, which the failure branches restore.
     */
    public String oldEmail;
    public String newEmail;
    /**
     * Null until the first confirm tap, after which it refers to the session profile object that
     * is edited in place; the failure branches check it for null before restoring.
     */
    public UserProfile userProfile;
    public Jucore jucore = null;
    public AppSession dataManager;
    public IClientInstance clientInstance = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.activityEmailSetConfirm);
        findViewById(ResourceIds2.titleBackButton).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.emailSetConfirmTitle));
        initViews();
        initData();
    }

    private void initViews() {
        confirmButton = (Button) findViewById(ResourceIds2.emailSetConfirmButton);
        confirmButton.setOnClickListener(this);
        emailTextView = (TextView) findViewById(ResourceIds2.emailSetConfirmText);
    }

    private void initData() {
        dataManager = AppSession.getInstance();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        Intent intent = getIntent();
        if (intent != null) {
            newEmail = intent.getStringExtra("email");
            emailTextView.setText(newEmail);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.emailSetConfirmButton) { // 确定
            // Each request takes a fresh cookie and tag from the shared counters, and the pair is
            // stored in the session map returned by getContactNameMap before the update call is
            // made.
            long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
            int cmdTag = CmdCookieAndTag.getIncCmdTag();

            Map<Long, Integer> cookieTagMap;
            cookieTagMap = dataManager.getContactNameMap();
            cookieTagMap.put(cmdCookie, cmdTag);
            dataManager.setContactNameMap(cookieTagMap);

            UserProfile profile = dataManager.getMyProfile();
            // Only the first tap records oldEmail, because after that the shared profile object
            // already holds newEmail and reading it again would lose the original address.
            if (userProfile == null) {
                oldEmail = profile.email;
            }
            userProfile = profile;
            // The session profile is changed before the server answers, which is why the failure
            // paths in handler must write oldEmail back into it.
            userProfile.email = newEmail;

            UserProfileInfo userProfileInfo = userProfile.getUserProfileInfo();
            clientInstance.UpdateMyProfile(cmdCookie, cmdTag, userProfileInfo);
            CMTracer.debug("setEmail", "setEmail clientInstance.UpdateMyProfile");
        } else if (id == ResourceIds2.titleBackButton) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new callback bound to this activity is registered on every resume and unregistered on
        // every pause, so responses reach handler only while the activity is in the foreground.
        MyClientInstCallback instCallback = new MyClientInstCallback(EmailSetConfirmActivity.this);
        instCallback.registHandler(handler);
        jucore.registInstCallback(instCallback);
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any message code other than these two is ignored.
            switch (msg.what) {
                case 14: // profile update response
                    Bundle b = msg.getData();
                    UpdateProfileResponse updateRsp = (UpdateProfileResponse) b.getSerializable("updateProfileResponse");

                    // With errCode 0 the edited profile is saved to the database before setResult
                    // and finish; any other errCode leaves the database untouched and only reverts
                    // the in-memory email.
                    if (updateRsp.errCode == 0) {// 服务器端修改成功
                        Intent intent = new Intent(EmailSetConfirmActivity.this, EmailSetActivity.class);
                        userProfile.updateProfileToDb(EmailSetConfirmActivity.this);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if (userProfile != null)
                        // 修改失败，还原
                        userProfile.email = oldEmail;
                    break;
                case 22: // operation failed, restore the previous email
                    if (userProfile != null) {
                        userProfile.email = oldEmail;
                    }
                    break;
            }
        }

    };

}
