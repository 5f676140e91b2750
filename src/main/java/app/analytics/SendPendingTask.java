/*
 * Runs on the operation queue and calls sendPendingChunks with the repeat flag stored in its
 * DelayedSendTask.
 */
package app.analytics;

class SendPendingTask implements Runnable {

    final DelayedSendTask delayedTask;

    SendPendingTask(DelayedSendTask delayedTask) {
        this.delayedTask = delayedTask;
    }

    public void run() {
        delayedTask.tracker.sendPendingChunks(delayedTask.repeat);
    }
}
