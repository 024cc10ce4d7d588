package res;

import ws.cysano.im.R;

/**
 * Holds string resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class ResourceStrings {
    public static int bindEmailMessage = R.string.bindEmailMessage;
    public static int bindEmailTitle = R.string.bindEmailTitle;
    public static int callContentTitle = R.string.callContentTitle;
    public static int callSwitchTitle = R.string.callSwitchTitle;
    public static int cancel = R.string.cancel;
    public static int contact_search_tip = R.string.contact_search_tip;
    public static int error_button = R.string.error_button;
    public static int fd_no_register_text = R.string.fd_no_register_text;
    public static int fd_no_register_title = R.string.fd_no_register_title;
    public static int forgotPassword = R.string.forgotPassword;
    public static int forgotSuperPassword = R.string.forgotSuperPassword;
    public static int linkEmailMessage = R.string.linkEmailMessage;
    public static int linkEmailTitle = R.string.link_email_title;
    public static int lockOff = R.string.lockOff;
    public static int lockOn = R.string.lockOn;
    public static int lockSetFailed = R.string.lockSetFailed;
    public static int lockSetSucceeded = R.string.lockSetSucceeded;
    public static int main_search_hint = R.string.main_search_hint;
    public static int missedCallContentTitle = R.string.missedCallContentTitle;
    public static int ok = R.string.ok;
    public static int passwordPrompt = R.string.passwordPrompt;
    public static int personalizeTitle = R.string.personalizeTitle;
    public static int register = R.string.register;
    public static int search_dialog_contact = R.string.search_dialog_contact;
    public static int search_dialog_contact_in_voip = R.string.search_dialog_contact_in_voip;
    public static int search_dialog_contact_voip = R.string.search_dialog_contact_voip;
    public static int search_dialog_noserver = R.string.search_dialog_noserver;
    public static int search_dialog_notfound = R.string.search_dialog_notfound;
    public static int search_dialog_success = R.string.search_dialog_success;
    public static int search_dialog_you = R.string.search_dialog_you;
    public static int search_forbiden_title = R.string.search_forbiden_title;
    public static int search_result_title = R.string.search_result_title;
    public static int search_result_title_success = R.string.search_result_title_success;
    public static int send_sms_content_to_matched = R.string.send_sms_content_to_matched;
    public static int setLockTitle = R.string.setLockTitle;
    public static int smsContentTitle = R.string.smsContentTitle;
    public static int smsSwitchTitle = R.string.smsSwitchTitle;
    public static int strAddFriend = R.string.strAddFriend;
    public static int strInviteLinkphoneMail = R.string.strInviteLinkphoneMail;
    public static int strInviteLinkphoneMailContent = R.string.strInviteLinkphoneMailContent;
    public static int strShareViaEmail = R.string.strShareViaEmail;
    public static int superPasswordPrompt = R.string.superPasswordPrompt;
    public static int telviVexDialogMessage = R.string.telviVexDialogMessage;
    public static int telviVexDialogTitle = R.string.telviVexDialogTitle;
}
