/*
 * Turns on touch for the pattern view once the last dot appear animation ends, so drawing cannot
 * begin before the dots are shown.
 */
package ws.cysano.im.ui.graphical_psw;

import android.view.animation.Animation;

public class ResetAnimationListener extends DrawZaltaTorActivity.BaseAnimationListener {
    public final DrawZaltaTorActivity outerActivity;

    public ResetAnimationListener(DrawZaltaTorActivity activity) {
        activity.super();
        outerActivity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        outerActivity.touchView.setTouchEnable(true);

    }

}
