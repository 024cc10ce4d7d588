/*
 * Presents three ways to add a friend (inviting from contacts, searching by id, sharing an invite
 * text) plus a back button, all handled by one onClick. The contacts path passes a prompt check
 * and a permission dialog before requestContactsPermission opens SMSInviteFriendActivity, and the
 * search path opens SearchFriendActivity. Both use request code 0, and onActivityResult closes
 * this screen with RESULT_OK when either reports success. The share path shows the loading dialog,
 * starts a thread running shareInviteText, and sets inviteInProgress, which inviteResultReceiver
 * reads and clears when a device-id broadcast arrives.
 */
package ws.cysano.im.ui.friends;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;

import app.analytics.Analytics2;
import app.permission.PermissionCallback;
import app.permission.PermissionManager;
import ws.cysano.im.R;
import app.chat.support.PromptHelper;
import app.util.ClickGuard;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.PackageUtil;
import app.util.PhoneUtils;
import app.util.StringHelper;

import ws.cysano.im.ui.view.BaseActivity;

public class AddFriendActivity extends BaseActivity implements OnClickListener {
    public RelativeLayout contactsInviteLayout;
    public RelativeLayout searchFriendLayout;
    public RelativeLayout shareInviteLayout;

    //progress window
    public boolean inviteInProgress = false;
    /**
     * Created in onCreate before any click can arrive; each use still checks it for null and for
     * isShowing so show and dismiss are not repeated.
     */
    public LoadingDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; requesting one after the
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.add_friend_layout);
        initViews();
        initProgressDialog();
        // Registered after pd exists because the receiver dismisses it; onDestroy undoes the
        // registration.
        registerInviteReceiver();

        this.setTitleText(getString(R.string.friend_add));
    }

    private void initProgressDialog(){
        pd = new LoadingDialog(this);
        PackageUtil.isExCmnApp(this);
    }

    private void initViews(){
        contactsInviteLayout = (RelativeLayout) findViewById(R.id.add_friend_layout_contacts);
        searchFriendLayout = (RelativeLayout) findViewById(R.id.add_friend_layout_search);
        shareInviteLayout = (RelativeLayout) findViewById(R.id.add_friend_layout_share_invite);

        contactsInviteLayout.setOnClickListener(this);
        searchFriendLayout.setOnClickListener(this);
        shareInviteLayout.setOnClickListener(this);
        findViewById(R.id.button_back).setOnClickListener(this);

        initExtras();
    }

    public final void initExtras() {
    }

    /**
     * Acts only while a share is pending. inviteInProgress is cleared first, so a repeated
     * broadcast is ignored. The loading dialog is then closed, and a non-empty deviceID becomes a
     * share chooser with text built from invite_share_device_id. A broadcast without extras
     * changes nothing, and one with an empty deviceID only closes the dialog.
     */
    public BroadcastReceiver inviteResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_get_invite_deviceid_result".equals(intent.getAction())) {
                Bundle data = intent.getExtras();
                if (data != null && inviteInProgress) {
                    inviteInProgress = false;
                    String deviceId = data.getString("deviceID");
                    // Skipped once the activity is finishing, when its window may already be going
                    // away.
                    if ((pd!=null)&&pd.isShowing()&&!isFinishing()){
                        pd.dismiss();
                    }
                    if(!StringHelper.isNull(deviceId)){
                        String text = getResources().getString(R.string.invite_share_device_id, deviceId);
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        shareIntent.setType("text/plain");
                        startActivity(Intent.createChooser(shareIntent, null));
                    }
                }
            }
        }
    };

    private void registerInviteReceiver() {
        // This action string must match the one tested in onReceive.
        IntentFilter filter = new IntentFilter("action_get_invite_deviceid_result");
       PhoneUtils.registerNotExportedReceiver(this,   inviteResultReceiver, filter);
    }

    @Override
	public void onDestroy() {
		super.onDestroy();

		 try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example when onCreate stopped before registerInviteReceiver; that
            // case is swallowed so teardown continues.
            unregisterReceiver(inviteResultReceiver);
        }catch(IllegalArgumentException e){}
    }

    @Override
    public void onClick(View v) {
        // Drops taps that ClickGuard reports as too fast, so a double tap cannot open two screens
        // or start two share threads.
        if(ClickGuard.isFastClick()) {
            return;
        }

        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.add_friend_layout_contacts:
                // The permission dialog follows only when checkAndPrompt returns true; otherwise
                // this tap does nothing more.
                boolean promptAndReturn = PromptHelper.checkAndPrompt(this);

                if(promptAndReturn)
                    DialogUtils.checkPermissionWithMessage(this, new PermissionCallback(){
                        @Override
                        public void onGranted() {
                            requestContactsPermission();
                        }

                        @Override
                        public void onDenied() {
                        }
                    }, 4);
                break;
            case R.id.add_friend_layout_search:
                intent.setClass(AddFriendActivity.this, SearchFriendActivity.class);
                intent.setClass(AddFriendActivity.this,SearchFriendActivity.class);
                // Request code 0 is the one onActivityResult treats as a possible success.
                startActivityForResult(intent,0);
                Analytics2.logEvent(this, "Friends", "添加coverme好友_输入id添加", null, 0L);
                break;
            case R.id.add_friend_layout_share_invite:
                 // The dialog stays up until shareInviteText or inviteResultReceiver dismisses it.
                 if ((pd!=null)&&!pd.isShowing()&&!isFinishing()){
                 	pd.show();
                 }

                 new Thread(shareRunnable).start();
                 inviteInProgress = true;
                break;
            case R.id.button_back:
                finish();
                break;
        }
    }

    /**
     * Asks for READ_CONTACTS and opens the SMS invite screen only when requestPermissions returns
     * true. On a false return the grant callback re-enters this method, so a later pass can open
     * the screen. A denial leaves the user here.
     */
    private void requestContactsPermission() {
        String[] perms = {Manifest.permission.READ_CONTACTS};
        boolean requestResult = requestPermissions("ChooseChatContactsActivity", "contact", true, perms,
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        requestContactsPermission();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean docontinue) {
                    }
                });

        if(requestResult == false)
            return;

        openSmsInvite();
    }

    /**
     * Started with request code 0, so a successful invite also closes this screen through
     * onActivityResult.
     */
    public final void openSmsInvite() {
        Intent intent=new Intent();
        intent.setClass(this, SMSInviteFriendActivity.class);
        startActivityForResult(intent,0);
    }

    public Runnable shareRunnable=new Runnable(){
        @Override
        public void run() {
            shareInviteText(1);
        }
    };

    /**
     * Reacts only to what == 2 while the activity is alive. It closes the loading dialog, and when
     * the message carries a non-empty deviceID it sends the invite text directly to one fixed
     * package with request code 1, then finishes.
     */
    public Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(2 == msg.what && !isFinishing()){
                if ((pd!=null)&&pd.isShowing()){
                    pd.dismiss();
                }
                String mDevice = msg.getData().getString("deviceID");
                if(!StringHelper.isNull(mDevice)){
	                String text = getResources().getString(R.string.key_2800,getString(R.string.general_kexing));
			        Intent intent = new Intent(Intent.ACTION_SEND);
			        intent.setPackage("com.facebook.orca");
			        intent.setType("text/plain");
			        intent.putExtra(Intent.EXTRA_TEXT,text);
			        try{
			            startActivityForResult(intent, 1);
			        } catch (Exception e) {}
			        finish();
                }
            }
        }
    };

   public Runnable delayedShareRunnable = new Runnable() {
        @Override
        public void run() {
            shareInviteText(2);
        }
    };

    /**
     * Does nothing once finishing. Otherwise it closes the loading dialog and opens a system share
     * chooser with key_2800 filled in with general_kexing.
     */
    public final void shareInviteText(int tag) {
		if(isFinishing())
			return;

        if ((pd!=null)&&pd.isShowing()){
            pd.dismiss();
        }

        String text = getResources().getString(R.string.key_2800, getString(R.string.general_kexing));
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, null));
        // The chooser is started first; closing this screen right after means returning from the
        // share lands on the previous screen.
        finish();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 covers both SearchFriendActivity and SMSInviteFriendActivity, so success
        // in either is passed up to this screen's caller. Other codes, including 1 from the direct
        // share, fall through to super only.
        if(requestCode == 0 && resultCode == RESULT_OK){
        	setResult(RESULT_OK);
        	finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
