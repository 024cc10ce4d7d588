/*
 * Logs when the Play review flow task is canceled; it changes no state.
 */
package app.util;

import com.google.android.gms.tasks.OnCanceledListener;

public class ReviewCancelListener implements OnCanceledListener {

    @Override
    public void onCanceled() {
        CMTracer.info("GoogleInAppReviewsUtil", "google review cancel");
    }

}
