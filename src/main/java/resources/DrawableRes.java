package resources;

import ws.cysano.im.R;

/**
 * Holds drawable resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class DrawableRes {
    public static int analytics_update_btn_ripple_bg = R.drawable.analytics_update_btn_ripple_bg;
    public static int chat_talking_pause_button = R.drawable.chat_talking_pause_button;
    public static int chat_talking_play_button = R.drawable.chat_talking_play_button;
    public static int contacts_tab_normal = R.drawable.contacts_tab_normal;
    public static int contacts_tab_selected = R.drawable.contacts_tab_selected;
    public static int default_avatar = R.drawable.default_avatar;
    public static int friends_tab_normal = R.drawable.friends_tab_normal;
    public static int friends_tab_selected = R.drawable.friends_tab_selected;
    public static int main_icon_backup = R.drawable.main_icon_backup;
    public static int main_icon_backup_gray = R.drawable.main_icon_backup_gray;
    public static int trialSuccessBackground = R.drawable.trial_success_background;
    public static int update_backup_bg_selector = R.drawable.update_backup_bg_selector;
}
