/*
 * Uploads the phone's contacts so that matching users can be found, and shows progress in a
 * loading dialog while it runs. After the user confirms, the stored matched-friend records for the
 * current user are deleted and an UploadContactThread is started. Its callback turns progress into
 * percentage messages for mHandler. When the upload completes, the handler either returns
 * RESULT_OK to the caller or opens the results screen if matches were stored, and otherwise shows
 * a toast.
 */
package ws.cysano.im.ui.friends;

import java.util.ArrayList;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import ws.cysano.im.R;
import app.db2.MatchedFriendDao;
import app.db2.AppPreferences;
import app.core2.AppSession;
import app.contact.ContactList;
import app.contact.SystemContactsAccess;
import ws.cysano.im.ui.login_registe.UploadContactThread;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.MyDialog;
import app.util.LoadingDialog;
import app.util.ClickGuard;
import ws.cysano.im.util.OtherHelper;

public class SearchContactsActivity extends BaseActivity implements View.OnClickListener
{
    private Button mSearchBtn, mBackBtn;
    private static final int WHAT_UPLOAD_OVER = 0x1111;
    private static final int WHAT_UPDATE_PERCENTAGE = 0x2222;
    private LoadingDialog mProgressDialog = null;
    /**
     * True when the activity was started with "from_searchctxresult"; it then returns a result to
     * its caller instead of opening the results screen.
     */
    private boolean mFromClass = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_contacts_layout);
        
        initView();
        initData();
    }

    private void initData()
    {
    	mFromClass = getIntent().getBooleanExtra("from_searchctxresult", false);
    }

    private void initView()
    {
        mBackBtn = (Button) findViewById(R.id.search_contact_back_button);
        mBackBtn.setOnClickListener(this);
        
        mSearchBtn = (Button) findViewById(R.id.search_btn);
        mSearchBtn.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.search_contact_back_button:
            finish();
            break;
        case R.id.search_btn:
            MyDialog dialog = new MyDialog(SearchContactsActivity.this);
            dialog.setTitle(R.string.friends_dialog_find_title);
            dialog.setMessage(R.string.friends_dialog_find_message);
            dialog.setPositiveButton(R.string.ok, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The confirm button ignores fast repeated taps, so only one upload is
                    // started.
                    if (!ClickGuard.isFastClick()) {
                    	search();
                    }
                }
            });
            dialog.setNegativeButton(R.string.friends_dialog_find_cancle, null);
            dialog.show();
            break;
        }
    }
    
    private void search()
    {
        // 网络不可用的时候，弹出提示
        if (OtherHelper.checkNetworkStatusForInitAndGiveMsg(SearchContactsActivity.this))
        {
            if (mProgressDialog == null)
            {
                mProgressDialog = new LoadingDialog(SearchContactsActivity.this);
                // The spinner cannot be cancelled, so the user stays on this screen until the over
                // message arrives.
                mProgressDialog.setCancelable(false);
            }
            mProgressDialog.show();
            // Old matches are removed before the upload, so hasRecord later reflects only this
            // run.
            MatchedFriendDao.deleteByAuthority(
            		AppSession.getInstance().getCurrentUserId(),
                    SearchContactsActivity.this);
            uploadContacts();
        }
    }
    
    private UploadContactThread.IUploadContactsCallback uploadContactsCallback = new UploadContactThread.IUploadContactsCallback()
    {
        @Override
        public void sendTimeOutMessage()
        {
        }

        @Override
        public void postNumberOfKexinUser(int number)
        {
        }

        @Override
        public void postPercent(int part, int all)
        {
            // While part is below all, a percentage is posted, for example part 3 of 8 gives 37.5,
            // stored as 37. Once part reaches or passes all, the upload counts as finished.
            if (part != all && part <= all)
            {
                Message msg = mHandler.obtainMessage();
                msg.what = WHAT_UPDATE_PERCENTAGE;
                if (all != 0)
                {
                    msg.arg1 = (int) (part * 100.0f / all);
                }
                else
                {
                    msg.arg1 = 0;
                }
                // Progress goes through mHandler rather than touching the dialog directly, because
                // the callback is driven by the upload thread.
                mHandler.sendMessageDelayed(msg, 10);
            }
            else
            {
                // Records in the preferences that the upload completed before the final messages
                // are sent.
                AppPreferences.putBoolean2(
                        "isUploadFinish", true,
                        SearchContactsActivity.this);
                sendOverMsg();
            }
        }
    };
    
    private void uploadContacts()
    {
        ArrayList systemContacts = SystemContactsAccess.getPhoneContactsGrouped(this);
        // The count adds the system contacts and the session contact list; a null or empty source
        // counts as zero.
        int ctsCount = systemContacts == null ? 0 : systemContacts.size();
        ContactList hcl = AppSession.getInstance().getContactList();
        if (hcl != null && !hcl.isEmpty())
            ctsCount += hcl.size();

        // 有联系人才上传
        if (ctsCount > 0)
        {
            UploadContactThread uploadContactThread = new UploadContactThread(getApplicationContext());
            uploadContactThread.mSearchContact = true;
            uploadContactThread.registCallback(uploadContactsCallback);
            uploadContactThread.start();
        }
        else
        {
            // With no contacts at all, no thread is started and the finish sequence runs
            // immediately.
            sendOverMsg();
        }
    }

    /**
     * send over message
     */
    private void sendOverMsg()
    {
        Message msg = mHandler.obtainMessage();
        msg.what = WHAT_UPDATE_PERCENTAGE;
        // Posts 100% after 10 ms and the over message after 500 ms, so the full percentage is
        // visible briefly before the dialog closes.
        msg.arg1 = 100;
        mHandler.sendMessageDelayed(msg, 10);
        mHandler.sendEmptyMessageDelayed(WHAT_UPLOAD_OVER, 500);
    }
    
    // 监听上传通讯录进度中的message
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case WHAT_UPDATE_PERCENTAGE:
                // 上传通讯录进度
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    // Progress updates are dropped if the spinner is gone or not showing.
                    mProgressDialog.setMessage("  " + msg.arg1 + "%");
                }
                break;
            case WHAT_UPLOAD_OVER:
            {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                    // Setting the field to null makes the next search create a fresh spinner.
                    mProgressDialog = null;
                }
                if (mFromClass) {
                	setResult(Activity.RESULT_OK);
                	finish();
                } else {
                    if (MatchedFriendDao.hasRecord(AppSession.getInstance().getCurrentUserId(), SearchContactsActivity.this)) {
                        Intent intent = new Intent(SearchContactsActivity.this,SearchContactsResultActivity.class);
                        startActivity(intent);

                        finish();
                    } else {
                        // A duration of 0 is Toast.LENGTH_SHORT; the screen stays open so the user
                        // can try again.
                        Toast.makeText(SearchContactsActivity.this, R.string.friends_no_contact_use, 0).show();
                    }
                	
                }
                
                break;
            }
            default:
                break;
            }
        }
    };
}
