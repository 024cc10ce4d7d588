/*
 * Lets the user look up another account by typed ID and shows the outcome. A click on the search
 * controls checks the input length, and startSearch validates the keyword, shows the spinner and
 * sends a SearchUser request through the Jucore client instance. Replies arrive as Message objects
 * on messageHandler, which clientCallback is given in initClientInstance and again in each
 * onResume; jucore drops the callback in onPause. Replies either open a MessageDialog via
 * showResultDialog or start SearchResultActivity with request code 0, whose RESULT_OK makes this
 * activity finish with RESULT_OK too. The handler's case 1 starts an email invitation through
 * shareByEmail.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.circle.FriendList;

import app.db2.MatchedFriendDao;

import app.core2.AppSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.dialog2.MessageDialog;

import app.util.PhoneSmsUtil;
import app.util.CMTracer;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.LoadingDialog;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds;

import resources.ResourceLayouts;

import res.ResourceStrings;

import app.contact.ContactDetails;

import app.contact.PhoneEntry;

import app.analytics.Analytics;
import analytics.EventTracker;

import app.search.model.AbstractFriendAdapter;

/**
 * search cm friend.
 * 
 */
public class SearchFriendActivity extends BaseActivity implements View.OnClickListener {
    public ImageView searchButton;
    public EditText searchInput;
    public RelativeLayout searchContainer;

    /**
     * Created in initViews and shown by startSearch. dismissProgressDialog closes it, and that
     * runs from the handler, from showResultDialog and from onDestroy.
     */
    public LoadingDialog progressDialog;

    /**
     * Set together with clientInstance and clientCallback in initClientInstance; onPause and
     * onResume use jucore, so it must be set before the activity pauses.
     */
    public Jucore jucore;
    public IClientInstanceBase clientInstance;
    public MyClientInstCallback clientCallback;

    /**
     * number of matched friends.
     */
    public int friendCount = 0;

    public int baseCount = 0;
    /**
     * Raw list of AbstractFriendAdapter.FriendEntry items. buildFriendEntries appends it after the
     * authority matches, and the re-link branch of onActivityResult scans a copy of it.
     */
    public ArrayList friendEntries = new ArrayList();

