package de.dravafen.lottoapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.dravafen.lottoapp.OfflineActivity;
import de.dravafen.lottoapp.base.ShakeManager;
import de.dravafen.lottoapp.customviews.WebviewProgressDialog;
import de.dravafen.lottoapp.utils.interfaces.URLListener;
import de.dravafen.lottoapp.utils.url.URLActionManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * The custom WebViewClient is used to handle URL loading
 *
 */
public class CustomWebViewClient extends WebViewClient {

    /**
     * Context of the Activity
     */
    private Context iContext = null;

    /**
     * The Dialog being shown
     */
    private WebviewProgressDialog iDialog = null;

    /**
     * The WebView
     */
    private WebView iWebView = null;

    /**
     * a Class that manages the device sensors - in detail the Shake-Feature for the Application
     */
    private ShakeManager iShakeManager = null;

    /**
     * The current URL that has been loaded by the WebView
     */
    private String iCurrentUrl = "";

    /**
     * private URL Listener that can be registered
     */
    private URLListener iURLListener;

    /**
     * The VERIFY_BASKET_URL
     */
    public static final String VERIFY_BASKET_URL = "/controller/InfoController/storeAppData?loc=de&gbn=7&jdn=7&adtype=[1]&adid=[2]";

    /**
     * Tag for logging purposes
     */
    private final static String TAG = "CustomWebViewClient";


    /**
     * The Constructor
     *
     * @param pContext context from the Activity
     */
    public CustomWebViewClient(Context pContext) {
        super();
        // The context is cast to Activity in onPageStarted, so it must be an Activity instance.
        iContext = pContext;
    }

    /**
     * Returning true keeps the WebView from loading the URL itself. URLActionManager alone decides
     * this.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        //Perform Action if needed
        return URLActionManager.getInstance(iContext).shouldOverrideUrlLoading(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        // set the Webview from this Activity when no one was set yet.
        if (iWebView == null) {
            // Only the first WebView seen is kept. Dialogs and JavaScript calls always go to that
            // one, even for pages from another view.
            iWebView = view;
        }

        // notify the URLListener
        if (iURLListener != null) {
            iURLListener.onURLLoaded(url);
        }

        Log.d(TAG, "loading url: " + url);

        // URLs with a fragment show no progress dialog.
        if (!(url.contains("#"))) {
            // The dialog is built once and reused for every later page load.
            if (iDialog == null) {
                iDialog = new WebviewProgressDialog(iContext, iWebView);
                iDialog.setCancelable(true);
                iDialog.setCanceledOnTouchOutside(false);
                // Back cancels the dialog and stops the current load. Touching outside does not
                // cancel it.
                iDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (iWebView != null) {
                            iWebView.stopLoading();
                        }
                    }
                });
            }
            // While the Activity is finishing, the dialog is not shown.
            if (!((Activity) iContext).isFinishing()) {
                iDialog.show();
            }
        }

        // Shake detection is paused at every page start. checkShakeManager in onPageFinished
        // decides whether it resumes for the new URL.
        if (iShakeManager != null && iShakeManager.isListening()) {
            iShakeManager.pause();
            Log.d(TAG, "deregistered ShakeManager.");
        }

        /**
         * Set login-data on webview if the site is the Login Page
         */
        if (url.contains("/AuthenticationController/menuLogin") || url.contains("/AuthenticationController/loginEMail")) {
            // These run against the stored WebView before the page has finished loading.
            iWebView.loadUrl("javascript:de.dravafen.pfe.js.app.AppFunctions.getLoginUsername(true)");
            iWebView.loadUrl("javascript:de.dravafen.pfe.js.app.AppFunctions.getLoginPassword(true)");
        }

