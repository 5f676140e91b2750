/*
 * Exposes methods that page scripts in a WebView call through the JavaScript interface and turns
 * them into native actions: toasts, opening the system browser, reloading history and storing
 * values through PropertyManager. The owner builds it with an Activity context, then calls
 * setWebView and setShakeManager. reloadWebview and getSaveLoginHandler cast the context to
 * Activity and use the web view, so the web view must be set before the page calls them. Login
 * values are kept encrypted in internal/appdata under chksumkey and chksumvalue; the two handler
 * methods write them and deleteLogin overwrites both.
 */
package de.dravafen.lottoapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Toast;

import de.dravafen.lottoapp.base.ShakeManager;

import java.util.StringTokenizer;

public class AndroidBridge {

    private static String cTAG = AndroidBridge.class.getSimpleName();


    /**
     * Must be an Activity for the methods that post work to the UI thread, because they cast it.
     */
    private Context iContext;
    /**
     * Null until setWebView is called; reloadWebview and getSaveLoginHandler dereference it on the
     * UI thread.
     */
    private WebView iWebView;
    private ShakeManager iShakeManager;

    public AndroidBridge(final Context aContext) {
        this.iContext = aContext;
        this.iWebView = null;
        this.iShakeManager = null;
    }

    public void setWebView(final WebView aWebView) {
        this.iWebView = aWebView;
    }

    public void setShakeManager(final ShakeManager aShakeManager) {
        this.iShakeManager = aShakeManager;
    }

    /**
     * Helper function to show an Android Toast message
     * @param aMessage
     */
    @JavascriptInterface
    public void doAlert(final String aMessage) {
        Toast.makeText(this.iContext, aMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Store email in property list.
     * @param aEmail
     */
    @JavascriptInterface
    public void saveEmail(final String aEmail) {
        if (!aEmail.equals("") && aEmail.contains("@")) {
            PropertyManager.getInstance(null).setProperty("internal/appdata", "user.email", aEmail.toLowerCase());
            Log.d(cTAG, "updated saved email");
        }
    }

    /**
     * Open any link in android browser.
     * @param aUrl the URL to open in a new browser.
     */
    @JavascriptInterface
    public void openLinkInBrowser(final String aUrl) {

        String cookieString = CookieManager.getInstance().getCookie(aUrl);

        // Session id is passed with a lower case name; an address without cookies gets none
        cookieString = cookieString == null ? "" : ";" + cookieString.replace("JSESSIONID", "jsessionid");
        // Splitting at '?' puts the cookies between the path and the query, so "path/p?x=1" with
        // cookie "JSESSIONID=abc" opens "path/p;jsessionid=abc?x=1".
        StringTokenizer strTokenizer = new StringTokenizer(aUrl, "?");
        String url = strTokenizer.nextToken();
        // Only one token after the first '?' is read, so any text after a second '?' is left out
        // of the opened address.
        String params = cookieString + (strTokenizer.hasMoreTokens() ? "?" + strTokenizer.nextToken() : "");
        String repUrl = url + params;

        Log.d(cTAG, "calling " + aUrl + "in a new brwoser");
        // ACTION_VIEW hands the address to whichever app handles it, and the web view stays on its
        // current page.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(repUrl));
        this.iContext.startActivity(intent);
    }

    /**
     * Method is called by Android Webview and reload old page
     */
    @JavascriptInterface
    public void reloadWebview() {
        ((Activity) this.iContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The history is copied as a snapshot and read on the UI thread, the only thread
                // where the web view is used.
                final WebBackForwardList histList = iWebView.copyBackForwardList();
                // At the first entry there is no page before it, and the current one is reloaded.
                if (histList.getCurrentIndex() < 1) {
                    iWebView.reload();
                    return;
                }
                // loadUrl opens the previous entry's address as a new navigation, which adds to
                // the history instead of stepping back.
                String lastURL = histList.getItemAtIndex(histList.getCurrentIndex() - 1).getUrl();
                Log.d(cTAG, "reloading last Url from Webview [ " + lastURL + " ]");
                iWebView.loadUrl(lastURL);
            }
        });
    }


    /**
     * Return an error text.
     * @return error text
     */
    @JavascriptInterface
    public String getErrorText() {
        final PropertyManager pm = PropertyManager.getInstance(null);
        // The stored error code selects the message key, so code "7" reads "error.code.7" from
        // strings/errors.
        String errorText = pm.getProperty("strings/errors",
                "error.code." + pm.getProperty("internal/appdata", "webview.load.error.code"));

        // The code is reset after it is read, so each stored error is reported once; a second call
        // looks up "error.code." followed by cKEY_NOT_EXIST.
        pm.setProperty("internal/appdata", "webview.load.error.code", PropertyManager.cKEY_NOT_EXIST);

        // String.valueOf turns a null lookup into the text "null", so the page never receives
        // null.
        return String.valueOf(errorText);
    }

    @JavascriptInterface
    public void getSaveLoginHandler(final String aSaveLoginSelection) {
        // Only the exact text "true" starts the two calls; any other value, "TRUE" included, does
        // nothing.
        if (aSaveLoginSelection.equals("true")) {
            // The page calls from its own thread; the web view is only used on the UI thread.
            ((Activity) this.iContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iWebView.loadUrl(
                            "javascript:de.dravafen.pfe.js.app.AppFunctions.getLoginUsername(true)");
                    iWebView.loadUrl(
                            "javascript:de.dravafen.pfe.js.app.AppFunctions.getLoginPassword(true)");
                }
            });
        }
    }

    @JavascriptInterface
    public void getLoginUsernameHandler(final String aLoginSelection) {
        // The value is stored through setEncryptedProperty under chksumkey, and deleteLogin
        // overwrites it with cKEY_NOT_EXIST.
        PropertyManager.getInstance(this.iContext)
                .setEncryptedProperty("internal/appdata", "chksumkey",
                        aLoginSelection);
    }

    @JavascriptInterface
    public void getLoginPasswordHandler(final String aLoginSelection) {
        PropertyManager.getInstance(this.iContext)
                .setEncryptedProperty("internal/appdata", "chksumvalue",
                        aLoginSelection);
    }

    @JavascriptInterface
    public void deleteLogin() {
        final PropertyManager propertyManager = PropertyManager.getInstance(this.iContext);
        propertyManager.setEncryptedProperty("internal/appdata", "chksumkey",
                PropertyManager.cKEY_NOT_EXIST);
        propertyManager.setEncryptedProperty("internal/appdata", "chksumvalue",
                PropertyManager.cKEY_NOT_EXIST);
    }


    /**
     * Callback method invoked by JavaScript API
     * @param aBarCodeString
     * @param aCustomerCard
     */
    @JavascriptInterface
    public void barCodeAvailable(final String aBarCodeString, final String aCustomerCard) {
        PropertyManager pm = PropertyManager.getInstance(this.iContext);
        // Both values are stored as given, unencrypted, and replace any earlier pair.
        pm.setProperty("internal/appdata", "scd.barcode.base64.string",
                aBarCodeString);
        pm.setProperty("internal/appdata", "scd.customercardno",
                aCustomerCard);
    }

}
