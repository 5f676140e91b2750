/*
 * Remote task that asks the review service for a review flow, passing the manager's package name,
 * fresh request params and a ReviewInstallCallback. That callback later completes the result
 * source. The task source goes to the superclass and the result source is kept for the reply.
 */
package app.review;

import android.os.RemoteException;

import internal.RemoteTask;
import internal.ReviewService;

import tasks.ResultSource;

final class RequestReviewTask extends RemoteTask {
    final ReviewManager manager;
    final ResultSource callback;

    RequestReviewTask(ReviewManager reviewManager, ResultSource taskSource, ResultSource resultSource) {
        super(taskSource);
        this.manager = reviewManager;
        this.callback = resultSource;
    }

    @Override
    protected final void execute() {
        try {
            ((ReviewService) this.manager.service.getService()).requestReview(ReviewManager.getPackageName(this.manager), ReviewRequestParams.create(), new ReviewInstallCallback(this.manager, this.callback, ReviewManager.getPackageName(this.manager)));
        } catch (RemoteException e) {
            ReviewManager.getLogger().error(e, "error requesting in-app review for %s", ReviewManager.getPackageName(this.manager));
            // The RemoteException is wrapped unchecked, so the result source fails instead of
            // waiting forever.
            this.callback.setError(new RuntimeException(e));
        }
    }
}
