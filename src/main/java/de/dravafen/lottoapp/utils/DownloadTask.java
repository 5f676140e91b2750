package de.dravafen.lottoapp.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import de.dravafen.lottoapp.utils.interfaces.DownloadUIHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A thread for asynchronously downloading something from the web.
 * Returns a DownloadResult to the UI-Thread indicating that the download was completed successfully or not.
 *
 */
public class DownloadTask extends AsyncTask<String, Integer, DownloadResult> {
    /**
     * Tag for logging purpose
     */
    private static final String TAG = "DownloadTask";
    /**
     * Indicates that the properties should be downloaded, parsed and written to the Android - API
     * (Android simple Storage system)
     */
    public final static String cDOWNLOAD_TYPE_PROPERTIES = "TYPE_PROPERTIES";
    /**
     * Indicates that the push configuration should be downloaded
     */
    public static final String cTYPE_GCM_CONFIG_DOWNLOAD = "TYPE_GCM_CONFIG_DOWNLOAD";

    /**
     * Marker for iSourceUrl. It means the URL is read in execute() from iSourcePropertySet and
     * iSourcePropertyKey.
     */
    private static final String cGET_PATH_ON_DEMAND = "GET_PATH_ON_DEMAND";

    /**
     * Indicates that the data from the server was not modified
     */
    public final static String cFILE_NOT_MODIFIED = "FILE_NOT_MODIFIED";

    /**
     * Source-URL from where to get the Data
     */
    private String iSourceUrl;
    /**
     * Destination where to save the downloaded data
     */
    private String iDestPath;
    /**
     * Context
     */
    private Context iContext;
    /**
     * HandlerClass that handles Events from the UI Thread
     */
    private ArrayList<DownloadUIHandler> iDownloadHandler;
    /**
     * Instance of the DownloadResult. It indicates that the download was completed successfully or not.
     */
    private DownloadResult iResult;
    /**
     * Property from which to get the source URL for download
     */
    private String iSourcePropertySet;
    /**
     * Property from which to get the source URL for download
     */
    private String iSourcePropertyKey;
    /**
     * The Downloadtype. Can be cDOWNLOAD_TYPE_PROPERTIES or cTYPE_GCM_CONFIG_DOWNLOAD
     */
    private String iDownloadType;
    /**
     * Current Modification Date of the file (returned from the server)
     */
    private long iCurrentFileModification;

    /**
     * Creates a new DownloadTask-Instance
     *
     * @param pContext          Context of the UI Thread from which the Task is called.
     * @param pDownloadType     type of file to download
     * @param pSourceUrl        Url from where to get the data
     * @param pDestinationPath  path where to save the file
     */
    public DownloadTask(Context pContext, String pDownloadType, String pSourceUrl, String pDestinationPath) {
        iContext = pContext;
        iDownloadType = pDownloadType;
        iSourceUrl = pSourceUrl;
        iDestPath = pDestinationPath;
        iResult = new DownloadResult();
        iDownloadHandler = new ArrayList<>();
        // Set and key are unused when the URL is given directly.
        iSourcePropertySet = null;
        iSourcePropertyKey = null;
    }

    /**
     * Creates a new DownloadTask-Instance
     *
     * @param pContext          Context of the UI Thread from which the Task is called.
     * @param pDownloadType     type of file to download
     * @param pSourcePropertySet property-Set of the source Url
     * @param pSourcePropertyKey property-Key of the source Url
     * @param pDestinationPath       path where to save the file
     */
    public DownloadTask(Context pContext, String pDownloadType, String pSourcePropertySet, String pSourcePropertyKey, String pDestinationPath) {
        iContext = pContext;
        iDownloadType = pDownloadType;
        // The URL is looked up only in execute(), so a property changed between construction and
        // execution is still picked up.
        iSourceUrl = cGET_PATH_ON_DEMAND;
        iSourcePropertySet = pSourcePropertySet;
        iSourcePropertyKey = pSourcePropertyKey;
        iDestPath = pDestinationPath;
        iResult = new DownloadResult();
        iDownloadHandler = new ArrayList<>();
    }

