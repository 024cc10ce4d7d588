/*
 * Drives the result layout's fade-out: at the start it shows the two close icons, and at the end
 * it hides the result layout, returns RESULT_OK with input_correct true and finishes the activity.
 * This end callback is what closes the lock screen after a correct pattern when needOpenDoor is
 * true.
 */
package ws.cysano.im.ui.graphical_psw;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;

public class ShowResultAnimationListener extends DrawZaltaTorActivity.BaseAnimationListener {
    public final DrawZaltaTorActivity outerActivity;

    public ShowResultAnimationListener(DrawZaltaTorActivity activity) {
        activity.super();
        this.outerActivity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        outerActivity.resultLayout.setVisibility(View.GONE);

        Intent intent = new Intent();
        intent.putExtra("input_correct", true);
        outerActivity.setResult(Activity.RESULT_OK, intent);
        outerActivity.finish();
    }

    @Override
    public void onAnimationStart(Animation animation) {

        outerActivity.closeIconLeft.setVisibility(View.VISIBLE);
        outerActivity.closeIconRight.setVisibility(View.VISIBLE);
    }
}
