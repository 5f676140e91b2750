/*
 * Callbacks of a DownloadTask: onPreExecute, progress updates, then success or error with the
 * result. DownloadManager implements it to chain its tasks.
 */
package de.dravafen.lottoapp.utils.interfaces;

import de.dravafen.lottoapp.utils.DownloadResult;

/**
 * Receives the events of a DownloadTask on the UI thread.
 */
public interface DownloadUIHandler {

	void onPreExecute();

	void onProgressUpdate(Integer... aValues);

	void onPostExecuteSuccess(DownloadResult aResult);

	void onPostExecuteError(DownloadResult aResult);
}
