package resources;

import ws.cysano.im.R;

/**
 * Holds layout resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class ResourceLayouts {
    public static int activity_more = R.layout.activity_more;
    public static int activity_reactivate = R.layout.activity_reactivate;
    public static int activitySetLock = R.layout.activity_set_lock;
    public static int guidePageLinkEmail = R.layout.guide_page_link_email;
    public static int modifySuperPasswordConfirmEmail = R.layout.modify_super_password_confirm_email;
    public static int newConfirmEmail = R.layout.new_confirm_email;
    public static int notifyContentSet = R.layout.notify_content_set;
    public static int notifyPersonalize = R.layout.notify_personalize;
    public static int notifySwitch = R.layout.notify_switch;
    public static int private_set_contact_permission = R.layout.private_set_contact_permission;
    public static int privateSelectPhoneNumber = R.layout.private_select_phone_number;
    public static int record_detail = R.layout.record_detail;
    public static int record_list = R.layout.record_list;
    public static int safeboxActivity = R.layout.safebox_activity;
    public static int search_by_mobile = R.layout.search_by_mobile;
    public static int selectNumberLayout = R.layout.select_number_layout;
}