    /**
     * handle received messages.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Dispatches on msg.what: 1 is the email invitation, 6 is the search reply, and 4369
            // reloads matched friends.
            switch (msg.what) {
            // invite linkphone friend by email
            case 1:
                // Closes the spinner before the mail chooser opens.
                dismissProgressDialog();
                Bundle mailBuddle = msg.getData();
                String from = mailBuddle.getString("deviceID");
                ContactDetails contactDetails = (ContactDetails) msg.obj;
                // The array has one slot per email entry, and each slot gets that PhoneEntry's
                // number field. For example, two entries give a two-element recipient array.
                String[] emailAddressList = new String[contactDetails.emails.size()];
                for (int i = 0; i < emailAddressList.length; i++) {
                    emailAddressList[i] = ((PhoneEntry) contactDetails.emails.get(i)).number;
                }
                String subject = getResources().getString(ResourceStrings.strInviteLinkphoneMail);
                String bodyFormat = getResources().getString(ResourceStrings.strInviteLinkphoneMailContent);
                // The sender's deviceID from the message bundle fills the placeholder in the
                // invitation text.
                String body = String.format(bodyFormat, from);
                shareByEmail(emailAddressList, subject, body);
                break;

            // search response
            case 6:
                // The spinner closes for every reply, including error replies. An error reply then
                // shows nothing more, because the block below runs only when "error" is false.
                dismissProgressDialog();
                Bundle bu = msg.getData();
                boolean error = bu.getBoolean("error");
                if (!error) {
                    Serializable friendEntry = bu.getSerializable("friend");
                    Friend friend = (Friend) friendEntry;
                    FriendList allFriends = AppSession.getActiveSession().getOtherFriends();
                    FriendList relativeFriends = AppSession.getActiveSession().getOwnedFriends();

                    // The null check comes first, so friend.kID is read only when a friend was
                    // actually sent.
                    if (friendEntry == null || allFriends.getByKid(friend.kID) != null) {
                        // The phone user is not map my kexin friend list
                        CMTracer.info("SearchFriendActivity", "no matched kexin user");
                        showResultDialog(RESULT_NOT_FOUND);
                        EventTracker.logEvent(SearchFriendActivity.this, "Friends", "没有搜索到匹配的好友", null, 0L);

                    } else if (AppSession.getActiveSession().getMyProfile().publicUserId == friend.kID) {
                        // the phone user is yourself
                        CMTracer.info("SearchFriendActivity", "the kexin user is yourself");
                        showResultDialog(RESULT_IS_YOURSELF);

                    } else if (relativeFriends.getByKid(friend.kID) != null) {
                        // the phone user is in your friend list
                        CMTracer.info("SearchFriendActivity", "the kexin user is in your friendlist");
                        showResultDialog(RESULT_IS_IN_XICHAT_FRIEND_LIST_VOIP_VIDEO);

                    } else {
                        // The phone user is map my kexin friend list
                        CMTracer.info("SearchFriendActivity", "the kexin user is found");
                        dismissProgressDialog();
                        Intent intent = new Intent();
                        intent.putExtra("kID", friend.kID);
                        intent.putExtra("userID", friend.userId);
                        intent.putExtra("from", SearchFriendActivity.class.getSimpleName());
                        intent.setClass(SearchFriendActivity.this, SearchResultActivity.class);
                        // Request code 0 is handled in onActivityResult, which passes RESULT_OK up
                        // and closes this screen.
                        startActivityForResult(intent, 0);
                        EventTracker.logEvent(SearchFriendActivity.this, "Friends", "通过id添加好友_查找好友请求返回成功", null, 0L);

                    }
                }
                break;
            case 4369:
                if (MatchedFriendDao.hasRecord(AppSession.getActiveSession().getCurrentUserId(), SearchFriendActivity.this)) {
                    ArrayList dataList = buildFriendEntries();
                    // no adapter exists to take the matched friends, so this always fails
                    throw null;
                }
                break;
            }

        }

    };
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * on create.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceLayouts.search_by_mobile);
        initViews();
        initClientInstance();
        this.setTitleText(this.getString(ResourceStrings.strAddFriend));
        Analytics.trackView("Contact", "contact_cysano_add_cm_friend_show_view");
    }

    /**
     * Result codes that showResultDialog switches on. A code with no case there builds a dialog
     * but never shows it.
     */
    private final static int RESULT_OK_FINISH = 0;
    private final static int RESULT_NOT_FOUND = 1;
    private final static int RESULT_IS_IN_XICHAT_FRIEND_LIST = 3;
    private final static int RESULT_IS_IN_XICHAT_FRIEND_LIST_VOIP = 4;
    private final static int RESULT_IS_IN_XICHAT_FRIEND_LIST_VOIP_VIDEO = 5;
    private final static int RESULT_IS_YOURSELF = 8;
    private final static int NOT_REGISTERED = 9;
    private final static int RESULT_INCORRECT_FORMAT = 10;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 0:
            // Passes the search result screen's success on to this activity's caller, then closes
            // so both screens leave together.
            if (resultCode == RESULT_OK) {
                SearchFriendActivity.this.setResult(RESULT_OK);
                finish();
            }
            break;
        // send sms
        case 8:
            if (resultCode == RESULT_OK) {
                String recipientsInput = data.getStringExtra("phoneNumber");
                if (PhoneSmsUtil.isShowSim) {
                    // The SMS text is the matched-invite template with the user's own publicUserId
                    // inserted. It is sent directly only when PhoneSmsUtil.isShowSim is set and
                    // the result's "isHidden" extra is true; every other case hands it to an SMS
                    // intent.
                    String message = String.format(getResources().getString(ResourceStrings.send_sms_content_to_matched), AppSession.getActiveSession().getMyProfile().publicUserId);
                    boolean hasSelectedSim = data.getBooleanExtra("isHidden", false);
                    if (hasSelectedSim) {
                        PhoneSmsUtil.sendSmsWithBody(this, recipientsInput, message);
                    } else {
                        PhoneSmsUtil.sendSmsIntent(recipientsInput, message, this);
                    }
                } else {
                    String message = String.format(getResources().getString(ResourceStrings.send_sms_content_to_matched), AppSession.getActiveSession().getMyProfile().publicUserId);
                    PhoneSmsUtil.sendSmsIntent(recipientsInput, message, this);
                }
            }
            break;
        case 1:  // re link phone
            if (resultCode == RESULT_OK) {
                int reLinkedPhoneFlag = -1;
                if (data != null) {
                    // The "id" extra is the matched-friend record id. It is deleted from
                    // MatchedFriendDao storage before the in-memory list is touched.
                    reLinkedPhoneFlag = (Integer) data.getExtras().get("id");
                    MatchedFriendDao.deleteById(reLinkedPhoneFlag, this.getApplicationContext());
                    // Works on a copy, so the friendEntries field itself keeps its items.
                    ArrayList dataList = new ArrayList();
                    dataList.addAll(friendEntries);
                    // Checks only the first friendCount positions and removes the first entry
                    // whose friend.id matches. The break stops after that one removal, so
                    // friendCount drops by at most one; for example, with friendCount 3 and a
                    // match at index 1, the entry goes and friendCount becomes 2.
                    for (int i = 0; i < friendCount; i++) {
                        Friend friend = ((AbstractFriendAdapter.FriendEntry) dataList.get(i)).friend;
                        // if current position friend is the reLinked-phone friend ,then remove the friend from data
                        if (friend.id == reLinkedPhoneFlag) {
                            dataList.remove(i);
                            friendCount--;
                            break;
                        }
                    }
                    // no adapter exists to take the updated list, so this always fails
                    throw null;
                }
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * Builds the displayed list with authority-matched friends first and the existing
     * friendEntries after them.
     */
    public final ArrayList buildFriendEntries() {
        ArrayList entries = new ArrayList();
        // Counting restarts from 0 on every build, so friendCount holds only this build's
        // authority matches and does not add up across calls.
        friendCount = appendFriends(0, entries);
        entries.addAll(friendEntries);
        return entries;
    }

    /**
     * Wraps each non-null Friend from MatchedFriendDao.getByAuthority in a FriendEntry and adds it
     * to entries. It returns matchFriendCount plus the number added; for example, a start of 0 and
     * a result of three items with one null gives 2.
     */
    public final int appendFriends(final int matchFriendCount, ArrayList entries) {
        int friendCount = matchFriendCount;
        ArrayList matchedByAuthority = MatchedFriendDao.getByAuthority(AppSession.getActiveSession().getCurrentUserId(), this);
        for (Object entry : matchedByAuthority) {
            Friend managerFriend = (Friend) entry;
            if (managerFriend != null) {
                AbstractFriendAdapter.FriendEntry item = new AbstractFriendAdapter.FriendEntry();
                friendCount++;
                item.friend = managerFriend;
                // Every entry from this source gets id 1.
                item.id = 1;
                entries.add(item);
            }
        }
        return friendCount;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The cl_search view only closes the screen; the other three ids start a search.
        if (id == ResourceIds.cl_search) {
            finish();
        } else if (id == ResourceIds.rl_search_container || id == ResourceIds.iv_search_button
                || id == ResourceIds.button_search) {
            // only input over 7 > digits , could be search;
            if (searchInput.getText().length() < 7) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.showTitleText(getString(ResourceStrings.contact_search_tip));
                dialog.showMessageText(getString(ResourceStrings.main_search_hint));
                dialog.setExtraButton(ResourceStrings.error_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is reopened 100 ms after the button is pressed, on the
                        // UI thread.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Timer tasks run on the Timer's own background thread, which is
                                // why the keyboard call goes through runOnUiThread.
                                runOnUiThread(() -> SoftKeyboardUtil.showKeyboard(searchInput, SearchFriendActivity.this));
                            }
                        }, 100L);
                    }
                });
                dialog.show();
            } else {
                // Input of seven or more characters goes on to startSearch, which trims it and
                // applies its own checks.
                startSearch();
                EventTracker.logEvent(SearchFriendActivity.this, "Friends", "通过id添加好友_查找好友请求", null, 0L);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a spinner that may still be showing, so it is not left on the window of a
        // destroyed activity.
        this.dismissProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops focus and hides the keyboard when the activity pauses. The instance callback is
        // removed here too, so replies are not handled while the screen is paused.
        searchInput.clearFocus();
        SoftKeyboardUtil.hideKeyboard(this);
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the callback the handler again before re-registering it with jucore, so replies
        // after a resume reach messageHandler.
        clientCallback.registHandler(messageHandler);
        jucore.registInstCallback(clientCallback);
    }

    private void dismissProgressDialog() {
        // Allows calls before initViews has made the dialog and calls when it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public final boolean startSearch() {
        // The spinner appears before any check. Empty trimmed text closes it and returns false. A
        // rejected keyword closes it through showResultDialog but still returns true, so true does
        // not mean a request was sent.
        progressDialog.show();
        String searchTxt = searchInput.getText().toString().trim();
        if (StringHelper.isEmpty(searchTxt)) {
            dismissProgressDialog();
            return false;
        } else {
            if (validateKeyword(searchTxt)) {
                sendSearchRequest(searchTxt);
            }
        }

        return true;
    }

    public final boolean validateKeyword(String keyword) {

        boolean valid = true;
        // Keywords shorter than 6 characters get the format dialog. A keyword equal to the user's
        // own publicUserId, turned into a string by the + "" concatenation, gets the "yourself"
        // dialog. For example, "12345" fails on length alone.
        if (keyword.length() < 6) {
            showResultDialog(RESULT_INCORRECT_FORMAT);
            valid = false;
        } else if (keyword.equals(AppSession.getActiveSession().getMyProfile().publicUserId + "")) {
            showResultDialog(RESULT_IS_YOURSELF);
            valid = false;
        }
        return valid;
    }

    public final void sendSearchRequest(String s) {
        // Each request gets a fresh cookie and tag from CmdCookieAndTag. The spinner stays up
        // until a handler message or a result dialog closes it.
        clientInstance.SearchUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 3, s);

    }

    public final void initClientInstance() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        // The callback is bound to this activity, and the handler is registered at once so it is
        // set before the first onResume registers the callback with jucore.
        clientCallback = new MyClientInstCallback(this);
        clientCallback.registHandler(messageHandler);
    }

    public final void initViews() {

        // searchButton, the search container, cl_search and iv_search_button all send their clicks
        // to this activity's onClick.
        searchButton = (ImageView) findViewById(ResourceIds.button_search);
        searchInput = (EditText) findViewById(ResourceIds.et_input_mobile);

        searchButton.setOnClickListener(this);

        // The spinner is built here so that startSearch can show it without a null check.
        progressDialog = new LoadingDialog(SearchFriendActivity.this);
        searchInput.addTextChangedListener(textWatcher);

        searchContainer = (RelativeLayout) findViewById(ResourceIds.rl_search_container);
        searchContainer.setOnClickListener(this);
        findViewById(ResourceIds.cl_search).setOnClickListener(this);
        findViewById(ResourceIds.iv_search_button).setOnClickListener(this);
    }

    /**
     * Closes the spinner first, then builds a new MessageDialog for this one result code, so the
     * outcome dialog replaces the loading state.
     */
    public void showResultDialog(int result) {
        dismissProgressDialog();
        MessageDialog dialog = new MessageDialog(SearchFriendActivity.this);
        switch (result) {
        // The success dialog's button closes the whole activity; the other outcomes pass a null
        // listener to their button.
        case RESULT_OK_FINISH:
            dialog.setTitle(ResourceStrings.search_result_title_success);
            dialog.showMessage(ResourceStrings.search_dialog_success);
            dialog.setExtraButton(ResourceStrings.error_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            dialog.show();
            break;

        case RESULT_NOT_FOUND:
            // User not found
            dialog.setTitle(ResourceStrings.search_result_title);
            dialog.showMessage(ResourceStrings.search_dialog_noserver);
            dialog.setExtraButton(ResourceStrings.error_button, null);
            dialog.show();
            break;

        case RESULT_IS_IN_XICHAT_FRIEND_LIST:
            // this friend is in your friend list
            dialog.setTitle(ResourceStrings.search_forbiden_title);
            dialog.showMessage(ResourceStrings.search_dialog_contact);
            dialog.setExtraButton(ResourceStrings.error_button, null);
            dialog.show();
            break;
        case RESULT_IS_IN_XICHAT_FRIEND_LIST_VOIP:
            dialog.setTitle(ResourceStrings.search_forbiden_title);
            dialog.showMessage(ResourceStrings.search_dialog_contact_in_voip);
            dialog.setExtraButton(ResourceStrings.error_button, null);
            dialog.show();
            break;
        case RESULT_IS_IN_XICHAT_FRIEND_LIST_VOIP_VIDEO:
            // this friend is in your friend list
            dialog.setTitle(ResourceStrings.search_result_title);
            dialog.showMessage(ResourceStrings.search_dialog_contact_voip);
            dialog.setExtraButton(ResourceStrings.error_button, null);
            dialog.show();
            break;
        case RESULT_IS_YOURSELF:
            // this friend is your self
            dialog.setTitle(ResourceStrings.search_result_title);
            dialog.showMessage(ResourceStrings.search_dialog_you);
            dialog.setExtraButton(ResourceStrings.error_button, null);
            dialog.show();
            break;
        case RESULT_INCORRECT_FORMAT:
            // incorrect format
            dialog.setTitle(ResourceStrings.search_result_title);
            dialog.showMessage(ResourceStrings.search_dialog_notfound);
            dialog.setExtraButton(ResourceStrings.error_button, null);
            dialog.show();
            break;
        case NOT_REGISTERED:
            // not registered
            dialog.setTitle(ResourceStrings.fd_no_register_title);
            dialog.showMessage(ResourceStrings.fd_no_register_text);
            dialog.setCancelButton(ResourceStrings.cancel, null);
            // Register opens SetupActivity with the "linkPhone" extra and leaves this screen open
            // underneath it.
            dialog.setConfirmButton(ResourceStrings.register, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("linkPhone", "linkPhone");
                    intent.setClass(SearchFriendActivity.this, SetupActivity.class);
                    startActivity(intent);
                }
            });
            dialog.show();
            break;
        }
    }

    /**
     * send email.
     * 
     * @param addresses
     *            email addresses.
     * @param subject
     *            subject.
     * @param body
     *            body.
     * @return always false.
     */
    private boolean shareByEmail(String[] addresses, String subject, String body) {
        // Sends the addresses, subject and body as standard ACTION_SEND extras and lets the system
        // chooser, titled with the share-via-email string, pick the app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        startActivity(Intent.createChooser(intent, getResources().getString(ResourceStrings.strShareViaEmail)));
        return false;
    }
}
