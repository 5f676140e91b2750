/*
 * Carries the outcome of one download from a DownloadTask to its handlers. It holds an error flag
 * with a status code, whether the download is critical, and the backend's message. A fresh result
 * counts as successful, with status 0, not critical and an empty message.
 */
package de.dravafen.lottoapp.utils;

/**
 * Outcome of a DownloadTask. Status codes: 0 downloaded, 1 transport error or refused, 2 data not
 * readable, 3 not modified, 4 cancelled.
 */
public class DownloadResult {

	private boolean iErrorOccurred = false;
	private int iStatusCode = 0;
	private boolean iCriticalDownload = false;
	/**
	 * While set, DownloadTask.execute() may make the download critical.
	 */
	private boolean iOverwriteCriticalState = true;
	private String iMessage = "";

	/**
	 * The flag and the code are set together. setErrorOccurred(false, 3) stays successful and
	 * records code 3.
	 */
	public void setErrorOccurred(boolean pErrorOccurred, int pStatusCode) {
		iErrorOccurred = pErrorOccurred;
		iStatusCode = pStatusCode;
	}

	public boolean isSuccessfull() {
		return !iErrorOccurred;
	}

	public int getStatusCode() {
		return iStatusCode;
	}

	/**
	 * A setter despite its name. The overload with no argument reads the value.
	 */
	public void isCriticalDownload(boolean pCritical) {
		iCriticalDownload = pCritical;
	}

	public boolean isCriticalDownload() {
		return iCriticalDownload;
	}

	public void setOverwriteCriticalState(boolean pOverwrite) {
		iOverwriteCriticalState = pOverwrite;
	}

	public boolean getOverwriteCriticalState() {
		return iOverwriteCriticalState;
	}

	/**
	 * The backend's own message on a refused download, else "".
	 */
	public String getMessage() {
		return iMessage;
	}

	public void setMessage(String pMessage) {
		iMessage = pMessage;
	}
}
