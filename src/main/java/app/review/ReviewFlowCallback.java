/*
 * Base callback for the review service. On a reply, it asks the manager's connector to complete
 * the task tied to the result source, then logs the event. Subclasses call this first and then
 * deliver their own result.
 */
package app.review;

import android.os.Bundle;

import internal.Logger;
import internal.ReviewCallback;
import internal.ServiceConnector;

import tasks.ResultSource;

class ReviewFlowCallback extends ReviewCallback {
    final ResultSource callback;
    final Logger logger;
    final ReviewManager manager;

    ReviewFlowCallback(ReviewManager reviewManager, Logger logger, ResultSource resultSource) {
        this.manager = reviewManager;
        this.logger = logger;
        this.callback = resultSource;
    }

    @Override
    public void onGetLaunchReviewFlowInfo(Bundle bundle) {
        ServiceConnector connector = this.manager.service;
        // If the connector is null the completion step is skipped but logging still runs.
        if (connector != null) {
            connector.completeTask(this.callback);
        }
        this.logger.info("onGetLaunchReviewFlowInfo");
    }
}
