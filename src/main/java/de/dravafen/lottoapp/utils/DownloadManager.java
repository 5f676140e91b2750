/*
 * Keeps a FIFO queue of DownloadTasks with at most one running. execute() starts the first task
 * only when idle. Each finished task calls back into this manager, which starts the next one, so
 * the chain runs until the queue is empty or a critical error clears it.
 */
package de.dravafen.lottoapp.utils;

import de.dravafen.lottoapp.utils.interfaces.DownloadUIHandler;

import java.util.LinkedList;

/**
 * Runs its DownloadTasks one after another: a task reads its URL in execute() from what the task
 * before it stored. A critical failure drops the tasks still queued.
 */
public class DownloadManager implements DownloadUIHandler {

	private static final String TAG = "DownloadManager";

	private final LinkedList<DownloadTask> iQueue = new LinkedList<>();
	/**
	 * Null while idle. Set only by executeNext.
	 */
	private DownloadTask iRunningTask = null;

	/**
	 * The manager comes first among the task's handlers, so the next task is already running when
	 * the other handlers ask hasPendingDownloads().
	 */
	public void add(DownloadTask pTask) {
		pTask.addFirstDownloadUIHandler(this);
		iQueue.add(pTask);
	}

	public void execute() {
		// Calling execute while a task runs does nothing, since the running task's callback moves
		// the queue on.
		if (iRunningTask == null) {
			executeNext();
		}
	}

	private void executeNext() {
		// poll gives null on an empty queue, which ends the chain and marks the manager idle.
		iRunningTask = iQueue.poll();
		if (iRunningTask != null) {
			Log.d(TAG, "starting next download, " + iQueue.size() + " left");
			iRunningTask.execute();
		}
	}

	public boolean hasPendingDownloads() {
		return iRunningTask != null || !iQueue.isEmpty();
	}

	/**
	 * Same answer as hasPendingDownloads.
	 */
	public boolean getExcecutionState() {
		return hasPendingDownloads();
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onProgressUpdate(Integer... aValues) {
	}

	@Override
	public void onPostExecuteSuccess(DownloadResult aResult) {
		executeNext();
	}

	@Override
	public void onPostExecuteError(DownloadResult aResult) {
		if (aResult.isCriticalDownload()) {
			// A critical failure drops the queued tasks, so the executeNext below finds none and
			// the manager goes idle. A non-critical failure moves on to the next task.
			iQueue.clear();
		}
		executeNext();
	}
}
