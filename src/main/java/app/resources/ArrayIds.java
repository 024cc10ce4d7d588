package app.resources;

import ws.cysano.im.R;

/**
 * Holds array resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class ArrayIds {
    public static int accountCategoryItems = R.array.accountCategoryItems;
    public static int album_edit_optoins = R.array.album_edit_optoins;
    public static int album_options = R.array.album_options;
    public static int auto_lock_times = R.array.auto_lock_times;
    public static int bankAccountFields = R.array.bankAccountFields;
    public static int bankCardFields = R.array.bankCardFields;
    public static int callingFields = R.array.callingFields;
    public static int callRingtoneNames = R.array.callRingtoneNames;
    public static int copyDeleteItems = R.array.copyDeleteItems;
    public static int copyResendDeleteEditItems = R.array.copyResendDeleteEditItems;
    public static int copyResendDeleteItems = R.array.copyResendDeleteItems;
    public static int custom_item_fields = R.array.custom_item_fields;
    public static int customDocumentFields = R.array.customDocumentFields;
    public static int defaultAccountFields = R.array.defaultAccountFields;
    public static int delete_save_context_menu_msg = R.array.delete_save_context_menu_msg;
    public static int delete_save_context_menu_with_group_msg = R.array.delete_save_context_menu_with_group_msg;
    public static int deleteItems = R.array.deleteItems;
    public static int deleteOptions = R.array.deleteOptions;
    public static int documentCategoryItems = R.array.documentCategoryItems;
    public static int driverLicenseFields = R.array.driverLicenseFields;
    public static int emailCategoryItems = R.array.emailCategoryItems;
    public static int emojiNames = R.array.emojiNames;
    public static int gameFields = R.array.gameFields;
    public static int gdprCountryCodes = R.array.gdprCountryCodes;
    public static int genderOptions = R.array.genderOptions;
    public static int greenCardInsuranceFields = R.array.greenCardInsuranceFields;
    public static int idCardFields = R.array.idCardFields;
    public static int link_options = R.array.link_options;
    public static int loginFields = R.array.loginFields;
    public static int longClickMenuItems = R.array.longClickMenuItems;
    public static int main_tabs = R.array.main_tabs;
    public static int membershipFields = R.array.membershipFields;
    public static int messageItems = R.array.messageItems;
    public static int msgRingtoneNames = R.array.msgRingtoneNames;
    public static int newQuestions = R.array.newQuestions;
    public static int option_names = R.array.option_names;
    public static int otherCategoryItems = R.array.otherCategoryItems;
    public static int passportFields = R.array.passportFields;
    public static int password_categories = R.array.password_categories;
    public static int password_columns = R.array.password_columns;
    public static int passwordDefaultItems = R.array.passwordDefaultItems;
    public static int permission_names = R.array.permission_names;
    public static int primaryOptions = R.array.primaryOptions;
    public static int renameDeleteItems = R.array.renameDeleteItems;
    public static int renameResendDeleteItems = R.array.renameResendDeleteItems;
    public static int resendDeleteItems = R.array.resendDeleteItems;
    public static int resetQuestions = R.array.resetQuestions;
    public static int resourceIdZ = R.array.resourceIdZ;
    public static int secondaryOptions = R.array.secondaryOptions;
    public static int securityQuestions = R.array.security_questions;
    public static int serverFields = R.array.serverFields;
    public static int socialSecurityFields = R.array.socialSecurityFields;
    public static int softwareFields = R.array.softwareFields;
    public static int tertiaryOptions = R.array.tertiaryOptions;
    public static int upgradeOptions = R.array.upgradeOptions;
    public static int walletAccountFields = R.array.walletAccountFields;
    public static int walletCategoryItems = R.array.walletCategoryItems;
    public static int websiteCategoryItems = R.array.websiteCategoryItems;
    public static int wirelessFields = R.array.wirelessFields;
}