        // Starts a background request. The page load does not wait for it.
        if (url.contains("ShoppingBasketController/verifyBasket")) {
            verifyBasket();
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Stored before checkShakeManager, which matches its paths against this value.
        iCurrentUrl = url;

        // Login data is only injected into pages whose host matches the stored federal state
        // domain.
        if (!(url.contains("#")) && isFederalStatePage(url)) {
            checkLoginData(view);
        }

        if (iDialog != null && iDialog.isShowing()) {
            iDialog.dismiss();
        }

        checkShakeManager();
        super.onPageFinished(view, url);

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error cancels the load. No SSL error is ever proceeded past.
        Log.d(TAG, "untrusted certificate. cancelling...");
        handler.cancel();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            // Exceptions from stopLoading are ignored so the error handling below always runs.
            view.stopLoading();
        } catch (Exception e) {
        }

        // save the error code
        PropertyManager.getInstance(iContext).setProperty("internal/appdata", "webview.load.error.code", String.valueOf(errorCode));

        // load the error page
        view.loadUrl("file:///android_asset/static_content/html/error.html");

        // start the offline activity
        final Intent lIntent = new Intent(iContext, OfflineActivity.class);
        // NEW_TASK allows starting from a non-Activity context. With CLEAR_TASK the current task's
        // activities are removed before OfflineActivity starts.
        lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        iContext.startActivity(lIntent);

        if (iDialog != null && iDialog.isShowing()) {
            try {
                // The dialog is dismissed 500 ms later. The Handler uses the Looper of the thread
                // that calls onReceivedError.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        iDialog.dismiss();
                    }
                };