    /**
     * Creates a new DownloadTask-Instance
     *
     * @param pContext              Context of the UI Thread from which the Task is called.
     * @param pDownloadType         type of file to download
     * @param pSourcePropertySet    property-Set of the source Url
     * @param pSourcePropertyKey    property-Key of the source Url
     * @param pDestinationPath      path where to save the file
     * @param pIsCriticalDownload   boolean - if it is a critical file
     */
    public DownloadTask(Context pContext, String pDownloadType, String pSourcePropertySet, String pSourcePropertyKey, String pDestinationPath, boolean pIsCriticalDownload) {
        this(pContext, pDownloadType, pSourcePropertySet, pSourcePropertyKey, pDestinationPath);
        iResult.isCriticalDownload(pIsCriticalDownload);
        // With overwrite off, execute() never promotes this download to critical, whatever the
        // stored modification date.
        iResult.setOverwriteCriticalState(false);
    }

    /**
     * adds a new DownloadUIHandler to the end of the list of messenger.
     *
     * @param pHandler DownloadUIHandler
     */
    public void addDownloadUIHandler(DownloadUIHandler pHandler) {
        iDownloadHandler.add(pHandler);
    }

    /**
     * adds a new DownloadUIHandler to the first place of the list of messenger
     *
     * @param pHandler DownloadUIHandler
     */
    public void addFirstDownloadUIHandler(DownloadUIHandler pHandler) {
        // Handlers are called in list order, so this one runs first in every callback.
        iDownloadHandler.add(0, pHandler);
    }

    /**
     * Adds a List of Download-UI-Handler to the Task.
     *
     * @param pHandler (DownloadUIHandler[]) Handler for Event-Management
     */
    public void addDownloadUIHandler(DownloadUIHandler[] pHandler) {
        for (DownloadUIHandler m : pHandler) {
            iDownloadHandler.add(m);
        }
    }

