/*
 * Drives the lock layout's fade-out: at the start it hides the pattern screen's controls and shows
 * the two open icons, and at the end it removes the lock layout.
 */
package ws.cysano.im.ui.graphical_psw;

import android.view.View;
import android.view.animation.Animation;

import app.resources.ResourceIds2;

public class HideLockAnimationListener extends DrawZaltaTorActivity.BaseAnimationListener {
    public final DrawZaltaTorActivity outerActivity;

    public HideLockAnimationListener(DrawZaltaTorActivity activity) {
        // The base listener is an inner class of the activity, so the activity instance must be
        // passed as its enclosing instance.
        activity.super();
        outerActivity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        outerActivity.lockLayout.setVisibility(View.GONE);

    }

    @Override
    public void onAnimationStart(Animation animation) {

        // Hiding these at the start leaves only the unlock animation on screen while it plays.
        outerActivity.findViewById(ResourceIds2.back_button).setVisibility(View.GONE);
        outerActivity.errorText.setVisibility(View.GONE);
        outerActivity.forgetPasswordView.setVisibility(View.GONE);
        outerActivity.titleLayout.setVisibility(View.GONE);
        outerActivity.touchView.setVisibility(View.GONE);

        outerActivity.openIconLeft.setVisibility(View.VISIBLE);
        outerActivity.openIconRight.setVisibility(View.VISIBLE);

    }
}