                Message message = Message.obtain();
                handler.sendMessageDelayed(message, 500);
            } catch (Exception e) {
                Log.d(TAG, "Normally this Exception cant be raised in onReceivedError. Exception is: " + e);
            }
        }
    }

    /**
     * onPause() is called when the application goes in the Background
     */
    public void onPause() {
        Log.d(TAG, "onPause called.");
        if (iShakeManager != null) {
            iShakeManager.pause();
        }
    }

    /**
     * onResume() is called when the user has opened the Application again
     */
    public void onResume() {
        Log.d(TAG, "onResume called.");
        checkShakeManager();
    }

    /**
     * will check shakemanager with current url. Will call Webview if necessary to show the quickshake button
     */
    public void checkShakeManager() {

        // Shake detection applies only on these ticket pages. On any other URL it stays paused as
        // onPageStarted left it.
        if (iCurrentUrl.contains("/lotto/normalschein") ||
                iCurrentUrl.contains("/lotto/systemschein") ||
                iCurrentUrl.contains("/eurojackpot/normalschein") ||
                iCurrentUrl.contains("/eurojackpot/systemschein") ||
                iCurrentUrl.contains("/keno/spielschein") ||
                iCurrentUrl.contains("/gluecksspirale/spielschein")) {

            // if there is no ShakeManager yet, maybe it will be set later on -> return
            if (iShakeManager == null) {
                return;
            }

            // if the shakemanager has been turned off -> return
            if (iShakeManager.isTurnedOff()) {
                return;
            }

            // resume shakemanager when paused
            iShakeManager.resume();

            if (!iShakeManager.isListening()) {
                // could not register SensorListener -> could be no available Sensor for Shaking
                iShakeManager.pause();
                Log.d(TAG, "could not register ShakeManager");
            } else {
                // registered sensor successfully -> therefore now show the quickshake banner
                iWebView.loadUrl("javascript:gAppFunctions.showQuickshakeBanner();");
                Log.d(TAG, "ShakeManager registered and listening");
            }
        }
    }

    /**
     * Sets the ShakeManager that is paused and resumed depending on the current URL
     *
     * @param pShakeManager ShakeManager instance
     */
    public void setShakeManager(ShakeManager pShakeManager) {
        iShakeManager = pShakeManager;
    }

    /**
     * Checks if login-data exists and automatically sets it to the WebView.
     *
     * @param pView WebView
     */
    private void checkLoginData(WebView pView) {
        String lusername = PropertyManager.getInstance(null).getEncryptedProperty("internal/appdata", "chksumkey");
        // The user name must be non-empty and not cKEY_NOT_EXIST before anything is injected. The
        // password is not checked.
        String lpassword = PropertyManager.getInstance(null).getEncryptedProperty("internal/appdata", "chksumvalue");

        // if user is not authenticated yet and if there was a login done before
        if (!"AUTHENTICATED".equals(PropertyManager.getInstance(null).getProperty("internal/appdata", "user.authentication.state"))
                && (lusername.length() > 0) && (!lusername.equals(PropertyManager.cKEY_NOT_EXIST))) {
            pView.loadUrl("javascript:de.dravafen.pfe.js.app.AppFunctions.setSaveLogin(true)");
            // Values are escaped because they sit inside single-quoted JavaScript string literals.
            pView.loadUrl("javascript:de.dravafen.pfe.js.app.AppFunctions.setLoginUsername('" + escapeJavaScript(lusername) + "')");
            pView.loadUrl("javascript:de.dravafen.pfe.js.app.AppFunctions.setLoginPassword('" + escapeJavaScript(lpassword) + "')");
        }

    }

    /**
     * Checks whether the given URL belongs to the domain of the selected federal state.
     *
     * @param pUrl URL of the loaded page
     * @return true if the page is served from the federal state domain
     */
    private boolean isFederalStatePage(String pUrl) {
        String lDomain = PropertyManager.getInstance(null).getProperty("internal/appdata", "user.federalstate.domain");
        try {
            URL lPage = new URL(pUrl);
            URL lBase = new URL(lDomain);
            boolean lSameProtocol = lPage.getProtocol().equalsIgnoreCase(lBase.getProtocol())
                    || "https".equalsIgnoreCase(lPage.getProtocol());
            return lSameProtocol && lPage.getHost().equalsIgnoreCase(lBase.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Escapes a value so it can be placed inside a single-quoted JavaScript string.
     *
     * @param pValue value to escape
     * @return the escaped value, or null if the value was null
     */
    private static String escapeJavaScript(String pValue) {
        if (pValue == null) {
            return null;
        }
        // Backslashes are escaped first so those added for quotes and line breaks are not doubled
        // again. Example: a'b becomes a\'b.
        return pValue.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Registers the listener that is notified about every URL that starts loading
     *
     * @param pURLListener URLListener
     */
    public void setURLListener(URLListener pURLListener) {
        iURLListener = pURLListener;
    }

    /**
     * this method is used to verify the Shopping Basket.
     * it calls the storeAppData URL of the federal state domain in the background,
     * passing the device number.
     */
    public void verifyBasket() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                URL lURL;
                HttpURLConnection conn = null;
                try {
                    /**
                     * get parameters
                     */
                    String deviceNo = GCMManager.getDeviceNo(iContext);
                    // A missing device number is sent as an empty adid value.
                    if (deviceNo.equals(PropertyManager.cKEY_NOT_EXIST)) { deviceNo = ""; }

                    String baseURL = PropertyManager.getInstance(null).getProperty("internal/appdata", "user.federalstate.domain");
                    PropertyManager.getInstance(null).getProperty("internal/appdata", "user.federalstate.id");
                    // adtype is always 2. Example: device number 42 gives ...&adtype=2&adid=42
                    // appended to the domain.
                    String url = baseURL + VERIFY_BASKET_URL.replace("[1]", "2").replace("[2]", deviceNo);

                    lURL = new URL(url);

                    Log.d(TAG, "Calling URL to verify Basket: " + lURL);

                    conn = (HttpURLConnection) lURL.openConnection();
                    // Only the connect timeout is set. Reads use the connection's default.
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    conn.connect();

                    // Only the response code is read. The body is ignored, and errors only print a
                    // stack trace.
                    conn.getResponseCode();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) conn.disconnect();
                }



                return null;
            }
        }.execute();
    }

}
