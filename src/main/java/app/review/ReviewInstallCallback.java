/*
 * Review-service callback that, after the base class completes the task, reads the confirmation
 * intent and no-op flag from the reply bundle. It wraps them in a ReviewInfoImpl and sets that as
 * the result.
 */
package app.review;

import android.app.PendingIntent;
import android.os.Bundle;

import internal.Logger;

import tasks.ResultSource;

final class ReviewInstallCallback extends ReviewFlowCallback {
    ReviewInstallCallback(ReviewManager reviewManager, ResultSource resultSource, String packageName) {
        super(reviewManager, new Logger("OnRequestInstallCallback"), resultSource);
    }

    @Override
    public final void onGetLaunchReviewFlowInfo(Bundle bundle) {
        // The base call runs before the result is built, so the connector step happens even if
        // reading the bundle then throws.
        super.onGetLaunchReviewFlowInfo(bundle);
        // A missing "confirmation_intent" yields null and makes the ReviewInfoImpl constructor
        // throw. A missing "is_review_no_op" reads as false.
        PendingIntent pendingIntent = (PendingIntent) bundle.get("confirmation_intent");
        boolean noOp = bundle.getBoolean("is_review_no_op");
        ReviewInfo reviewInfo = new ReviewInfoImpl(pendingIntent, noOp);
        this.callback.setResult(reviewInfo);
    }
}
