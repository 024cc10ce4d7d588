package resources;

import ws.cysano.im.R;

/**
 * Holds layout resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class LayoutRes {
    public static int activity_cloud_backup_operation = R.layout.activity_cloud_backup_operation;
    public static int activity_search_contact_friend = R.layout.activity_search_contact_friend;
    public static int advancedVersionCloudPremium = R.layout.advanced_version_cloud_premium;
    public static int appLockChoice = R.layout.app_lock_choice;
    public static int displayNoteContent = R.layout.display_note_content;
    public static int giftPhoneNumberAlert = R.layout.gift_phone_number_alert;
    public static int phone_list_item = R.layout.phone_list_item;
    public static int selectVideoWay = R.layout.select_video_way;
    public static int twe_setup_basic_info_layout = R.layout.twe_setup_basic_info_layout;
}