    /**
     * Downloads Data from the server if needed
     *
     * @param pResult DownloadResult
     * @param pCheckModification whether to skip the download when the server file was not modified
     * @param params  first param: Type of download. second Param: Source URL, third : destination path
     * @return String
     */
    private String getDataAsString(DownloadResult pResult, boolean pCheckModification, String... params) {

        int count;
        URL url;
        HttpURLConnection con = null;
        int bufferSize = 1024;
        byte[] data = new byte[bufferSize];
        ByteArrayOutputStream sb = new ByteArrayOutputStream();

        try {
            /*
             * check if the arbitrary list has begin with "http://". When not -> put it in front of the URL,otherwise the
             * url will not be called...
             */
            String dataUrl = params[1];
            if ((!dataUrl.startsWith("http://")) && (!dataUrl.startsWith("https://"))) {
                dataUrl = "https://" + dataUrl;
            }

            /*
             * add information about the device to the URL
             */
            if (iDownloadType == cTYPE_GCM_CONFIG_DOWNLOAD) {
                // Appended with '&', so the source URL must already carry a query string.
                dataUrl += "&did=" + GCMManager.getInstance(null).getRegistrationId() + "&dtp=2";
            }

            url = new URL(dataUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setDoOutput(false);
            con.setReadTimeout(10000);
            con.setConnectTimeout(10000);

            String lDefaultUserAgent = System.getProperty("http.agent");
            String lCustomAgent = BaseUtils.getCustomAgent(iContext);

            if (lDefaultUserAgent == null) {
                lDefaultUserAgent = "";
            }

            // The User-Agent is set only when a custom agent exists. It is then the default agent,
            // an underscore and the custom part. Example: Dalvik/2.1.0 and app1 give
            // Dalvik/2.1.0_app1.
            if (lCustomAgent != PropertyManager.cKEY_NOT_EXIST) {
                con.setRequestProperty("User-Agent", lDefaultUserAgent + "_" + lCustomAgent);
            }

            PropertyManager lPropertyManager = PropertyManager.getInstance(null);

            /*
             * if authentication of the push URL is set to "true", set request property and pass username and password
             * as a Base 64 encoded String
             */
            String lPush = lPropertyManager.getProperty("internal/appdata", "pn.service.authentication");

            // Basic authentication is sent only for push config downloads. Credentials come from
            // the connection pool, keyed by federal state ID. Example: ID 7 reads
            // GBN.7.pn.pushusername.
            if (iDownloadType == cTYPE_GCM_CONFIG_DOWNLOAD && "true".equals(lPush)) {
                String lFederalStateID = lPropertyManager.getProperty("internal/appdata", "user.federalstate.id");
                String lPushUsername = lPropertyManager.getProperty("base/connectionpool",
                        "GBN." + lFederalStateID + ".pn.pushusername");
                String lPushPassword = lPropertyManager.getProperty("base/connectionpool",
                        "GBN." + lFederalStateID + ".pn.pushpassword");

                String lAuthHeader = lPushUsername + ":" + lPushPassword;
                // NO_WRAP keeps the encoded value on one line, since a line break would end the
                // header.
                String lPasswordBase64 = Base64.encodeToString(lAuthHeader.getBytes(), Base64.NO_WRAP);
                con.setRequestProperty("Authorization", "Basic " + lPasswordBase64);
            }

            con.connect();

            if (pCheckModification) {

                /**
                 * first check if there is a modification date for the file stored in the device sharedPreferences
                 */
                long lModificationDateValue = Long.MIN_VALUE;

                try {
                    lModificationDateValue = Long.parseLong(PropertyManager.getInstance(null).
                            getProperty("internal/modifiedFiles", params[1] + ".modified"));
                } catch (NumberFormatException e) {
                    /** ignore parsing */
                }

                /**
                 * check if the modification date of the local file is identical to the file on the server
                 */
                iCurrentFileModification = con.getLastModified();
                // 0 means the server sent no date, so the file cannot be known as unmodified.
                if (iCurrentFileModification != 0 && lModificationDateValue == iCurrentFileModification) {
                    // status 3: file not modified
                    pResult.setErrorOccurred(false, 3);
                    // Status 3 counts as success, so callers must compare the returned text with
                    // cFILE_NOT_MODIFIED.
                    return cFILE_NOT_MODIFIED;
                }
            }

            /*
             * read the server response
             */
            int length = con.getContentLength();
            BufferedInputStream in = new BufferedInputStream(con.getInputStream());

            int total = 0;
            while ((count = in.read(data)) != -1) {
                total += count;
                // Decoded once at the end, so a character split between two reads stays whole.
                sb.write(data, 0, count);
                // Progress values are cumulative bytes read so far and the total length.
                publishProgress(total, length);
            }

            return sb.toString();

        } catch (MalformedURLException e) {
            Log.e(TAG, "Invalid url format.", e);
            // All transport errors map to status 1, and null is returned below.
            pResult.setErrorOccurred(true, 1);
        } catch (ProtocolException e) {
            Log.e(TAG, "Invalid protocol.", e);
            pResult.setErrorOccurred(true, 1);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File NOT found: ", e);
            pResult.setErrorOccurred(true, 1);
        } catch (IOException e) {
            Log.e(TAG, "IOException occured", e);
            pResult.setErrorOccurred(true, 1);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // Reached only after one of the errors above.
        return null;
    }

    /**
     * Downloads the properties from the server.
     *
     * @param pResult DownloadResult
     * @param params  first param: Type of download. second Param: Source URL, third : destination path
     */
    private void getPropertiesFromServer(DownloadResult pResult, String... params) {
        String lData = getDataAsString(pResult, true, params);

        // check if data has changed
        if (!pResult.isSuccessfull() || lData.equals(cFILE_NOT_MODIFIED)) {
            return;
        }

        // check for canceled task
        if (isCancelled()) {
            // Status 4 marks cancellation. doInBackground sets it again if cancelled later.
            iResult.setErrorOccurred(true, 4);
            return;
        }

        // parse the properties
        Properties lProperties = new Properties();
        try {
            // params[2] is the destination path that execute() passed as third parameter.
            lProperties.load(new StringReader(lData));

            // write the data to sharedPreferences
            PropertyManager.getInstance(null).writePropertiesToSharedPreferences(lProperties, params[2]);

        } catch (IOException e) {
            Log.e(TAG, "Properties could not be loaded.", e);
            pResult.setErrorOccurred(true, 2);
        }
    }

    /**
     * Downloads the push configuration from the server.
     *
     * @param pResult DownloadResult
     * @param params  first param: Type of download. second Param: Source URL, third : destination path
     */
    private void getGCMConfigFromServer(DownloadResult pResult, String... params) {
        String data = getDataAsString(pResult, false, params);

        if (data == null) {
            // getDataAsString has already set a failure status. Status 1 is set again here.
            pResult.setErrorOccurred(true, 1);
            return;
        }

        // check if response is valid
        if (!GCMManager.checkResponse(data, pResult)) {
            // Responses rejected by GCMManager.checkResponse also end with status 1.
            pResult.setErrorOccurred(true, 1);
            return;
        }

        // check for canceled task
        if (isCancelled()) {
            pResult.setErrorOccurred(true, 4);
            return;
        }

        // parse the configuration
        try {
            // Any exception while parsing sets status 2, so pn.initialized is only written after a
            // complete parse.
            GCMManager.getInstance(null).buildPropertiesFromXML(data);
        } catch (IOException e) {
            Log.e(TAG, "GCMConfig could not be loaded.", e);
            pResult.setErrorOccurred(true, 2);
            return;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "GCMConfig could not be processed.", e);
            pResult.setErrorOccurred(true, 2);
            return;
        } catch (Exception e) {
            Log.d(TAG, "Exception raised...", e);
            pResult.setErrorOccurred(true, 2);
            return;
        }

        // now the data has been saved -> push can be used from now on
        PropertyManager.getInstance(null).setProperty("internal/appdata", "pn.initialized", "true");
    }

    /**
     * Downloads data from the url and processes it depending on the download type.
     *
     * @param params first param: Type of download. second Param: Source URL, third : destination path
     * @return DownloadResult Indicates either the download was successfull or not
     */
    @Override
    protected DownloadResult doInBackground(String... params) {

        // The type passed by execute() replaces the one from the constructor and selects the
        // branch below.
        iDownloadType = params[0];

        if (iDownloadType.equals(cDOWNLOAD_TYPE_PROPERTIES)) {
            getPropertiesFromServer(iResult, params);
        } else if (iDownloadType.equals(cTYPE_GCM_CONFIG_DOWNLOAD)) {
            getGCMConfigFromServer(iResult, params);
        }

        // when the task has been canceled -> return
        if (isCancelled()) {
            // Cancellation overrides every earlier status and skips storing the modification date.
            iResult.setErrorOccurred(true, 4);
            return iResult;
        }

        /**
         * if no error occurred let the PropertyManager write the download date
         */
        if (iResult.isSuccessfull()
                && (iResult.getStatusCode() != 3)) {
            // Stores the server date under the raw source URL so the next checked download can
            // skip an unchanged file. For push config the date is never read from the server, so 0
            // is stored.
            PropertyManager.getInstance(null).setProperty("internal/modifiedFiles", params[1] + ".modified", String.valueOf(iCurrentFileModification));
        }

        return iResult;
    }

    /**
     * Called when the download starts.
     * Informs the registered DownloadUIHandlers
     */
    @Override
    protected void onPreExecute() {
        if (iDownloadHandler != null) {
            for (DownloadUIHandler m : iDownloadHandler) {
                m.onPreExecute();
            }
        }
    }

    /**
     * Called when the download is over. Depending on the DownloadResult the UI gets informed either to show an
     * error / success message depending on the DownloadResult
     *
     * @param pResult DownloadResult
     */
    @Override
    protected void onPostExecute(DownloadResult pResult) {
        if (iDownloadHandler != null) {
            if (pResult.isSuccessfull()) {
                for (DownloadUIHandler m : iDownloadHandler) {
                    m.onPostExecuteSuccess(pResult);
                }
            } else {
                for (DownloadUIHandler m : iDownloadHandler) {
                    m.onPostExecuteError(pResult);
                }
            }
        }
    }

    /**
     * Progress Update on the UI-Thread.
     * Passes the progress of the downloadable resource to the registered DownloadUIHandlers
     *
     * @param pProgress Integer
     */
    @Override
    protected void onProgressUpdate(Integer... pProgress) {
        if (iDownloadHandler != null) {
            for (DownloadUIHandler m : iDownloadHandler) {
                m.onProgressUpdate(pProgress);
            }
        }
    }

    /**
     * This method must be called to execute a Task on the UI-Thread
     */
    public void execute() {

        /**
         * Check if the iSourceUrl has the default content: "GET_PATH_ON_DEMAND". If yes, get the
         * Properties from the PropertyManager and set to the iSourceUrl Variable for future use
         */
        if (iSourceUrl.equals(cGET_PATH_ON_DEMAND)) {
            // Resolved once. Later calls of execute() reuse the stored URL.
            iSourceUrl = PropertyManager.getInstance(null).getProperty(iSourcePropertySet, iSourcePropertyKey);
        }

        if (iResult.getOverwriteCriticalState()) {
            // The download becomes critical when no modification date has ever been stored for its
            // URL.
            if (PropertyManager.getInstance(null).getProperty("internal/modifiedFiles", iSourceUrl + ".modified").equals(PropertyManager.cKEY_NOT_EXIST)) {
                iResult.isCriticalDownload(true);
            }
        }

        // Order must match params[0], [1] and [2] as read in doInBackground and the helpers: type,
        // source URL, destination.
        super.execute(new String[]{iDownloadType, iSourceUrl, iDestPath});
    }
}
