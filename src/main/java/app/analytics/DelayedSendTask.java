/*
 * Fired by the scheduler, it hands a SendPendingTask carrying its repeat flag to the tracker's
 * operation queue.
 */
package app.analytics;

class DelayedSendTask implements Runnable {
    final EventTracker tracker;
    final boolean repeat;

    DelayedSendTask(EventTracker tracker, boolean repeat) {
        this.tracker = tracker;
        this.repeat = repeat;
    }

    public void run() {
        tracker.operationQueue.submit(new SendPendingTask(this));
    }
}
