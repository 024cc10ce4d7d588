/*
 * Marks reviews completed through GoogleReviewHelper when the launched Play review flow finishes,
 * without checking whether the task succeeded.
 */
package app.util;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.more.GoogleReviewHelper;

public class ReviewCompleteListener implements OnCompleteListener<Void> {

    @Override
    public void onComplete(Task<Void> task) {
        CMTracer.info("GoogleInAppReviewsUtil", "google review finish");
        GoogleReviewHelper.getInstance().hasCompletedReviews();
    }

}
