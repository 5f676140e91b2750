/*
 * A full-screen translucent dialog that shows the webview_progress_dialog layout over a WebView,
 * with its own window animations. On the first show its root background is lotto yellow; on every
 * later show it is transparent.
 */
package de.dravafen.lottoapp.customviews;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import de.dravafen.lottoapp.stlg.R;

public class WebviewProgressDialog extends Dialog {
	
    private boolean iFirstInvocation;
    private Context iContext;
    private WebView iWebView;
    private View iLayoutRoot;
	
	// CONSTRUCTOR
	
	public WebviewProgressDialog(Context aContext, WebView aWebView) {
		
		super(aContext, android.R.style.Theme_Translucent_NoTitleBar);
		
		iContext = aContext;
		iWebView = aWebView;
		// Turns on the drawing cache of the WebView passed in.
		iWebView.setDrawingCacheEnabled(true);
		
		setContentView(R.layout.webview_progress_dialog);
		
		iLayoutRoot = findViewById(R.id.WebViewProgressBarLayout);
		
		// Set on the window attributes before the first show, so the animations apply when the
		// dialog appears.
		getWindow().getAttributes().windowAnimations = R.style.WebViewDialogAnimations;
		
		iFirstInvocation = true;
	    
	}
	
	// SET AND GET
	
	public void setBackgroundFromWebView() {
		// The flag flips only once: show, dismiss, show gives yellow, then transparent.
		if (iFirstInvocation) {
			iLayoutRoot.setBackgroundColor(iContext.getResources().getColor(R.color.lotto_yellow));
			iFirstInvocation = false;
		} else {
			
			iLayoutRoot.setBackgroundColor(iContext.getResources().getColor(R.color.transparent));
			
		}
	}
	
	// METHODS
	
	@Override
	public void show() {
		
		// The background is chosen before super.show, so the dialog appears with it already
		// applied.
		setBackgroundFromWebView();
		super.show();
		
	}
	


}
