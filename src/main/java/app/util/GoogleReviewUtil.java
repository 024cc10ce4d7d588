/*
 * Shows the Google Play in-app review flow for an activity, or in testMode a local confirm dialog
 * in its place. The real path is asynchronous: requestReviewFlow yields a ReviewInfo, and only on
 * success does it log an analytics event, apply GoogleReviewHelper's one-day restriction, and
 * launch the flow with ReviewCompleteListener and ReviewCancelListener attached. A failed request
 * does nothing further.
 */
package app.util;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.analytics.Analytics;
import app.billing5.ProductCache;
import app.dialog2.MessageDialog;
import app.more.GoogleReviewHelper;
import resources.StringIds;

public abstract class GoogleReviewUtil {

    public static boolean testMode;

    /**
     * A null activity is ignored entirely, including in testMode.
     */
    public static void requestReview(final Activity activity) {
        if (activity != null) {
            if (testMode) {
                showTestDialog(activity);
                return;
            }

            ReviewManager manager = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        logReviewShown();
                        GoogleReviewHelper.getInstance().restrictOneDay();
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                        flow.addOnCompleteListener(new ReviewCompleteListener());
                        flow.addOnCanceledListener(new ReviewCancelListener());
                    }
                }
            });
        }
    }

    public static void showTestDialog(Activity activity) {
        MessageDialog messageDialog = new MessageDialog(activity);
        messageDialog.showTitleText("Test Google Review");
        messageDialog.showMessageText("click ok, compelte Google Review");
        // Confirming marks reviews completed, the same effect ReviewCompleteListener has after a
        // real flow; cancelling does nothing.
        messageDialog.setConfirmButton(StringIds.confirmText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleReviewHelper.getInstance().hasCompletedReviews();
            }
        });
        messageDialog.setCancelButton(StringIds.cancelText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Any exception from show is swallowed so the test dialog cannot crash the caller.
        try {
            messageDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * The event value is the helper's trigger, a colon, then 1 or 0 for whether ProductCache
     * reports an active product; trigger "x" with an active product gives "x:1".
     */
    public static void logReviewShown() {
        StringBuffer buffer = new StringBuffer(GoogleReviewHelper.getInstance().getTrigger());
        boolean b = ProductCache.getInstance().hasActiveProduct();
        String event = buffer.append(":").append(b ? "1" : "0").toString();
        Analytics.logEvent("cm_other", "comment_window_show", event);
    }
}
