/*
 * Splash screen that prepares app data, downloads configuration and then navigates onward. In
 * onCreate, an app marked exclusive for one federal state and not yet configured stores that state
 * as the user's choice; a configured app then shows the state logo and registers for push
 * messages. Each online onStart tracks the app start and queues downloads in iDownloadManager,
 * which reports back through the DownloadUIHandler callbacks. When no downloads remain pending, a
 * code is posted with a 2000 ms delay to ConfigHandler, which opens state selection, the main
 * screen, a version notice dialog, or closes the app. iErrorDialog and iMsgContent are shared so
 * that navigation is held back while the push services error dialog is visible.
 */
package de.dravafen.lottoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;

import app.analytics.ConsentState;
import app.analytics.EventTracker;
import de.dravafen.lottoapp.stlg.R;
import de.dravafen.lottoapp.utils.BaseUtils;
import de.dravafen.lottoapp.utils.DownloadManager;
import de.dravafen.lottoapp.utils.DownloadResult;
import de.dravafen.lottoapp.utils.DownloadTask;
import de.dravafen.lottoapp.utils.GCMManager;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;
import de.dravafen.lottoapp.utils.VersionNotificationHelper;
import de.dravafen.lottoapp.utils.interfaces.DownloadUIHandler;

public class StartScreenActivity extends Activity implements DownloadUIHandler {

	private static final String TAG						= "StartScreenActivity";
	
	/**
	 * Tracking texts used by sendAppStartToEtracker; each is prefixed with the configured
	 * etracker.prefix before sending.
	 */
	private static final String cETRACKER_STARTAPP_TEXT = "App-Aufruf [vir.]";
	private static final String cETRACKER_APPVERSION_CATEGORY	= "App-Version Hybrid-App";
	private static final String cETRACKER_APPVERSION_OBJECT	= "Android";
    /**
     * Delay in milliseconds between the end of the last download and the navigation code being
     * handled, so the splash stays visible for at least two seconds after loading.
     */
    private static final int cDEFAULT_SPLASHTIME				= 2000;
    
	/**
	 * The single handler that receives every navigation code, whether it comes from download
	 * completion, the version dialog or the error dialog replay.
	 */
	private Handler iConfigHandler							= new ConfigHandler(this);
    /**
     * One manager per activity instance; onStart checks its execution state so a running batch is
     * not queued a second time.
     */
    private DownloadManager iDownloadManager				= new DownloadManager();
    private Dialog iErrorDialog 							= null;
    private Dialog iNoNetworkDialog							= null;
    private Dialog iVersionNotificationDialog				= null;
    /**
     * -1 means no code is held back; otherwise it holds one of ConfigHandler's codes 0 to 3 that
     * arrived while the error dialog was showing.
     */
    private int iMsgContent									= -1;
    /**
     * Created lazily and shared by both completion callbacks and showVersionNotification.
     */
    private VersionNotificationHelper iNotificationHelper	= null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Anzeigen des Startscreen.
		setContentView(R.layout.activity_startscreen);
		
