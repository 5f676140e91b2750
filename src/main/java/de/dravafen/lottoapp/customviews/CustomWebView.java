/*
 * A WebView configured on construction. It installs a CustomWebViewClient, enables JavaScript and
 * DOM storage, turns off password saving and adds a suffix to the user agent. It grants
 * geolocation prompts on Lollipop and later while notifying an optional handler, and hands
 * downloads to an external app. Every constructor runs initialize, which creates the client. The
 * setters pass a ShakeManager and a URL listener on to that client. onPause and onResume call the
 * WebView's own lifecycle first, then the client's.
 */
package de.dravafen.lottoapp.customviews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.dravafen.lottoapp.base.ShakeManager;
import de.dravafen.lottoapp.utils.AndroidBridgeEventHandler;
import de.dravafen.lottoapp.utils.BaseUtils;
import de.dravafen.lottoapp.utils.CustomWebViewClient;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.interfaces.URLListener;

/**
 * The personalized WebView. Additional sets the webViews userAgent.
 */
public class CustomWebView extends WebView {

    // STATIC
    private static String TAG = CustomWebView.class.getSimpleName();

    // OBJECTS
    private CustomWebViewClient iWebViewClient;
    /**
     * Kept here and also passed to the client, which holds its own reference.
     */
    private ShakeManager iShakeManager;
    /**
     * May stay null; it is checked before each use in the geolocation callback.
     */
    private AndroidBridgeEventHandler iEventHandler;
    private Context iContext;

    // ==========================================================
    // constructors

    public CustomWebView(Context aCallingContext) {
        super(aCallingContext);

        // Cleared before initialize, which then creates the client, so iWebViewClient is non-null
        // once any constructor returns.
        iWebViewClient = null;
        iShakeManager = null;

        iContext = aCallingContext;
        initialize();
    }

    public CustomWebView(Context aCallingContext, AttributeSet aAttributeSet) {
        super(aCallingContext, aAttributeSet);

        iWebViewClient = null;
        iShakeManager = null;

        iContext = aCallingContext;
        initialize();
    }

    public CustomWebView(Context aCallingContext, AttributeSet aAttributeSet, int aStyleID) {
        super(aCallingContext, aAttributeSet, aStyleID);

        iWebViewClient = null;
        iShakeManager = null;

        iContext = aCallingContext;
        initialize();
    }

    // ==========================================================
    // setters

    public void setShakeManager(ShakeManager aShakeManager) {
        iShakeManager = aShakeManager;
        // Depends on the client created in initialize; the manager is forwarded so the client can
        // use it.
        iWebViewClient.setShakeManager(aShakeManager);
    }

    public void setURLListener(URLListener aListener) {
        // The listener lives only in the client; this view keeps no copy.
        if (iWebViewClient != null) iWebViewClient.setURLListener(aListener);
    }

    public void setHandler(AndroidBridgeEventHandler aEventHandler) {
        iEventHandler = aEventHandler;
    }
    
    // ==========================================================
    // initialize

    private void initialize() {
        Log.d(TAG, "Initializing Webview");

        // The client receives the same context that was passed to the constructor.
        iWebViewClient = new CustomWebViewClient(iContext);
        
        setWebViewClient(iWebViewClient);

        // These settings apply to every page loaded in this view, since they are set once before
        // any load.
        super.getSettings().setJavaScriptEnabled(true);
        super.getSettings().setDomStorageEnabled(true);
        super.getSettings().setSavePassword(false);
        
        // The default agent is read before being replaced. For example, a default "X" and a custom
        // agent "Y" give "X_Y", with the suffix added once per view.
        String lUserAgent = super.getSettings().getUserAgentString();
        String lAgent = BaseUtils.getCustomAgent(iContext);
        super.getSettings().setUserAgentString(lUserAgent+"_"+lAgent);
        Log.d(TAG, "new user-agent set: "+lUserAgent+"_"+lAgent);
        
        // webchromeclient
        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
            	
            	// On API 21 and later, the origin is granted location access without remembering
            	// the choice; on older versions the callback is never invoked here.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            		callback.invoke(origin, true, false);
            	}
            	
            	// The handler is notified on every prompt, whatever the API level.
            	if (iEventHandler != null) iEventHandler.onGPSRequest();
                
            }
        });

        //download 
        setDownloadListener(new DownloadListener() {
    		
    		@Override
    		public void onDownloadStart(String url, String userAgent,
    				String contentDisposition, String mimetype,
    				long contentLength) {
    			// Each download URL is opened with ACTION_VIEW from the view's context; if no app
    			// can handle it, startActivity throws and the exception is not caught here.
    			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			iContext.startActivity(i);
    		}
    	});
        
    }

    // ==========================================================
    // overrides

    @Override
    public void onPause() {
        Log.d(TAG, "onPause called.");
        super.onPause();
        // The WebView pauses first, then the client, and onResume keeps the same order.
        iWebViewClient.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume called.");
        super.onResume();
        iWebViewClient.onResume();
    }

}
