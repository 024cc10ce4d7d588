package res;

import ws.cysano.im.R;

/**
 * Holds drawable resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class Drawables {
    public static int add_contacts_hint = R.drawable.add_contacts_hint;
    public static int advanced_icon = R.drawable.advanced_icon;
    public static int basic_icon = R.drawable.basic_icon;
    public static int btn_button_oval_grey = R.drawable.btn_button_oval_grey;
    public static int buttonDisabled = R.drawable.button_disabled;
    public static int buttonEnabled = R.drawable.button_enabled;
    public static int call_screen_clean_button_bg = R.drawable.call_screen_clean_button_bg;
    public static int click_pull_in_text = R.drawable.click_pull_in_text;
    public static int cloud_alert_call_bg = R.drawable.cloud_alert_call_bg;
    public static int cloud_alert_notif_bg = R.drawable.cloud_alert_notif_bg;
    public static int copyButtonBg = R.drawable.copy_button_bg;
    public static int deactive_background = R.drawable.deactive_background;
    public static int default_contact_header2 = R.drawable.default_contact_header2;
    public static int default_contact_photo = R.drawable.default_contact_photo;
    public static int defaultHead = R.drawable.default_head;
    public static int delete_disabled_bg = R.drawable.delete_disabled_bg;
    public static int delete_enabled_bg = R.drawable.delete_enabled_bg;
    public static int face_0 = R.drawable.face_0;
    public static int face_1 = R.drawable.face_1;
    public static int face_10 = R.drawable.face_10;
    public static int face_2 = R.drawable.face_2;
    public static int face_3 = R.drawable.face_3;
    public static int face_4 = R.drawable.face_4;
    public static int face_5 = R.drawable.face_5;
    public static int face_6 = R.drawable.face_6;
    public static int face_7 = R.drawable.face_7;
    public static int face_8 = R.drawable.face_8;
    public static int face_9 = R.drawable.face_9;
    public static int indicatorNormal = R.drawable.indicator_normal;
    public static int indicatorSelected = R.drawable.indicator_selected;
    public static int listDivider = R.drawable.list_divider;
    public static int moveButtonBg = R.drawable.move_button_bg;
    public static int mute_off = R.drawable.mute_off;
    public static int mute_on = R.drawable.mute_on;
    public static int nextButtonEnabled = R.drawable.next_button_enabled;
    public static int no_contacts_text = R.drawable.no_contacts_text;
    public static int notification_default = R.drawable.notification_default;
    public static int notification_secret = R.drawable.notification_secret;
    public static int optionChecked = R.drawable.option_checked;
    public static int optionUnchecked = R.drawable.option_unchecked;
    public static int photoPlaceholder = R.drawable.photo_placeholder;
    public static int pn_rand_icon_pre = R.drawable.pn_rand_icon_pre;
    public static int pn_rand_select = R.drawable.pn_rand_select;
    public static int pn_rand_unselect = R.drawable.pn_rand_unselect;
    public static int pn_shape_roundrect_stroke = R.drawable.pn_shape_roundrect_stroke;
    public static int pn_shape_roundrect_white = R.drawable.pn_shape_roundrect_white;
    public static int premium_feature_adaptive_icon = R.drawable.premium_feature_adaptive_icon;
    public static int premium_feature_call = R.drawable.premium_feature_call;
    public static int premium_feature_decoy = R.drawable.premium_feature_decoy;
    public static int premium_feature_lock = R.drawable.premium_feature_lock;
    public static int premium_feature_storage = R.drawable.premium_feature_storage;
    public static int premium_icon = R.drawable.premium_icon;
    public static int right_button = R.drawable.right_button;
    public static int right_button_focused = R.drawable.right_button_focused;
    public static int search_b_clean_icon = R.drawable.search_b_clean_icon;
    public static int search_button = R.drawable.search_button;
    public static int search_button_focused = R.drawable.search_button_focused;
    public static int search_ic_magnify_icon = R.drawable.search_ic_magnify_icon;
    public static int search_view_bg = R.drawable.search_view_bg;
    public static int share_button_bg_selector = R.drawable.share_button_bg_selector;
    public static int share_button_press_bg = R.drawable.share_button_press_bg;
    public static int signal_medium = R.drawable.signal_medium;
    public static int signal_strong = R.drawable.signal_strong;
    public static int signal_weak = R.drawable.signal_weak;
    public static int speaker_off = R.drawable.speaker_off;
    public static int speaker_on = R.drawable.speaker_on;
    public static int stub = R.drawable.stub;
    public static int super_icon = R.drawable.super_icon;
    public static int trans_btn_left_3dp_selected = R.drawable.trans_btn_left_3dp_selected;
    public static int trans_btn_left_3dp_unselect = R.drawable.trans_btn_left_3dp_unselect;
    public static int trans_btn_right_3dp_selected = R.drawable.trans_btn_right_3dp_selected;
    public static int trans_btn_right_3dp_unselect = R.drawable.trans_btn_right_3dp_unselect;
    public static int uploadButtonBg = R.drawable.upload_button_bg;
    public static int vault_help_step1 = R.drawable.vault_help_step1;
    public static int vault_help_step2 = R.drawable.vault_help_step2;
    public static int vault_help_step3 = R.drawable.vault_help_step3;
    public static int vault_help_step4 = R.drawable.vault_help_step4;
    public static int vault_help_step5 = R.drawable.vault_help_step5;
}
