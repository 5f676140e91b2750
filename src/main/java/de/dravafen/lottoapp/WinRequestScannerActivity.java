/*
 * Full-screen receipt scanner for win requests. Once camera permission is granted, requesting it
 * if needed, the barcode view decodes continuously and hands each result to callback. A new text
 * triggers a beep and vibration and is checked by BetOrderReceiptDecoder. A valid receipt opens
 * MainActivity with the decoded ticket number and sends a tracking event through the tracker set
 * up in onCreate. An invalid one shows an error in the status line. iScannedData keeps the last
 * text so a code held in front of the camera is handled once.
 */
package de.dravafen.lottoapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;

import de.dravafen.lottoapp.customviews.CustomWebView;
import app.analytics.ConsentState;
import app.analytics.EventTracker;
import de.dravafen.lottoapp.stlg.R;
import de.dravafen.lottoapp.utils.BetOrderReceiptDecoder;
import de.dravafen.lottoapp.utils.PropertyManager;

import java.util.List;

public class WinRequestScannerActivity extends Activity {
    private DecoratedBarcodeView barcodeView;
    private static final String TAG = "WinRequestScannerActivity";

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 101;
    private CustomWebView iWebView = null;

    private Context iContext = null;
    private String iErrorNoPermission;
    private String iErrorInvalidData;
    /**
     * Stored before validation, so an invalid code scanned again is also ignored without another
     * beep.
     */
    private String iScannedData;
    EventTracker iTracker;
    private static final String cETRACKER_CATEGORY	= "Aktion Hybrid Android";
	private static final String cETRACKER_TEXT		= "Scanner - Gewinnscan erfolgreich";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iContext = this;
        iWebView = (CustomWebView) findViewById(R.id.main_webview);
        setContentView(R.layout.activity_win_request_scanner);
        iErrorNoPermission = getString(R.string.winrequest_scanner_no_permission);
        iErrorInvalidData = getString(R.string.winrequest_invalid_string);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.activity_win_request_scanner);

        Display lDisplay = getWindowManager().getDefaultDisplay();
        Point lSize = new Point();
        lDisplay.getSize(lSize);
        int lWidth = lSize.x;
        int lHeight = lSize.y;

        // The scan frame gets the display size in pixels, e.g. 1080 by 1920, so codes are read
        // across the whole screen.
        barcodeView.getBarcodeView().setFramingRectSize(new Size(lWidth, lHeight));
        barcodeView.setStatusText("");
        
        String lAccountKey = PropertyManager.getInstance(this).getProperty("internal/appdata", "etracker.accountkey");
		String lApiKey = PropertyManager.getInstance(this).getProperty("internal/appdata", "etracker.apikey");
		iTracker = EventTracker.getInstance(this);
		iTracker.setConsentState(ConsentState.Granted);
		iTracker.setEnabled(true);
		iTracker.startWithAppCode(lAccountKey);
		iTracker.setConsentState(ConsentState.Granted);
    }

    /**
     * Public and taking a View, the form used by an onClick handler; it closes the scanner like
     * the back key.
     */
    public void closeWinRequestScannerActivity(View aView) {
        super.onBackPressed();
    }

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult aBarcodeResult) {
            Log.e(TAG, "Scanned data with text: " + aBarcodeResult.getText());
            // A null text or the same text as the last scan ends processing here.
            if(aBarcodeResult.getText() == null || aBarcodeResult.getText().equals(iScannedData)) {
                // prevent duplicate scans
                return;
            }
            beepAndVibrate();
            iScannedData = aBarcodeResult.getText();
            if(BetOrderReceiptDecoder.isDataValid(iScannedData)) {

                String lTicketNumber = BetOrderReceiptDecoder.decodeTicketNumber(iScannedData);
                Intent lIntent = new Intent(iContext, MainActivity.class);
                lIntent.putExtra("ticketNumber", lTicketNumber);
                sendScanActionToEtracker();
                // CLEAR_TOP: if MainActivity is already in the task, the activities above it, this
                // scanner included, are removed and the ticket number reaches that instance.
                lIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                iContext.startActivity(lIntent);
            } else {
                Log.e(TAG, "Scanned data was invalid");
                barcodeView.setStatusText(iErrorInvalidData);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> aResultPoints) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Without permission the camera stays off; onStart has already asked for it.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        int lPermisson = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if(lPermisson == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted");
            barcodeView.decodeContinuous(callback);
            barcodeView.setStatusText("");
        } else if(lPermisson == PackageManager.PERMISSION_DENIED) {
            Log.e(TAG, "Camera permission denied");
            barcodeView.setStatusText(iErrorNoPermission);
            // The answer arrives in onRequestPermissionsResult with REQUEST_CAMERA.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            barcodeView.setStatusText(iErrorNoPermission);
            Log.e(TAG, "Something is wrong with camera permissions");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void beepAndVibrate() {
        Vibrator lVibrator = (Vibrator) iContext.getSystemService(Context.VIBRATOR_SERVICE);
        lVibrator.vibrate(200);
        // Alarm stream at volume 50 on the 0 to 100 scale; the tone lasts 200 ms.
        final ToneGenerator lToneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        lToneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
        // Released once the tone has played.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lToneGenerator.release();
            }
        }, 300);
    }

    @Override
    public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {
        switch (aRequestCode) {
            case REQUEST_CAMERA:
            {
                // An empty result array, as from an interrupted request, counts as denial.
                if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Camera permission granted by user");
                    barcodeView.decodeContinuous(callback);
                    barcodeView.setStatusText("");
                    // Starts the camera right away once the user grants access.
                    barcodeView.resume();
                } else {
                    Log.e(TAG, "Camera permission denied by user");
                    barcodeView.setStatusText(iErrorNoPermission);
                }
                break;
            }
        }
    }
    
    /**
     * Sends a transaction with the fixed category, the prefixed text "Gewinnscan erfolgreich",
     * action Scanner and object success, then flushes the tracker's queue.
     */
    private void sendScanActionToEtracker(){
		String lPrefix = PropertyManager.getInstance(this).getProperty("internal/appdata", "etracker.prefix");
		String lCategory = cETRACKER_CATEGORY;
		String lTextValue = lPrefix + "Gewinnscan erfolgreich";
		String lAction = "Scanner";
		String lObject = "success";
		
		iTracker.trackTransaction(lCategory, lTextValue, lAction, lObject, null, null);
		iTracker.flush();
	}
}
