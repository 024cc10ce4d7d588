/*
 * Turns a numeric screen id into one navigation step from the calling Activity. Most ids start a
 * screen with startActivityForResult, using request code 200 plus the id (300 and 301 use 230 and
 * 231). Ids 24 and 31 instead hand a result intent back to the caller and finish it. The
 * security-settings ids first check whether a passcode is enabled. The number-related ids look up
 * the current user's phone data through CallPlanDao. The context is always cast to Activity, so
 * callers must pass an Activity.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.alerts.FeatureStatusBuilder;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import resources.StringIds;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.StringHelper;

import java.util.List;

import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.ChatLockIllustrateActivity;
import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.friends.SMSInviteFriendActivity;
import ws.cysano.im.ui.graphical_psw.SetLockActivity;
import ws.cysano.im.ui.hidemode.HideSetPasswordActivity;
import ws.cysano.im.ui.login_registe.LoginFailedListActivity;
import ws.cysano.im.ui.login_registe.SetupActivity;
import ws.cysano.im.ui.messages.WebViewActivity;
import ws.cysano.im.ui.my_account.MyLoginAccountActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.SetupAccountActivity;
import ws.cysano.im.ui.notification_set.NotificationsActivity;
import ws.cysano.im.ui.notification_set.NotifyPersonalizeActivity;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.LockScreenSetActivity;
import ws.cysano.im.ui.others.NewPasswordActivity;
import ws.cysano.im.ui.others.PasswordActivity;
import ws.cysano.im.ui.others.SecuritySettingsActivity;
import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.others.help.TipsTricksActivity;
import ws.cysano.im.ui.telvivex.PrivateContactPermissionActivity;
import ws.cysano.im.ui.telvivex.PrivateFilterActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberDetailsActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.telvivex.PrivateRenewActivity;
import ws.cysano.im.ui.telvivex.PrivateSetNumListActivity;

public class ActivityRouter {

    /**
     * Ids with no case, such as 21, 22 or 30, reach default and do nothing. phoneNum is read only
     * by ids 25, 26, 27 and 29, where it picks one of the current user's numbers.
     */
    public void navigate(final Context context, int activityId, final String phoneNum) {
        final Intent intent = new Intent();
        switch (activityId) {
            case 1:
                intent.setClass(context, NotificationsActivity.class);
                ((Activity) context).startActivityForResult(intent, 201);
                break;
            case 2:
                intent.setClass(context, NotifyPersonalizeActivity.class);
                ((Activity) context).startActivityForResult(intent, 202);
                break;
            case 3:
                // An empty stored bound email means no account is set up yet, so the setup screen
                // opens. Otherwise the existing login account screen opens. Both use request code
                // 203.
                String accountInfo = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, context);
                if (StringHelper.isEmpty(accountInfo)) {
                    intent.setClass(context, SetupAccountActivity.class);
                } else {
                    intent.setClass(context, MyLoginAccountActivity.class);
                }
                ((Activity) context).startActivityForResult(intent, 203);
                break;
            case 4:
                intent.setClass(context, HideSetPasswordActivity.class);
                ((Activity) context).startActivityForResult(intent, 204);
                break;
            case 5:
                intent.setClass(context, AppearanceActivity.class);
                ((Activity) context).startActivityForResult(intent, 205);
                break;
            case 6:
                intent.setClass(context, LockScreenSetActivity.class);
                ((Activity) context).startActivityForResult(intent, 206);
                break;
            case 7:
                intent.setClass(context, PasswordActivity.class);
                ((Activity) context).startActivityForResult(intent, 207);
                break;
            case 8:
                // Before the screen opens, the background auto-lock flag is set on the live
                // notification helper and also stored as the string "true". This keeps the running
                // state and the saved preference in step.
                if (AppSession.getInstance().isPasscodeEnabled()) {
                    AppSession.getOrCreateInstance(context).getNotificationHelper().lockInBackground = true;
                    AppPreferences.putString2("securitysettings_auto_lock_in_background", "true", context);
                    intent.setClass(context, SecuritySettingsActivity.class);
                    ((Activity) context).startActivityForResult(intent, 208);

                } else {
                    // When no passcode is set, the set-password dialog is shown instead and no
                    // screen starts. Ids 10, 12 and 13 use the same fallback.
                    DialogUtils.showSetPasswordDialog((Activity) context);
                }
                break;
            case 9:
                intent.setClass(context, LoginFailedListActivity.class);
                ((Activity) context).startActivityForResult(intent, 209);
                break;
            case 10:
                if (AppSession.getInstance().isPasscodeEnabled()) {
                    intent.setClass(context, SecuritySettingsActivity.class);
                    ((Activity) context).startActivityForResult(intent, 210);
                } else {
                    DialogUtils.showSetPasswordDialog((Activity) context);
                }
                break;
            case 11:
                intent.setClass(context, SetLockActivity.class);
                ((Activity) context).startActivityForResult(intent, 211);
                break;
            case 12:
                // If building the JSON throws, status2 stays "" and SetPresence is still called
                // with it. The presence call runs whether or not a passcode is enabled.
                FeatureStatusBuilder fsb = new FeatureStatusBuilder();
                String status2 = "";
                try {
                    status2 = fsb.buildStatusJson();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Jucore.getInstance().getClientInstance().SetPresence(2, status2);
                if (AppSession.getInstance().isPasscodeEnabled()) {
                    intent.setClass(context, SecuritySettingsActivity.class);
                    ((Activity) context).startActivityForResult(intent, 212);
                } else {
                    DialogUtils.showSetPasswordDialog((Activity) context);
                }
                break;
            case 13:
                // The block call and the stored "BlockSearchMe" flag are both done before the
                // passcode check, so they take effect even when only the dialog is shown.
                Jucore.getInstance().getClientInstance().BlockSearchMe(0L, 0, true);
                AppPreferences.putBoolean2("BlockSearchMe", true, context);
                if (AppSession.getInstance().isPasscodeEnabled()) {
                    intent.setClass(context, SecuritySettingsActivity.class);
                    ((Activity) context).startActivityForResult(intent, 213);
                } else {
                    DialogUtils.showSetPasswordDialog((Activity) context);
                }
                break;
            case 14:
                intent.setClass(context, ChatLockIllustrateActivity.class);
                ((Activity) context).startActivityForResult(intent, 214);
                break;
            case 15:
                intent.setClass(context, AddFriendActivity.class);
                ((Activity) context).startActivityForResult(intent, 215);
                break;
            case 16:
                intent.setClass(context, NewPasswordActivity.class);
                ((Activity) context).startActivityForResult(intent, 216);
                break;
            case 17:
                // Only the first PhoneBean of the current user is used. With a null or empty list,
                // the method returns at once. With an empty number, nothing starts either.
                List<PhoneBean> phoneBeans = CallPlanDao.getPhoneBeans(String.valueOf(AppSession.getInstance().getCurrentUserId()));
                if (phoneBeans == null || phoneBeans.size() <= 0) {
                    return;
                }
                String phoneNumber = phoneBeans.get(0).phoneNumber;
                if (!StringHelper.isEmpty(phoneNumber)) {
                    intent.setClass(context, PrivatePhoneNumberDetailsActivity.class);
                    intent.putExtra("phone_number", phoneNumber);
                    ((Activity) context).startActivityForResult(intent, 217);
                }
                break;
            case 18:
                intent.setClass(context, PrivatePhoneNumberManagerActivity.class);
                ((Activity) context).startActivityForResult(intent, 218);
                break;
            case 19:
                intent.putExtra("type", "2");
                intent.setClass(context, WebViewActivity.class);
                ((Activity) context).startActivityForResult(intent, 219);
                break;
            case 20:
                intent.setClass(context, IssueTypeActivity.class);
                intent.putExtra("issue_only_get_issueId", false);
                ((Activity) context).startActivityForResult(intent, 220);
                break;
            case 23:
                intent.setClass(context, TipsTricksActivity.class);
                ((Activity) context).startActivityForResult(intent, 223);
                break;
            case 24:
                // Nothing is launched here. The intent becomes the RESULT_OK data handed back to
                // whoever started this Activity, and the Activity then finishes.
                intent.setClass(context, ChatListViewActivity.class);
                Activity activity = (Activity) context;
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                break;
            case 25:
                intent.setClass(context, PrivateSetNumListActivity.class);
                // The phone number sent on is the stored bean's number for phoneNum under the
                // current user id, not phoneNum itself.
                intent.putExtra("phone_number", CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneNum).phoneNumber);
                intent.putExtra("type", 2);
                ((Activity) context).startActivityForResult(intent, 225);
                break;
            case 26:
                intent.setClass(context, PrivateContactPermissionActivity.class);
                intent.putExtra("phone_number", CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneNum).phoneNumber);
                ((Activity) context).startActivityForResult(intent, 226);
                break;
            case 27:
                intent.setClass(context, PrivateRenewActivity.class);
                // The renew screen gets the number twice: as "phone_number" and inside a CodeBean.
                // The CodeBean's fields are copied one by one from the stored PhoneBean, with
                // payType going to phoneType and voicemailEnabled going to codeSent.
                PhoneBean phoneBean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneNum);
                intent.putExtra("phone_number", phoneBean.phoneNumber);
                CodeBean codeBean = new CodeBean();
                codeBean.phoneType = phoneBean.payType;
                codeBean.phoneNumber = phoneBean.phoneNumber;
                codeBean.countryCode = phoneBean.countryCode;
                codeBean.areaCode = phoneBean.areaCode;
                codeBean.codeSent = phoneBean.voicemailEnabled;
                intent.putExtra("code_bean", codeBean);
                ((Activity) context).startActivityForResult(intent, 227);
                break;
            case 28:
                intent.setClass(context, PrivatePhoneNumberManagerActivity.class);
                ((Activity) context).startActivityForResult(intent, 228);
                break;
            case 29:
                intent.setClass(context, PrivateFilterActivity.class);
                intent.putExtra("phone_number", CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneNum).phoneNumber);
                ((Activity) context).startActivityForResult(intent, 229);
                break;
            case 300:
                intent.setClass(context, ReSetSuperPasswordFirstActivity.class);
                // The shared session flag is raised before the reset screen starts, so it is
                // already set when that screen runs.
                AppSession.getInstance().isSearching = true;
                ((Activity) context).startActivityForResult(intent, 230);
                break;
            case 301:
                intent.setClass(context, SetupActivity.class);
                // The setup screen is opened with activate false and IncompleteRestore true, which
                // separates this entry from a normal setup.
                intent.putExtra("activate",false);
                intent.putExtra("IncompleteRestore",true);
                ((Activity) context).startActivityForResult(intent, 231);
                break;
            case 31:

                // The loading dialog is shown only while the Activity is not finishing, because
                // showing a dialog on a finishing Activity can fail.
                final LoadingDialog dialog = new LoadingDialog(context);
                if (!dialog.isShowing() && !((Activity) context).isFinishing()) {
                    dialog.show();
                }
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // runOnUiThread runs this at once when navigate is already on the UI
                        // thread; otherwise it is queued. The link from deviceId is put into the
                        // smsInviteText format string. The result then goes back to the caller as
                        // "invite_string", and the Activity finishes.
                        String link = SMSInviteFriendActivity.deviceId(0L, context);
                        if (!StringHelper.isEmpty(link)) {
                            String text = context.getResources().getString(StringIds.smsInviteText, link);

                            if (dialog != null && dialog.isShowing() && !((Activity) context).isFinishing())
                                dialog.dismiss();
                            intent.setClass(context, ChatListViewActivity.class);
                            intent.putExtra("invite_string", text);
                            ((Activity) context).setResult(Activity.RESULT_OK, intent);
                            ((Activity) context).finish();
                        }

                    }
                });
                break;
            default:
                break;
        }
    }
}
