package app.resources;

import ws.cysano.im.R;

/**
 * Holds animation resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class AnimRes {
    public static int activity_enter = R.anim.activity_enter;
    public static int activity_exit = R.anim.activity_exit;
    public static int activityEnter = R.anim.activity_enter;
    public static int activityExit = R.anim.activity_exit;
    public static int alpha_in = R.anim.alpha_in;
    public static int alpha_out = R.anim.alpha_out;
    public static int alphaIn = R.anim.alpha_in;
    public static int alphaOut = R.anim.alpha_out;
    public static int camera_behind_out = R.anim.camera_behind_out;
    public static int camera_front_in = R.anim.camera_front_in;
    public static int circleEnter = R.anim.circle_enter;
    public static int circleExit = R.anim.circle_exit;
    public static int detailEnter = R.anim.detail_enter;
    public static int detailExit = R.anim.detail_exit;
    public static int dialEnter = R.anim.dial_enter;
    public static int dialExit = R.anim.dial_exit;
    public static int dot_appear_0 = R.anim.dot_appear_0;
    public static int dot_appear_1 = R.anim.dot_appear_1;
    public static int dot_appear_2 = R.anim.dot_appear_2;
    public static int dot_appear_3 = R.anim.dot_appear_3;
    public static int dot_appear_4 = R.anim.dot_appear_4;
    public static int dot_appear_5 = R.anim.dot_appear_5;
    public static int dot_appear_6 = R.anim.dot_appear_6;
    public static int dot_appear_7 = R.anim.dot_appear_7;
    public static int dotAnim1 = R.anim.dot_anim1;
    public static int dotAnim2 = R.anim.dot_anim2;
    public static int dotAnim3 = R.anim.dot_anim3;
    public static int dotAnim4 = R.anim.dot_anim4;
    public static int dotAnim5 = R.anim.dot_anim5;
    public static int dotAnim6 = R.anim.dot_anim6;
    public static int dotAnim7 = R.anim.dot_anim7;
    public static int dotAnim8 = R.anim.dot_anim8;
    public static int enter = R.anim.enter;
    public static int enter_anim = R.anim.enter_anim;
    public static int exit = R.anim.exit;
    public static int exit_anim = R.anim.exit_anim;
    public static int fadeIn = R.anim.fade_in;
    public static int fadeOut = R.anim.fade_out;
    public static int inviteEnter = R.anim.invite_enter;
    public static int inviteExit = R.anim.invite_exit;
    public static int leftRightIn = R.anim.left_right_in;
    public static int leftRightOut = R.anim.left_right_out;
    public static int lock_fade_out = R.anim.lock_fade_out;
    public static int navigationExitIn = R.anim.navigation_exit_in;
    public static int navigationExitOut = R.anim.navigation_exit_out;
    public static int overlayEnter = R.anim.overlay_enter;
    public static int overlayExit = R.anim.overlay_exit;
    public static int pickerEnter = R.anim.picker_enter;
    public static int pickerExit = R.anim.picker_exit;
    public static int popEnter = R.anim.pop_enter;
    public static int popExit = R.anim.pop_exit;
    public static int result_fade_out = R.anim.result_fade_out;
    public static int rotateLoading = R.anim.rotate_loading;
    public static int slide_left_in = R.anim.slide_left_in;
    public static int slide_left_out = R.anim.slide_left_out;
    public static int slide_new_in = R.anim.slide_new_in;
    public static int slide_new_out = R.anim.slide_new_out;
    public static int slide_right_in = R.anim.slide_right_in;
    public static int slide_right_out = R.anim.slide_right_out;
    public static int slideIn = R.anim.slide_in;
    public static int slideInLeftRight = R.anim.slide_in_left_right;
    public static int slideInUpDown = R.anim.slide_in_up_down;
    public static int slideOut = R.anim.slide_out;
    public static int slideOutLeftRight = R.anim.slide_out_left_right;
    public static int slideOutUpDown = R.anim.slide_out_up_down;
    public static int transitionEnter = R.anim.transition_enter;
    public static int transitionExit = R.anim.transition_exit;
    public static int upDownIn = R.anim.up_down_in;
    public static int upDownOut = R.anim.up_down_out;
}
