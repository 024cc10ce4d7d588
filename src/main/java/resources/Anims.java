package resources;

import ws.cysano.im.R;

/**
 * Holds animation resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class Anims {
    public static int activity_enter = R.anim.activity_enter;
    public static int activity_exit = R.anim.activity_exit;
    public static int dial_enter = R.anim.dial_enter;
    public static int dial_exit = R.anim.dial_exit;
    public static int guideEnter = R.anim.guide_enter;
    public static int guideExit = R.anim.guide_exit;
}
