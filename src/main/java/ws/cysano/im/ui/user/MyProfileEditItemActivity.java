/*
 * Lets the user edit one field of their own profile (nickname, state, city, company, about-me text
 * or gender), chosen by the "from" intent extra. initData loads the shared profile from AppSession
 * and fills either the text box or the gender list. The save button runs saveChanges, which writes
 * the new value into that profile object and sends the whole profile to the server. The reply
 * reaches responseHandler, which is registered through clientCallback in onResume. Success stores
 * the profile locally and closes the screen, failure shows an error dialog, and back puts
 * originalText back into the profile before closing.
 */
package ws.cysano.im.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.profile.UserProfile;
import app.resources.ArrayIds;
import resources.ViewIds;
import resources.StringIds;
import resources.LayoutIds;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import adapters.ChoiceIconAdapter;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

//修改自己的个人信息：昵称、所在地、工作单位、自我介绍
public class MyProfileEditItemActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * The gender choice is shared by every instance of this screen because it is static. initData
     * resets it to the stored gender each time the screen opens.
     */
    public static String TAG = "MyProfileEditItemActivity";
    public AppSession dataManager;
    public Jucore jucore;
    public IClientInstance clientInstance;
    /**
     * Field being edited, read from the "from" extra: 1 nickname, 2 state, 3 city, 4 company, 5
     * about me, 6 gender. It is -1 when the extra is absent; then no switch branch matches
     * anywhere and save simply finishes.
     */
    public int fromType;

    public UserProfile profile;
    /**
     * Set by saveChanges only when the new value differs, and cleared just before the request goes
     * out, so each save tap starts from false.
     */
    public boolean changed;
    public TextView titleView;
    public EditText inputEdit;
    public LoadingDialog progressDialog;

    public ChoiceIconAdapter optionAdapter;
    /**
     * Gender list position, later saved as its decimal string, so position 1 becomes "1".
     */
    public static int selectedIndex;
    public StretchListView optionList;
    public RelativeLayout pickerLayout; // gender picker view
    public RelativeLayout textLayout; // edit view

    // 用于保存输入框原值 in case nick name change to null
    public String originalText = "";
    public MyClientInstCallback clientCallback;

    /**
     * Case 22 shows the failure dialog only when the bundle flag OnUpdateFail is true; otherwise
     * it just closes the progress dialog. In case 14, a null response or a non-zero errCode
     * closes the progress dialog and shows the failure dialog.
     */
    public Handler responseHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 22: // update profile timeout
                    CMTracer.debugLog("logMyProfile", "WHAT_Response_Undate_Profile_Timeout", false);
                    if(progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                    if (msg.getData().getBoolean("OnUpdateFail")) {
                        showErrorDialog(5);
                    }
                    break;
                case 14: // update profile response
                    Bundle data = msg.getData();
                    if (data != null) {
                        CMTracer.debugLog("logMyProfile", "WHAT_OnUpdateMyProfileResponse"+data, false);
                        UpdateProfileResponse response = (UpdateProfileResponse)data.getSerializable("updateProfileResponse");
                        if (response!=null && response.errCode==0) {
                            // The server's latest profile version is stored before the database
                            // write, so the saved record carries it.
                            profile.profileVersionCode = response.LatestProfileVerCode;
                            profile.updateProfileToDb(MyProfileEditItemActivity.this);
                            if(progressDialog != null && progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                            }
                            saveProfile();
                            // This flag is set after a successful nickname update.
                            if (fromType == 1) {
                                SettingDao.saveBooleanSetting(AppPreferences.hasSettingNicknameKey, true, MyProfileEditItemActivity.this);
                                BroadcastActions.sendBroadcast("action_modify_nick_name", MyProfileEditItemActivity.this);
                            }
                            MyProfileEditItemActivity.this.finish();
                        } else {
                            if(progressDialog != null && progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                            }
                            showErrorDialog(5);
                        }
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
            String text = s.toString();
            //check input lines
            if (inputEdit.getLineCount() > 3) {
                String str = s.toString();
                int cursorPos = inputEdit.getSelectionStart();
                if (cursorPos == inputEdit.getSelectionEnd() && cursorPos < str.length() && cursorPos >= 1) {
                    str = str.substring(0,cursorPos-1) + str.substring(cursorPos);
                }else {
                    str = str.substring(0,s.length()-1);
                }
                inputEdit.setText(str);
                inputEdit.setSelection(inputEdit.getText().length());
            }

            // Whitespace-only text is not length-checked.
            if (!StringHelper.isEmpty(text.trim())) {
                byte[] textByteArray = StringHelper.toBytes(text);
                // Every field except about me is capped at 40 bytes as counted by StringHelper.
                // Each pass drops the last character, and setText re-enters the watcher until the
                // count is at most 40.
                if (StringHelper.length(textByteArray) > 40 && fromType != 5) {
                    text = text.substring(0, text.length() - 1);
                    inputEdit.setText(text);
                    inputEdit.setSelection(inputEdit.getText().length());
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.titleBackButton) {
            // saveChanges writes the new value into the shared profile before the server
            // replies. Going back restores the original value.
            restoreOriginal();
            SoftKeyboardUtil.hideKeyboard(this);
            finish();
        } else if (id == ViewIds.titleRightButton) {
            saveChanges();
        }
    }

    /**
     * Finds the views and sets the default title and save label. It must run before initData,
     * which writes into these views.
     */
    private void initViews() {
        findViewById(ViewIds.titleRightButton).setVisibility(View.VISIBLE);

        TextView textView = (TextView) findViewById(ViewIds.titleRightText);
        textView.setText(getString(StringIds.saveLabel));

        titleView = (TextView) findViewById(ViewIds.titleText);
        titleView.setText(getString(StringIds.nickNameTitle));
        inputEdit = (EditText) findViewById(ViewIds.profileEditText);
        // Shown by saveChanges while a request is pending and dismissed by responseHandler.
        progressDialog = new LoadingDialog(this);
        pickerLayout = (RelativeLayout) findViewById(ViewIds.profilePickerLayout);
        textLayout = (RelativeLayout) findViewById(ViewIds.profileEditLayout);
        optionList = (StretchListView) findViewById(ViewIds.profileOptionList);
    }


    private void initData() {
        dataManager = AppSession.getOrCreateInstance(this);
        profile = dataManager.getMyProfile();
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        // Callback object that onResume hands to Jucore together with responseHandler.
        clientCallback = new MyClientInstCallback(this);
        Intent intent = getIntent();
        fromType = intent.getIntExtra("from", -1);

        showKeyboardDelayed();
        // The stored gender must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException. It gives both the starting selection and the adapter's checked
        // row.
        selectedIndex = Integer.valueOf(profile.getGender());
        optionAdapter = new ChoiceIconAdapter(this, getResources().getStringArray(ArrayIds.genderOptions), Integer.valueOf(profile.getGender()));
        optionList.setAdapter(optionAdapter);
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row only moves the selection. Nothing is saved until the save button
                // runs saveChanges.
                selectedIndex = position;
                optionAdapter.setSelectedIndex(selectedIndex);
                optionAdapter.notifyDataSetChanged();
            }
        });

        switch (fromType) {
            case 1: // nick name
                // The nickname is shown only when it is set and differs from the public user id as
                // text; otherwise the box stays empty so the hint appears. originalText still
                // keeps the stored value.
                if (!StringHelper.isEmpty(profile.nickName) && !profile.nickName.equals(String.valueOf(profile.publicUserId))) {
                    inputEdit.setText(profile.nickName);
                }

                originalText = profile.nickName;
                inputEdit.setHint(StringIds.nickNameHint);
                titleView.setText(getString(StringIds.nickNameTitle));
                break;
            case 2: // state
                originalText = profile.addressState;
                inputEdit.setText(profile.addressState);
                titleView.setText(StringIds.stateTitle);
                break;
            case 3: // city
                originalText = profile.addressCity;
                inputEdit.setText(profile.addressCity);
                titleView.setText(StringIds.cityTitle);
                break;
            case 4: // company
                originalText = profile.company;
                inputEdit.setText(profile.company);
                titleView.setText(StringIds.companyTitle);
                break;
            case 5: // about me
                originalText = profile.aboutMe;
                inputEdit.setText(profile.aboutMe);
                titleView.setText(getString(StringIds.aboutMeTitle));
                break;

            // Gender hides the text box and shows the list. inputEdit still gets the watcher and
            // focus below.
            case 6: // gender
                originalText = profile.getGender();
                pickerLayout.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.GONE);
                titleView.setText(StringIds.genderTitle);
                break;

        }
        // Puts the cursor at the end of any loaded text.
        if (inputEdit.getText().length() > 0) {
            //把光标设置到最后一位
            inputEdit.setSelection(inputEdit.getText().length());
        }
        // The watcher is attached after the stored value is loaded, so that value is never trimmed
        // on opening.
        inputEdit.addTextChangedListener(textWatcher);
        inputEdit.requestFocus();
    }

    /**
     * A null old value counts as unchanged only when the new one is null or empty. For example,
     * null vs "" gives false, null vs "Oslo" gives true, and "Oslo" vs "Oslo" gives false.
     */
    private boolean isChanged(String oldText, String newText) {
        if (oldText == null) {
            return newText == null || newText.length() == 0 ? false : true;
        }
        return !oldText.equals(newText);
    }

    /**
     * Writes originalText back into the profile field selected by fromType; for gender it is the
     * gender string read on opening.
     */
    private void restoreOriginal() {
        switch (fromType) {
            case 1: profile.nickName = originalText; break;
            case 2: profile.addressState = originalText; break;
            case 3: profile.addressCity = originalText; break;
            case 4: profile.company = originalText; break;
            case 5: profile.aboutMe = originalText; break;
            case 6: profile.setGender(originalText); break;
        }
    }

    /**
     * Status 5 reports a failed update and 6 an empty nickname; any other status shows nothing.
     */
    private void showErrorDialog(int status) {
        MessageDialog dialog;
        switch (status) {
            case 5:
                dialog = new MessageDialog(MyProfileEditItemActivity.this);
                dialog.setTitle(StringIds.errorDialogTitle);
                dialog.showMessage(StringIds.updateFailedMessage);
                dialog.setExtraButton(StringIds.okButton, null);
                dialog.show();
                break;

            case 6:// set nick name is empty
                MessageDialog messageDialog = new MessageDialog(MyProfileEditItemActivity.this);
                messageDialog.setTitle(StringIds.errorDialogTitle);
                messageDialog.showMessage(StringIds.nickNameEmptyMessage);
                messageDialog.setExtraButton(StringIds.okButton, null);
                messageDialog.show();
                break;
        }
    }

    /**
     * Persists the profile, publishes it to AppSession and clears temporary files.
     */
    private void saveProfile() {
        profile.updateProfileToDb(this);
        dataManager.setMyProfile(profile);
        FileUtils.clearTempFiles(this);
    }

    private void updateProfileToServer() {
        CMTracer.debug(TAG, "updateMyProfileToServer");
        // The whole in-memory profile is sent, including the field saveChanges just overwrote.
        UserProfileInfo userProfileInfo = profile.getUserProfileInfo();
        clientInstance.UpdateMyProfile(0, 0, userProfileInfo);
    }

    /**
     * After 500 ms, run on the Timer's own thread, the keyboard is hidden for the gender list and
     * toggled for the text box.
     */
    public final void showKeyboardDelayed(){
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            public void run()
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(fromType == 6){
                    imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }else {
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        };
        timer.schedule(timerTask, 500);
    }

    //send changed values to the server
    public final void saveChanges(){
        switch (fromType) {
            case 1:
                // An empty or blank nickname only shows the error dialog: nothing is sent and the
                // screen stays open.
                if (StringHelper.isEmpty(inputEdit.getText().toString().trim())) {
                    showErrorDialog(6);
                }else {
                    if (isChanged(originalText, inputEdit.getText().toString().trim())) {
                        changed = true;
                        profile.nickName = inputEdit.getText().toString().trim();
                        CMTracer.debug("logMyProfile", "save Data fullName：" + profile.nickName);
                    } else {
                        // An unchanged nickname closes the screen here. The tail below skips
                        // finish for fromType 1, so this is the only close on that path.
                        finish();
                    }
                }
                break;
            case 2:
                // Fields 2 to 5 compare against the current profile value and store the trimmed
                // text only when it differs.
                if (isChanged(profile.addressState, inputEdit.getText().toString().trim())) {
                    changed = true;
                    profile.addressState = inputEdit.getText().toString().trim();
                }
                break;
            case 3:
                if (isChanged(profile.addressCity, inputEdit.getText().toString().trim())) {
                    changed = true;
                    profile.addressCity = inputEdit.getText().toString().trim();
                }
                break;
            case 4:
                if (isChanged(profile.company, inputEdit.getText().toString().trim())) {
                    changed = true;
                    profile.company = inputEdit.getText().toString().trim();
                }
                break;
            case 5:
                if (isChanged(profile.aboutMe, inputEdit.getText().toString().trim())) {
                    changed = true;
                    profile.aboutMe = inputEdit.getText().toString().trim();
                }
                break;
            case 6:
                // Gender compares the stored string with the selected position as a string, for
                // example "0" vs "1".
                if (isChanged(profile.getGender(), String.valueOf(selectedIndex))) {
                    changed = true;
                    profile.setGender(String.valueOf(selectedIndex));
                }
                break;
        }
        // The profile already holds the new value at this point. The screen stays open behind the
        // progress dialog until responseHandler gets a reply.
        if (changed) {
            changed = false;
            updateProfileToServer();
            progressDialog.show();
        } else {
            if (fromType != 1)
                MyProfileEditItemActivity.this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app is not initialized, this returns before any view or data setup.
        if (!super.isAppInitialized())
        {
            return;
        }
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.myProfileEditItem);
        findViewById(ViewIds.titleRightButton).setOnClickListener(this);
        findViewById(ViewIds.titleBackButton).setOnClickListener(this);

        initViews();
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering on each resume routes server replies for this screen into responseHandler.
        clientCallback.registHandler(responseHandler);
        jucore.registInstCallback(clientCallback);
    }
}
