/*
 * Collects free-text feedback and hands it to an email app through a chooser, prefixed with
 * device, app, network, locale and issue-type details and, if the checkbox is ticked, a zipped log
 * directory. The issue id comes from the "feedback_issue_id" extra or from IssueTypeActivity
 * (request 2); id 15 shows the user's subscription phone numbers, one of which must be picked.
 * sendFeedback first obtains storage permission below Android 13 and handles a few fixed command
 * strings locally. It then builds the email on a worker thread and dismisses the loading dialog
 * via handler, and returning from the chooser (request 1) finishes the activity.
 */
package ws.cysano.im.ui.others;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.CallPlanDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.storage2.AppUtils;

import app.util.LoadingDialog;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.util.ToastUtil;
import app.util.FileProviderUtil;
import app.util.FileUtils;
import app.util.DateUtil;
import app.util.ZipUtil;
import app.util.PackageUtil;

import app.core2.AppSession;
import app.solrarex.PhoneNumberUtil;
import app.product.PaySubsHelper;
import app.push.AppVersionUtil;
import app.analytics.Analytics;
import app.ui.ActionLabelResolver;
import app.permission.PermissionManager;
import app.config.AppPaths;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Title：FeedbackActivity
 * <p>
 * Description:反馈页面
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    public EditText feedbackEdit;
    public RelativeLayout sendLayout;
    public CheckBox includeLogCheckBox;

    public LoadingDialog progressDialog;
    public RelativeLayout adLayout;
    /**
     * Path of the zip built when logs are attached; the file name depends on the app variant, and
     * any copy left from an earlier visit is deleted in onCreate.
     */
    public String logFilePath;

    public ListView issueListView;
    public PhoneNumberAdapter phoneAdapter;
    public RelativeLayout issueLayout;
    public ImageView issueIcon;
    public RelativeLayout recommendLayout;
    public TextView hintText;
    public TextView issueTitle;
    public TextView issueHint;
    /**
     * 0 means no specific issue; ids 15 and 16 get extra handling in this class (phone list,
     * analytics event).
     */
    public int issueId = 0;
    /**
     * Public user id from the session profile, set in initIssueData and used in both the email
     * subject and the body.
     */
    public String userId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.activityFeedback);

        initViews();
        // initViews must run before this check because it is what sets logFilePath.
        if (new File(logFilePath).exists()) {
            FileUtils.deleteFile(new File(logFilePath));
        }
        showAdIfNeeded();

        initIssueData();
    }

    private void initViews() {
        sendLayout = (RelativeLayout) findViewById(ResourceIds2.feedbackSendLayout);
        sendLayout.setOnClickListener(this);
        findViewById(ResourceIds2.titleBackButton).setOnClickListener(this);
        // The send row starts hidden, disabled and not clickable; textWatcher and updateIssueList
        // are the only places that reveal it.
        sendLayout.setVisibility(View.GONE);
        feedbackEdit = (EditText) findViewById(ResourceIds2.feedbackEdit);
        feedbackEdit.addTextChangedListener(textWatcher);
        sendLayout.setEnabled(false);
        sendLayout.setClickable(false);

        includeLogCheckBox = (CheckBox) findViewById(ResourceIds2.feedbackLogCheckBox);
        // Sentry is checked before Vault, so an app matching both gets the first name;
        // sendFeedback uses the same order to pick the support address.
        if (PackageUtil.isSentryApp(this)) {
            logFilePath = AppPaths.logDir + "WardenLog.zip";
        } else if (PackageUtil.isVaultApp(this)) {
            logFilePath = AppPaths.logDir + "LockboxLog.zip";
        } else {
            logFilePath = AppPaths.logDir + "ShieldmateLog.zip";
        }
        adLayout = (RelativeLayout) findViewById(ResourceIds2.adLayout);
        recommendLayout = (RelativeLayout) this.findViewById(ResourceIds2.recommendAppLayout);
        recommendLayout.setOnClickListener(this);
        issueIcon = (ImageView) findViewById(ResourceIds2.issueArrowIcon);
        issueTitle = (TextView) findViewById(ResourceIds2.issueTitleText);
        issueLayout = (RelativeLayout) findViewById(ResourceIds2.issueLayout);
        issueLayout.setOnClickListener(this);
        issueHint = (TextView) findViewById(ResourceIds2.issueHintText);
        hintText = (TextView) findViewById(ResourceIds2.feedbackHintText);
        hintText.setText(getString(ResourceIds3.feedbackHint));

        // Vault hides the issue type selection
        if (PackageUtil.isVaultApp(this)) {
            issueLayout.setVisibility(View.GONE);
            issueHint.setVisibility(View.GONE);
        }

    }
    
    private void initIssueData() {
        issueId = this.getIntent().getIntExtra("feedback_issue_id", 0);
        // The id is kept as text because it is only concatenated into the email subject and body.
        userId = String.valueOf(AppSession.getInstance().getMyProfile().publicUserId);
        // Both updates run again with the new id when IssueTypeActivity returns a non-zero one.
        updateIssueView(issueId);
        updateIssueList(issueId);
    }

    /**
     * The only message handler acts on; the worker thread sends it after buildAndSendEmail
     * returns, so the dialog is closed on the main thread.
     */
    private static final int SCAN_SUCC = 1;

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCAN_SUCC:
                    // The dialog is dismissed only while it is showing and the activity is not
                    // finishing, and the field is cleared so the next send creates a new dialog.
                    if (progressDialog != null && progressDialog.isShowing() && !FeedbackActivity.this.isFinishing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
                default:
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
            // Any non-empty text, even whitespace only, reveals the send row; clearing the text
            // hides it again, even when updateIssueList had shown it for a non-empty phone list.
            if (s.length() > 0) {
                sendLayout.setVisibility(View.VISIBLE);
                sendLayout.setEnabled(true);
                sendLayout.setClickable(true);
            } else {
                sendLayout.setVisibility(View.GONE);
                sendLayout.setEnabled(false);
                sendLayout.setClickable(false);
            }
        }
    };

    /**
     * Builds a plain-text body of labelled lines ending in CRLF: OS version, app version name plus
     * version code, model, device id, user id, carrier, network type, language and, outside Vault,
     * issue type. The user's text follows, and a chooser is then opened with request code 1. The
     * return value is always false and no caller reads it.
     */
    private boolean buildAndSendEmail(String[] emailReceiver, String subject, String body) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");

        StringBuffer bodyInfo;

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String name = "";
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the network type stays an empty string in the body.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            name = info.getTypeName();
        }

        bodyInfo = new StringBuffer();
        String systemVersion = android.os.Build.VERSION.RELEASE;
        String app_name = AppVersionUtil.getVersionName(this);
        String phoneModel = android.os.Build.MODEL;// 手机型号
        String IMEIString = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);

        // When the SIM operator name is empty, a few numeric operator codes are mapped to fixed
        // carrier names; any other code keeps the value originally returned.
        String CarrierOperatorName = tm.getSimOperatorName();
        if (null != CarrierOperatorName && !"".equals(CarrierOperatorName)) {
            // 有些手机SimOperatorName返回手机在连接的运营商的名称
        } else {// 取简码
            String code = tm.getSimOperator();
            if (null != code) {
                if (code.equals("46000") || code.equals("46002") || code.equals("46007")) {
                    CarrierOperatorName = "中国移动";
                } else if (code.equals("46001")) {
                    CarrierOperatorName = "中国联通";
                } else if (code.equals("46003")) {
                    CarrierOperatorName = "中国电信";
                }
            }
        }
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();

        bodyInfo.append(getString(ResourceIds3.reportSystemVersion)).append(" ").append(systemVersion).append("\r\n");
        bodyInfo.append(getString(ResourceIds3.reportAppVersion)).append(" ").append(app_name).append(".").append(AppSession.appVersionCode).append("\r\n");
        bodyInfo.append(getString(ResourceIds3.reportPhoneModel)).append(" ").append(phoneModel).append("\r\n");
        bodyInfo.append(getString(ResourceIds3.reportDeviceId)).append(" ").append(IMEIString).append("\r\n");
        bodyInfo.append(getString(ResourceIds3.reportUserId)).append(": ").append(userId).append("\r\n");
        bodyInfo.append(getString(ResourceIds3.reportCarrier)).append(" ").append(CarrierOperatorName).append("\r\n");
        bodyInfo.append(getString(ResourceIds3.reportNetwork)).append(" ").append(name).append("\r\n");
        bodyInfo.append(getString(ResourceIds3.reportLanguage)).append(" ").append(language).append("\r\n");
        if (!PackageUtil.isVaultApp(this)) {
            // For issue 15 the issue line is followed by the phone label chosen in the list; any
            // other id is turned into a label by ActionLabelResolver.
            if (15 == issueId) {
                bodyInfo.append(getString(ResourceIds3.reportIssueType)).append(" ").append(getString(ResourceIds3.telviVexIssue)).append("\r\n")
                        .append(getString(ResourceIds3.phoneNumberLabel)).append(": ").append(phoneAdapter.getSelectedText()).append("\r\n");
            } else {
                ActionLabelResolver actionLabelResolver = new ActionLabelResolver();
                bodyInfo.append(getString(ResourceIds3.reportIssueType)).append(" ").append(actionLabelResolver.getActionLabel(this, issueId)).append("\r\n");
            }
        }
        bodyInfo.append(getString(ResourceIds3.reportContent)).append(" ").append(body);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailReceiver);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyInfo.toString());
        // The export, zip and cleanup run on the calling thread, which in sendFeedback is the
        // worker thread, and only when the checkbox is ticked.
        if (includeLogCheckBox.isChecked()) {
            // Copy settings and databases into the log directory, zip it and attach the archive
            FileUtils.exportSettings(this);
            // The first argument of each export is the exported file name that the matching
            // deleteExportedFile call below removes again, so both lists must change together.
            FileUtils.exportDatabaseFile(this, "d.enc", "kexin.db");
            FileUtils.exportDatabaseFile(this, "cd.enc", "MSGCloud.db");
            FileUtils.exportDatabaseFile(this, "btl.enc", "BTL_2015.db");
            FileUtils.exportDatabaseFile(this, "bcl.enc", "BCL.db");

            String from = AppPaths.logDir;
            File zipFile = new File(logFilePath);
            // The whole log directory, exported copies included, is zipped into logFilePath and
            // shared with the email app through a content Uri from FileProviderUtil.
            ZipUtil.zipDirectory(from, zipFile);

            Uri uri = FileProviderUtil.getFileUri(FeedbackActivity.this, zipFile);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // The exported settings and database copies are removed right after zipping, so they
            // survive only inside the archive.
            FileUtils.deleteExportedSettings();
            FileUtils.deleteExportedFile("d.enc");
            FileUtils.deleteExportedFile("cd.enc");
            FileUtils.deleteExportedFile("btl.enc");
            FileUtils.deleteExportedFile("bcl.enc");
        }
        // Request code 1 is the one onActivityResult answers by finishing this activity, whatever
        // the result code is.
        this.startActivityForResult(Intent.createChooser(emailIntent, getResources().getString(ResourceIds3.emailChooserTitle)), 1);

        // Issue 16 logs an analytics event once the chooser has been started.
        if (16 == issueId) {
            Analytics.logEvent("cm_other","unlimited_mail_success");
        }
        return false;
    }

    private void showAdIfNeeded() {
        // The ad layout is made visible only when the advertiser name recorded in AdActivity
        // equals its none marker; otherwise the layout keeps its inflated visibility.
        if (AdActivity.advertise91Name.equals(AdActivity.advertiseNone)) {
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the email chooser. Request 2 is IssueTypeActivity, whose result is used
        // only if it carries a non-zero issue id; otherwise the current issue stays as it was.
        if (requestCode == 1) {
            finish();
        } else if (requestCode == 2) {
            if (data != null && data.getIntExtra("feedback_issue_id", 0) != 0) {
                issueId = data.getIntExtra("feedback_issue_id", 0);
                updateIssueView(issueId);
                updateIssueList(issueId);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.titleBackButton) { // 返回
            finish();
        } else if (id == ResourceIds2.feedbackSendLayout) { // 发送
            // For issue 15 sending is stopped with a toast while the adapter exists and no phone
            // number has been selected.
            if (15 == issueId) {
                if (phoneAdapter != null && StringHelper.isEmpty(phoneAdapter.getSelectedText())) {
                    ToastUtil.showToastRes(FeedbackActivity.this, ResourceIds3.selectPhoneNumberToast);
                    return;
                }
            }
            sendFeedback();
        } else if (id == ResourceIds2.recommendAppLayout) {// 点击推荐应用
            startActivity(new Intent(this, RecommendAppActivity.class));
        } else if (id == ResourceIds2.issueLayout) {// issue
            Intent intent = new Intent();
            intent.setClass(this, IssueTypeActivity.class);
            // The reply, if any, arrives in onActivityResult under request code 2 with the chosen
            // id in "feedback_issue_id".
            intent.putExtra("issue_only_get_issueId", true);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Below Android 13, a false result from requestPermissions stops this call, and onGranted
     * calls sendFeedback again so the rest runs once access is granted; on Android 13 and later
     * the check is skipped.
     */
    public final void sendFeedback() {
        boolean sendFeedback = true;

        if (!PermissionManager.isAndroid13OrLater() &&
                !requestPermissions("FeedbackActivityClickSendBtn", "storage", true, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                FeedbackActivity.this.sendFeedback();
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean because) {}
        })){
            sendFeedback = false;
        }
        if(!sendFeedback){
            return;
        }

        // The trimmed text is compared to fixed command strings. A match runs the matching local
        // action (server chooser, database export and backup, cloud database export or settings
        // export) and sends nothing.
        String content = feedbackEdit.getText().toString().trim();
        if ("cysano.server".equals(content)) {
            Intent intent = new Intent(this, ChooseServerActivity.class);
            startActivity(intent);
            return;
        }
        if ("cysano.db".equals(content)) {
            FileUtils.exportDatabases(FeedbackActivity.this);
            AppUtils.backupDatabaseAuto(FeedbackActivity.this);
            return;
        }
        if ("cysano.cloud.db".equals(content)) {
            FileUtils.exportCloudDatabases(FeedbackActivity.this, true);
            return;
        }
        if ("cysano.setting".equals(content)) {
            FileUtils.exportSettings(FeedbackActivity.this);
            return;
        }
        // The non-cancelable dialog stays up until the worker posts SCAN_SUCC after the email has
        // been built.
        progressDialog = new LoadingDialog(FeedbackActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                // The subject is "ID:" plus the user id, then the current date-time and a variant
                // suffix; the checks run in order, so the first matching variant decides the
                // suffix.
                String deviceId = "ID:";
                deviceId += userId;
                String subject = deviceId + " " + DateUtil.nowDateTime();
                if (PackageUtil.isExCmnApp(FeedbackActivity.this)) {
                    subject += " CMN";
                } else if (PackageUtil.isVaultApp(FeedbackActivity.this)) {
                    subject += " Vault";
                } else if (PackageUtil.isSentryApp(FeedbackActivity.this)) {
                    subject += " Warden";
                } else if (PackageUtil.isVaultApp(FeedbackActivity.this)) {
                    subject += " Lockbox";
                } else {
                    subject += " Shieldmate";
                }
                // The support address follows the same variant order as logFilePath: Sentry first,
                // then Vault, then the default.
                if (PackageUtil.isSentryApp(FeedbackActivity.this)) {
                    buildAndSendEmail(
                            new String[] {
                                "support@warden.example"
                            },
                            subject, feedbackEdit.getText().toString());
                } else if (PackageUtil.isVaultApp(FeedbackActivity.this)) {
                    buildAndSendEmail(
                            new String[] {
                                "support@lockbox.example"
                            },
                            subject, feedbackEdit.getText().toString());
                } else {
                    buildAndSendEmail(
                            new String[] {
                                "support@shieldmate.example"
                            },
                            subject, feedbackEdit.getText().toString());
                }
                handler.sendEmptyMessage(SCAN_SUCC);
            }
        }).start();
    }

    /**
     * Single-choice list of PhoneNumberItem rows: tapping a row stores its id and label as the
     * selection and redraws, so only the row with the matching id shows its check mark. selectedId
     * starts at 0, which no item gets because fillPhoneList numbers from 1, so nothing is checked
     * at first.
     */
    public class PhoneNumberAdapter extends BaseAdapter {

        public ArrayList items;
        public Context context;
        public String selectedText;
        public int selectedId;

        public PhoneNumberAdapter(ArrayList items, Context context) {
            this.items = items;
            this.context = context;
        }

        public String getSelectedText() {
            return selectedText;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        public class ItemViewHolder {
            public TextView label;
            public ImageView check;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ItemViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                // A newly inflated row gets its holder stored in its tag, so both recycling and
                // the click listener can read it back.
                view = inflater.inflate(ResourceIdsGroupG.itemFeedbackPhone, null);
                holder.label = view.findViewById(ResourceIds2.phoneItemLabel);
                holder.check = view.findViewById(ResourceIds2.phoneItemCheck);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemViewHolder) view.getTag();
            }

            PhoneNumberItem item = (PhoneNumberItem) getItem(position);
            holder.label.setText(item.label);
            // The item id is kept on the check view's tag because itemClickListener receives only
            // the row view and reads the id from there.
            holder.check.setTag(item.id);

            if (selectedId == item.id)
                holder.check.setVisibility(View.VISIBLE);
            else
                holder.check.setVisibility(View.GONE);

            // Every row shares one listener, which reads the id and label from the tapped row's
            // holder rather than from a position.
            view.setOnClickListener(itemClickListener);
            return view;
        }

        public View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemViewHolder holder = (ItemViewHolder) view.getTag();
                // selectedText is the label as shown (formatted number, a space, plan label), and
                // that exact text goes into the email body.
                selectedId = (Integer) holder.check.getTag();
                selectedText = holder.label.getText().toString();
                notifyDataSetChanged();
            }
        };
    }

    public class PhoneNumberItem {
        public int id;
        public String label;
    }

    /**
     * Adds one PhoneNumberItem for each non-null phone of the current user whose plan is a
     * subscription plan, numbering them in list order from 1. Skipped phones use no id: for phones
     * [subscription, other, subscription] the ids are 1 and 2.
     */
    public final void fillPhoneList(ArrayList items) {

        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        List<PhoneBean> allPhones = CallPlanDao.getPhoneBeans(userId);
        int id = 1;
        for (PhoneBean phone : allPhones) {
            if (phone != null && (PaySubsHelper.isSubscriptionPlan(phone.planCode))) {
                PhoneNumberItem item = new PhoneNumberItem();
                item.id = id;
                String postStr = "";
                if (PaySubsHelper.isStandardPlan(phone.planCode) || PaySubsHelper.isStandardPromoPlan(phone.planCode)) {
                    postStr = getString(ResourceIds3.planLabelStandard);
                } else if (PaySubsHelper.isPremiumPlan(phone.planCode) || PaySubsHelper.isPremiumPromoPlan(phone.planCode)) {
                    postStr = getString(ResourceIds3.planLabelPremium);
                } else if (PaySubsHelper.isSpecialPlan(phone.planCode)) {
                    postStr = getString(ResourceIds3.planLabelSpecial);
                } else if (PaySubsHelper.isCustomPlan(phone.planCode) || PaySubsHelper.isCustomPromoPlan(phone.planCode)) {
                    postStr = PaySubsHelper.getCustomPlanLabel(this, phone.planCode, phone.planCode);
                } else {
                    postStr = getString(ResourceIds3.planLabelOther);
                }
                // An override label, when the plan has one, replaces the category label chosen
                // above.
                if (PaySubsHelper.hasOverrideLabel(phone.planCode)) {
                    postStr = PaySubsHelper.getOverrideLabel(phone.planCode);
                }
                item.label = PhoneNumberUtil.formatPhoneNumber(phone.phoneNumber) + " " + postStr;
                items.add(item);
                id++;
            }
        }
    }

    /**
     * For id 0 or 16 the arrow is hidden, the issue row stops being clickable and the general hint
     * is shown; every id, these included, gets its title from ActionLabelResolver.
     */
    public final void updateIssueView(int action){
        if(0 == action || 16 == action){
            issueIcon.setVisibility(View.GONE);
            issueLayout.setClickable(false);
             hintText.setText(getString(ResourceIds3.feedbackGeneralHint));
        }
        ActionLabelResolver actionLabelResolver = new ActionLabelResolver();
        String actionLabel = actionLabelResolver.getActionLabel(this, action);
        issueTitle.setText(actionLabel);
    }

    /**
     * Only id 15 does anything here: it shows the phone list, swaps the hint and sets a new
     * adapter built by fillPhoneList. If at least one number was found, it also reveals the send
     * row even with no text typed.
     */
    public final void updateIssueList(int action){
        if (15 == action) {
            this.findViewById(ResourceIds2.phoneListLayout).setVisibility(View.VISIBLE);
             hintText.setText(getString(ResourceIds3.selectPhoneNumberHint));
            ArrayList phoneList = new ArrayList();
            fillPhoneList(phoneList);
            issueListView = (ListView) this.findViewById(ResourceIds2.phoneListView);
             phoneAdapter = new PhoneNumberAdapter(phoneList, this);
            issueListView.setAdapter(phoneAdapter);
             if (phoneList.size() > 0){
                 sendLayout.setVisibility(View.VISIBLE);
                 sendLayout.setEnabled(true);
                 sendLayout.setClickable(true);
             }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The soft keyboard is hidden whenever the activity leaves the foreground, for example
        // when the chooser opens.
        SoftKeyboardUtil.hideKeyboard(this);
    }

    @Override
    public void onStop() {
        super.onStop();

    }
}