		PropertyManager lPropertyManager = PropertyManager.getInstance(null);
		// For an exclusive build the user never chooses a state: the three writes below fill in
		// the chosen state and mark configuration done, so the isConfigured check that follows
		// passes in this same run.
		if(lPropertyManager.getProperty("internal/appdata", "config.exclusive").equals("true")) {
			if(!isConfigured()) {
				String lFederalStateGbn = lPropertyManager.getProperty("internal/appdata", "config.exclusive.gbn");
				// The display name is looked up in base/statemapping using the state number as
				// key.
				String lFederalStateName = lPropertyManager.getProperty("base/statemapping", lFederalStateGbn);
				
				Log.d(TAG, "App is exclusive for gbn: " + lFederalStateGbn + "and is not configured");
				
				lPropertyManager.setProperty("internal/appdata", "user.federalstate.id", lFederalStateGbn);
				lPropertyManager.setProperty("internal/appdata", "user.federalstate.name", lFederalStateName);
				lPropertyManager.setProperty("internal/appdata", "user.configuration.done", "true");
			}
		}
		if(isConfigured()) {
			Log.d(TAG, "App is configured");
			//Setzen des logo für das Bundesland.
			ImageView lLottoLogo = (ImageView)findViewById(R.id.lottoLogo);
			String federalState = PropertyManager.getInstance(null).getProperty("internal/appdata", "user.federalstate.id");
			try {
				Log.d(TAG, "trying to find logo.");
				// A non-numeric id ends up in the catch below and the layout's default logo is
				// kept.
				Integer lGbn = Integer.parseInt(federalState); 
				// Only state numbers 1 to 16 pick a logo, whose resource name is built from the
				// id, e.g. id "5" gives lotto_logo_gbn_5; any other number keeps the default
				// image.
				if(lGbn>0 && lGbn<=16){
					lLottoLogo.setImageResource(BaseUtils.getResourceId("lotto_logo_gbn_"+federalState,R.drawable.class));
				}
				Log.d(TAG, "Logo found for gbn: " + lGbn);
			} catch(NumberFormatException e) {
				Log.e(TAG, "Cant parse gbn to integer to identify the logofile. string is: " + federalState, e);
			}
			
    		GCMManager lGCMManager = GCMManager.getInstance(this);
    		
    		// Registration runs only when checkPlayServices returns SUCCESS. Otherwise the error
    		// dialog is shown if one is offered, and ConfigHandler holds back navigation while it
    		// is visible.
    		if(lGCMManager.checkPlayServices() == ConnectionResult.SUCCESS) {
    			//Registrierung am Push-Notification-Server.
    			lGCMManager.registerInBackground();
    			
    		} else {
    			iErrorDialog = lGCMManager.getErrorDialog(this);
    			if(iErrorDialog != null){
    				// Once the user dismisses the dialog, a held-back code is replayed.
    				iErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    					@Override
    					public void onDismiss(DialogInterface aDialog) {
    						if(iMsgContent > -1) iConfigHandler.sendEmptyMessage(iMsgContent);
    					}
    				});
    				iErrorDialog.show();
    			}
    		}
		}
		

	}
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// Set on every start, including a return to this screen.
    	findViewById(R.id.frame).setBackgroundColor(getResources().getColor(R.color.lotto_yellow));

		// Offline case: CLEAR_TASK together with NEW_TASK replaces the whole task, so back does
		// not lead to the splash; no downloads are queued.
		if(!BaseUtils.isNetworkAvailable(this)) {
    		//leite auf offline-activity weiter
    		Intent lOfflineIntent = new Intent(this, OfflineActivity.class);
    		lOfflineIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(lOfflineIntent);
    	} else {
			// onStart runs again when the user comes back to this screen; a batch still in
			// progress keeps delivering its callbacks to this activity, so starting a new one is
			// skipped.
			if(iDownloadManager.getExcecutionState()){
				Log.d(TAG, "currently downloading data. skip initialisation of new downloads.");
				return;
			} else {
				sendAppStartToEtracker();
				// Set to "true" on every online start, after the start event has been tracked.
				PropertyManager.getInstance(this).setProperty("internal/appdata", "haveToSendVersionToEtracker", "true");
		    	downloadConfigs();
			}
    	}
    	
    }

    /**
     * Builds a non-cancelable dialog with the notice text rendered as HTML. The single button
     * reads Weiter or App Schließen depending on canProceed, which is asked again at click time to
     * choose between cSHOW_SITE and cFINISH_APP. The dialog is not shown when the activity is
     * already finishing.
     */
    private void showVersionNotification(){
    	Log.d(TAG, "age version notification called");
    	
    	if(iNotificationHelper == null){
    		iNotificationHelper = new VersionNotificationHelper(getApplicationContext());
    	}
    	
    	String lButtonText = "Weiter";
    	if(!iNotificationHelper.canProceed()){
    		lButtonText = "App Schließen";
    	}
    	
    	AlertDialog.Builder lNotificationDialog = new AlertDialog.Builder(StartScreenActivity.this);
    	lNotificationDialog.setTitle("Information");
    	lNotificationDialog.setMessage(Html.fromHtml(iNotificationHelper.getNotificationText()));
    	lNotificationDialog.setNeutralButton(Html.fromHtml(lButtonText), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface aDialog, int aWhich) {
				Message lMsg = new Message();
				
				if(iNotificationHelper.canProceed()){
					lMsg.what = ConfigHandler.cSHOW_SITE;
				} else {
					lMsg.what = ConfigHandler.cFINISH_APP;
				}
				
				iConfigHandler.sendMessage(lMsg);
			}
		});
    	// Without this, back or an outside touch could close the dialog and leave the splash with
    	// no code posted.
    	lNotificationDialog.setCancelable(false);
    	
    	iVersionNotificationDialog = lNotificationDialog.create();
    	if(!StartScreenActivity.this.isFinishing()){
    		iVersionNotificationDialog.show();
    	}
    }
    
    /**
     * A configured app queues the base config, the state config, the product data (only with a
     * push registration id), the push page-key mapping and the version notices. An unconfigured
     * app only needs the base config, for example to offer state selection. The first task
     * receives its URL as a value; the others receive the file base/connectionpool and a key such
     * as GBN.5.config.location for state 5.
     */
    private void downloadConfigs() {
    	if(isConfigured()) {
    		//erstelle downloadtask für die Basis-Konfiguration
    		Log.d(TAG, "initializing downloads");
    		
    		PropertyManager lPropertyManager = PropertyManager.getInstance(getApplicationContext());
    		DownloadTask lHeaderTask = new DownloadTask(getApplicationContext(), DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, PropertyManager.getInstance(getApplicationContext()).getProperty("base/connectionpool", "base.config.location"), "base/connectionpool");
    		lHeaderTask.addDownloadUIHandler(this);
    		iDownloadManager.add(lHeaderTask);
    		
    		//erstelle downloadtask für die landesspezifische Konfiguration
    		String lFedstateId = lPropertyManager.getProperty("internal/appdata", "user.federalstate.id");
    		DownloadTask lSpecHeaderTask = new DownloadTask(getApplicationContext(), DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, "base/connectionpool", "GBN." + lFedstateId + ".config.location", "base/connectionpool");
    		lSpecHeaderTask.addDownloadUIHandler(this);
    		iDownloadManager.add(lSpecHeaderTask);
    		
    		// "NO_REGISTRATION_ID" marks a missing push registration; in that case the product
    		// data task is left out.
    		String lGcmRegId = GCMManager.getInstance(null).getRegistrationId();
    		if(!lGcmRegId.equals("NO_REGISTRATION_ID")){
    			Log.d(TAG, "gcm-registration was successful. download the productsdata.");
    			DownloadTask lGetProductsTask = new DownloadTask(getApplicationContext(), DownloadTask.cTYPE_GCM_CONFIG_DOWNLOAD, "base/connectionpool", "GBN." + lFedstateId + ".pn.getproductsurl", "notification/pushnotification", false);
    			lGetProductsTask.addDownloadUIHandler(this);
    			iDownloadManager.add(lGetProductsTask);
    		}
    		
    		//Download der Zuordnung von Push-Notifications zu Seiten
    		DownloadTask lShoppingProdKeyMappingTask = new DownloadTask(getApplicationContext(), DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, "base/connectionpool",
    				"GBN." + lFedstateId + ".pn.pagekeymappingurl", 
    				"notification/pushnotificationpagekeys", false);
    		lShoppingProdKeyMappingTask.addDownloadUIHandler(this);
    		iDownloadManager.add(lShoppingProdKeyMappingTask);
    		
    		// Old version notices are cleared before the new download. The modified entry for
    		// their URL is keyed as that URL followed by ".modified" and set to Long.MIN_VALUE,
    		// the smallest long.
    		lPropertyManager.clearProperties("notification/versionnotifications");
    		lPropertyManager.setProperty("internal/modifiedFiles", lPropertyManager.getProperty("base/connectionpool", "GBN." + lFedstateId + ".versionnotificationsurl") + ".modified",
    				String.valueOf(Long.MIN_VALUE));
    		
    		DownloadTask lVersionNotificationTask = new DownloadTask(getApplicationContext(), DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, "base/connectionpool", 
    				"GBN." + lFedstateId + ".versionnotificationsurl", 
    				"notification/versionnotifications", false);
    		lVersionNotificationTask.addDownloadUIHandler(this);
    		iDownloadManager.add(lVersionNotificationTask);
    	} else {
    		Log.d(TAG, "(re)download global config due to first app launch ever or no federal state.");
    		 DownloadTask lHeaderTask = new DownloadTask(getApplicationContext(), DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, PropertyManager.getInstance(this).getProperty("base/connectionpool", "base.config.location"), "base/connectionpool");
    		 lHeaderTask.addDownloadUIHandler(this);
    		 iDownloadManager.add(lHeaderTask);
    	}
    
    	// Called once, after every task of this batch has been added.
    	iDownloadManager.execute();
    }
    
    /**
     * Starts the tracker with the account key from app data and sends a start action and a version
     * transaction. With prefix "P " the action text becomes "P App-Aufruf [vir.]". flush hands the
     * queued events to the tracker for sending.
     */
    private void sendAppStartToEtracker(){
		String lAccountKey = PropertyManager.getInstance(this).getProperty("internal/appdata", "etracker.accountkey");
		String lApiKey = PropertyManager.getInstance(this).getProperty("internal/appdata", "etracker.apikey");
		String lPrefix = PropertyManager.getInstance(this).getProperty("internal/appdata", "etracker.prefix");
		String lAppVersion = BaseUtils.getAppVersionName(this);
		
		EventTracker lEtracker = EventTracker.getInstance(this);
		lEtracker.setConsentState(ConsentState.Granted);
		lEtracker.startWithAppCode(lAccountKey);
		lEtracker.setConsentState(ConsentState.Granted);
		lEtracker.trackAction(lPrefix + cETRACKER_STARTAPP_TEXT, null);
		lEtracker.trackTransaction(lPrefix + cETRACKER_APPVERSION_CATEGORY, lAppVersion, cETRACKER_APPVERSION_OBJECT, null, null, null);
		lEtracker.flush();
		Log.d(TAG, "Tracked Message " + lPrefix + cETRACKER_STARTAPP_TEXT +" to Etracker.");
		Log.d(TAG, "Tracked Message. Category: " + lPrefix + cETRACKER_APPVERSION_CATEGORY +"; Action: " + lAppVersion + "; Object: " + cETRACKER_APPVERSION_OBJECT + " to Etracker.");

		
	}

	/**
	 * True only for the exact text "true"; any other stored value counts as not configured.
	 */
	private boolean isConfigured() {
		PropertyManager lPropertiesWrapper = PropertyManager.getInstance(this);
		String lConfigDone = lPropertiesWrapper.getProperty("internal/appdata", "user.configuration.done");
		
		if(lConfigDone.equals("true")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Turns codes into navigation. For each code except cSHOW_VERSION_NOTIFICATION it finishes the
	 * splash after acting, so the splash does not stay behind the next screen.
	 */
	private class ConfigHandler extends Handler {
		public static final int cSHOW_CONFIG			 		= 0; 
		public static final int cSHOW_SITE				 		= 1;
		public static final int cSHOW_VERSION_NOTIFICATION 		= 2;
		public static final int cFINISH_APP						= 3;
		
    	private Activity iContext;
    	
    	public ConfigHandler(Activity aActivity) {
    		iContext = aActivity;
    	}

		@Override
		public void handleMessage(Message aMessage) {
			Log.d(TAG + ".ConfigHandler", "received new message");
			// While the GCM error dialog is showing, only the newest code is kept and nothing
			// navigates. The kept code replaces the next incoming message, which the dialog sends
			// when the user dismisses it.
			if(iErrorDialog != null && iErrorDialog.isShowing()){
				iMsgContent = aMessage.what;
				Log.d(TAG + ".ConfigHandler", "GCM-Errordialog is currently showing.");
				return;
			} else {
				// After the dialog is gone, a held-back code overrides the code of the message
				// being handled, then is reset to -1 so it is replayed only once.
				if(iMsgContent > -1){
					Log.d(TAG + ".ConfigHandler", "previous message was registered");
					aMessage.what = iMsgContent;
					iMsgContent = -1;
				}
			}
			
			Intent lIntent;
			switch (aMessage.what) {
			case cSHOW_CONFIG:
				Log.d(TAG, "showing ChooseFedStateActivity");
				// No task flags here; the splash is finished right after via iContext.finish().
				lIntent = new Intent(iContext, ChooseFedStateActivity.class);
				iContext.startActivity(lIntent);
				break;
			case cSHOW_SITE:
				Log.d(TAG, "showing MainActivity");
				lIntent = new Intent(iContext, MainActivity.class);
				// Starts the main screen in a fresh task, with nothing left below it.
				lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);

				iContext.startActivity(lIntent);
				break;
			case cFINISH_APP:
				Log.d(TAG, "closing app");
				StartScreenActivity.this.finish();
				break;
			case cSHOW_VERSION_NOTIFICATION:
				Log.d(TAG, "showing Version-Notification");
				showVersionNotification();
				// Returns instead of breaking, so the splash stays open under the dialog until its
				// button posts the next code.
				return;
			}
			
			iContext.finish();
		}
	};

	/**
	 * Called for each successful task. First it copies the current state's domain and site URL
	 * from base/connectionpool into app data when either stored value is missing or differs.
	 * Navigation is then scheduled only by the callback that finds no downloads pending.
	 */
	@Override
	public void onPostExecuteSuccess(DownloadResult aResult) {			
		String lTargetFedStateSiteUrl = PropertyManager.getInstance(this).getProperty("internal/appdata", "user.federalstate.siteurl");
		String lTargetFedStateDomain = PropertyManager.getInstance(this).getProperty("internal/appdata", "user.federalstate.domain");
		String lFederalState = PropertyManager.getInstance(null).getProperty("internal/appdata", "user.federalstate.id");
		String lTempTargetFedStateDomain = PropertyManager.getInstance(null).getProperty("base/connectionpool", "GBN." + lFederalState + ".domain");
		String lTempTargetFedStateSiteUrl = PropertyManager.getInstance(null).getProperty("base/connectionpool", "GBN." + lFederalState + ".siteurl");

		// Empty branch: both values are stored and already match the connection pool, so nothing
		// is written.
		if((!lTargetFedStateSiteUrl.equals(PropertyManager.cKEY_NOT_EXIST) && !lTargetFedStateDomain.equals(PropertyManager.cKEY_NOT_EXIST)) && (lTempTargetFedStateDomain.equals(lTargetFedStateDomain) && lTargetFedStateSiteUrl.equals(lTempTargetFedStateSiteUrl))) {
		} else {
			// Copying happens only if the connection pool has a site URL for this state.
			if(!lTempTargetFedStateSiteUrl.equals(PropertyManager.cKEY_NOT_EXIST)) {
				PropertyManager.getInstance(null).setProperty("internal/appdata", "user.federalstate.domain", lTempTargetFedStateDomain);
				PropertyManager.getInstance(null).setProperty("internal/appdata", "user.federalstate.siteurl", lTempTargetFedStateSiteUrl);
			}
		}
		
		
		// Empty branch: other downloads are still running and one of their callbacks schedules the
		// navigation.
		if(iDownloadManager.hasPendingDownloads()) {
			
		} else {
			Message lMsg = new Message();
	        
			if(isConfigured()) {
				if(iNotificationHelper == null){
					iNotificationHelper = new VersionNotificationHelper(StartScreenActivity.this.getApplicationContext());
				}
				//schaue, ob Versions-Hinweise vorhanden sind
				if(iNotificationHelper.hasVersionNotifications()){
					lMsg.what = ConfigHandler.cSHOW_VERSION_NOTIFICATION;
					iConfigHandler.sendMessageDelayed(lMsg, cDEFAULT_SPLASHTIME);
				} else {
		        	lMsg.what = ConfigHandler.cSHOW_SITE;
		            iConfigHandler.sendMessageDelayed(lMsg, cDEFAULT_SPLASHTIME);
				}
	        } else {
	        	lMsg.what = ConfigHandler.cSHOW_CONFIG;
	            iConfigHandler.sendMessageDelayed(lMsg, cDEFAULT_SPLASHTIME);
	        }
			
		}
		
	}

	/**
	 * An uncritical failure in a configured app shows a toast and, if it was the last pending
	 * download, navigates as on success. Any critical failure, or any failure before
	 * configuration, leads to the offline screen instead.
	 */
	@Override
	public void onPostExecuteError(DownloadResult aResult) {
		
		Log.d(TAG, "Error downloading a file. resultcode is: " + aResult.getStatusCode());
		// The loading text is hidden only once the queue is empty.
		if(!iDownloadManager.hasPendingDownloads()){
			findViewById(R.id.downloadInfo).setVisibility(View.INVISIBLE);
		}
		if(!aResult.isCriticalDownload() && isConfigured()) {
			Message lMsg = new Message();

			
			if(isConfigured()) {
				String lWarningMsg = PropertyManager.getInstance(null).getProperty("strings/errors", "error.download.uncritical");
				// An empty result message keeps the default text from strings/errors.
				if(!aResult.getMessage().equals("")) {
					lWarningMsg = aResult.getMessage();
				}
				Toast.makeText(this, lWarningMsg, Toast.LENGTH_LONG).show();
				
				Log.d(TAG, "non critical downloadfailure occured. continue downloading other files");
				if(iDownloadManager.hasPendingDownloads()) {

				} else {
					if(iNotificationHelper == null){
						iNotificationHelper = new VersionNotificationHelper(StartScreenActivity.this.getApplicationContext());
					}
					
					//schaue, ob Versions-Hinweise vorhanden sind
					if(iNotificationHelper.hasVersionNotifications()){
						lMsg.what = ConfigHandler.cSHOW_VERSION_NOTIFICATION;
						iConfigHandler.sendMessageDelayed(lMsg, cDEFAULT_SPLASHTIME);
					} else {
						lMsg.what = ConfigHandler.cSHOW_SITE;
						iConfigHandler.sendMessageDelayed(lMsg, cDEFAULT_SPLASHTIME);
					}
				}
	        }
		} else {
			// Same task-replacing flags as the offline case in onStart.
			Intent lOfflineIntent = new Intent(this, OfflineActivity.class);
			lOfflineIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(lOfflineIntent);
			Log.d(TAG, "critical download failure occured");
		}
	}


    @Override
	public void onPreExecute() {
		// Runs before a download starts and shows the loading text.
		findViewById(R.id.downloadInfo).setVisibility(View.VISIBLE);
	}

	/**
	 * The progress values are not used; the text stays fixed.
	 */
	@Override
	public void onProgressUpdate(Integer... aValues) {
		((TextView) findViewById(R.id.downloadInfo)).setText("Daten werden geladen...");
	}
	
	/**
	 * Dismissing here keeps the dialog from outliving the window. It replays nothing while the
	 * splash is stopped: ConfigHandler sees it as not showing and replays a held-back code with
	 * the next message, which the downloads of the next onStart send.
	 */
	@Override
	public void onStop(){
		if(iErrorDialog != null){
			Log.d(TAG, "recycle errordialog");
			iErrorDialog.setOnDismissListener(null);
			iErrorDialog.dismiss();
		}
		super.onStop();
	}
    
}
