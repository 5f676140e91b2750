/*
 * Tests the native screens: the info screen, the push options list and the win request scanner.
 * Each runs against a fresh local backend with state 7 configured. The push test loads the product
 * list through a queued DownloadManager, ticks a box and reads what the server recorded. The
 * scanner tests build receipts in the format BetOrderReceiptDecoder reads and pass them straight
 * into the scanner's decode callback. tearDown stops the event tracker and then the server.
 */
package de.dravafen.lottoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import app.analytics.EventTracker;
import backend.BackendServer;
import de.dravafen.lottoapp.stlg.R;
import de.dravafen.lottoapp.utils.BetOrderReceiptDecoder;
import de.dravafen.lottoapp.utils.DownloadTask;
import de.dravafen.lottoapp.utils.DownloadManager;
import de.dravafen.lottoapp.utils.GCMManager;
import de.dravafen.lottoapp.utils.PropertyManager;

@RunWith(RobolectricTestRunner.class)
public class NativeScreensTest {

    /**
     * Thirty-two characters, one for each 5-bit value from 0 to 31; receipt uses it to write bits
     * as text.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUV";

    private BackendServer server;
    private PropertyManager properties;
    private Application app;

    @Before
    public void setUp() throws Exception {
        properties = TestSupport.reset();
        server = TestSupport.startBackend();
        app = (Application) TestSupport.context();
        properties.setProperty("internal/appdata", "user.federalstate.id", "7");
        properties.setProperty("internal/appdata", "user.configuration.done", "true");
    }

    @After
    public void tearDown() {
        // The tracker is stopped because the scanner test makes it send events to the server.
        EventTracker.getInstance(app).stop();
        TestSupport.stopBackend(server);
    }

    @Test
    public void theInfoScreenShowsThisBuildAndTheSystem() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        String text = ((TextView) info.findViewById(R.id.infoText)).getText().toString();
        // The text names the build's version, 2.0.0 (200), and the emulated system, Android 15 at
        // API level 35.
        assertTrue(text, text.contains("App-Version: 2.0.0 (200)"));
        assertTrue(text, text.contains("Android-Version: 15 (VANILLA_ICE_CREAM)"));
        assertTrue(text, text.contains("API-Level: 35"));
        info.findViewById(R.id.rightMenuButton).performClick();
        assertTrue(info.isFinishing());
    }

    private void downloadProducts() throws InterruptedException {
        DownloadManager manager = new DownloadManager();
        // The three downloads run in queue order: the base config, then the state config, then the
        // push products. The state config and product lists are found through keys in
        // base/connectionpool that the base config fills.
        manager.add(new DownloadTask(app, DownloadTask.cDOWNLOAD_TYPE_PROPERTIES,
                properties.getProperty("base/connectionpool", "base.config.location"), "base/connectionpool"));
        manager.add(new DownloadTask(app, DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, "base/connectionpool",
                "GBN.7.config.location", "base/connectionpool"));
        manager.add(new DownloadTask(app, DownloadTask.cTYPE_GCM_CONFIG_DOWNLOAD, "base/connectionpool",
                "GBN.7.pn.getproductsurl", "notification/pushnotification", false));
        manager.execute();
        // The downloads run in the background; the test waits until the queue reports nothing
        // pending.
        TestSupport.idleUntil(() -> !manager.hasPendingDownloads());
    }

    /**
     * Finds a box by its label, taking every child of the options list as a CheckBox. A label that
     * is not there fails the test.
     */
    private CheckBox box(GCMOptionsActivity options, String name) {
        LinearLayout list = options.findViewById(R.id.gcmOptionsList);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i);
            if (box.getText().toString().equals(name)) return box;
        }
        throw new AssertionError("no check box " + name);
    }

    @Test
    public void pushProductChoicesReachTheBackendAndComeBackChecked() throws Exception {
        GCMManager.getInstance(app);
        properties.setProperty("internal/appdata", "gcm.registrationid", "gcm-options-device");
        downloadProducts();

        GCMOptionsActivity options = Robolectric.buildActivity(GCMOptionsActivity.class).setup().get();
        // The backend serves three products, and each becomes one box.
        assertEquals(3, ((LinearLayout) options.findViewById(R.id.gcmOptionsList)).getChildCount());
        CheckBox jackpot = box(options, "Jackpot-Hinweise");
        assertFalse(jackpot.isChecked());
        jackpot.performClick();
        assertTrue(jackpot.isChecked());
        // A ticked box gets the dark gray text color and an unticked one the lighter gray, as the
        // end of the test shows.
        assertEquals(app.getResources().getColor(R.color.textGrayDark), jackpot.getCurrentTextColor());
        // The choice is sent in the background; the test waits until the server lists jackpot for
        // this device.
        TestSupport.idleUntil(() -> server.devices().get("gcm-options-device").contains("jackpot"));

        // With the local product list cleared, a new download has to bring jackpot back as active
        // from the server's record, and a new screen then shows it ticked.
        properties.clearProperties("notification/pushnotification");
        downloadProducts();
        assertEquals("true", properties.getProperty("notification/pushnotification", "jackpot.active"));
        options = Robolectric.buildActivity(GCMOptionsActivity.class).setup().get();
        assertTrue(box(options, "Jackpot-Hinweise").isChecked());
        assertFalse(box(options, "Eurojackpot Gewinnzahlen").isChecked());
        assertEquals(app.getResources().getColor(R.color.textGray), box(options, "Eurojackpot Gewinnzahlen").getCurrentTextColor());
    }

    /** A receipt of the format BetOrderReceiptDecoder reads, carrying the two numbers of a ticket. */
    static String receipt(long first, long second) {
        // Builds 755 zero bits and writes the two numbers at bits 104 to 167 as 32-bit fields,
        // each with its least significant bit first. Every 5 bits are then packed, again least
        // significant first, into one ALPHABET character: 755 / 5 = 151 characters after the X1
        // prefix.
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < 755; i++) bits.append('0');
        String token1 = new StringBuilder(String.format("%32s", Long.toBinaryString(first)).replace(' ', '0')).reverse().toString();
        String token2 = new StringBuilder(String.format("%32s", Long.toBinaryString(second)).replace(' ', '0')).reverse().toString();
        // Example: first = 1 pads to 31 zeros and a 1, which reverses to a 1 and 31 zeros, so only
        // bit 104 is set for it.
        bits.replace(104, 168, token1 + token2);
        StringBuilder text = new StringBuilder("X1");
        for (int i = 0; i < 755; i += 5) {
            // Example: the bits 1,0,0,0,0 reverse to 00001, value 1, written as the character 1.
            int value = Integer.parseInt(new StringBuilder(bits.substring(i, i + 5)).reverse().toString(), 2);
            text.append(ALPHABET.charAt(value));
        }
        return text.toString();
    }

    private static BarcodeCallback callback(DecoratedBarcodeView scanner) throws Exception {
        // The decode callback can only be reached through BarcodeView's private field. It is null
        // until decoding starts.
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        return (BarcodeCallback) field.get(scanner.getBarcodeView());
    }

    /** What the camera and decoder hand the scanner for a code in view. */
    private static void scan(DecoratedBarcodeView scanner, String text) throws Exception {
        // Hands the callback a DATA_MATRIX result with no image, as the decoder would.
        callback(scanner).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.DATA_MATRIX), null));
    }

    @Test
    public void theScannerOpensTheMainSiteForAValidReceiptAndShowsAnErrorOtherwise() throws Exception {
        String valid = receipt(12345678L, 87654321L);
        // 153 characters: the two of the prefix plus 151 packed ones.
        assertEquals(153, valid.length());
        // Each number comes back as eight digits, and the two are joined: 12345678 and 87654321
        // give 1234567887654321.
        assertEquals("1234567887654321", BetOrderReceiptDecoder.decodeTicketNumber(valid));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        WinRequestScannerActivity scannerScreen = Robolectric.buildActivity(WinRequestScannerActivity.class).setup().get();
        DecoratedBarcodeView scanner = scannerScreen.findViewById(R.id.activity_win_request_scanner);

        scan(scanner, valid);
        Intent main = shadowOf(scannerScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("1234567887654321", main.getStringExtra("ticketNumber"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        // A successful scan is also tracked as an event. The test waits until an upload carrying
        // it reaches the server.
        TestSupport.idleUntil(() -> server.uploads().stream().anyMatch(upload -> upload.get("events").contains("STLG - Gewinnscan erfolgreich")));

        // Only the prefix changes, and X2 on its own makes the receipt invalid.
        String invalid = "X2" + valid.substring(2);
        scan(scanner, invalid);
        assertNull(shadowOf(scannerScreen).getNextStartedActivity());
        assertEquals(app.getString(R.string.winrequest_invalid_string), scanner.getStatusView().getText().toString());
        // Once the status is cleared, the same invalid code scanned again leaves it empty instead
        // of showing the message a second time.
        scanner.setStatusText("");
        scan(scanner, invalid);
        assertEquals("", scanner.getStatusView().getText().toString());

        // The close button is found in the root view by its tag, close.
        scannerScreen.findViewById(R.id.activity_win_request_scanner).getRootView()
                .findViewWithTag("close").performClick();
        assertTrue(scannerScreen.isFinishing());
    }

    @Test
    public void withoutTheCameraPermissionTheScannerAsksAndAGrantStartsScanning() throws Exception {
        ActivityController<WinRequestScannerActivity> controller = Robolectric.buildActivity(WinRequestScannerActivity.class).setup();
        WinRequestScannerActivity scannerScreen = controller.get();
        DecoratedBarcodeView scanner = scannerScreen.findViewById(R.id.activity_win_request_scanner);
        // Without the camera permission the status says so, the permission is requested, and no
        // callback is set, so nothing is decoded.
        assertEquals(app.getString(R.string.winrequest_scanner_no_permission), scanner.getStatusView().getText().toString());
        assertEquals(Manifest.permission.CAMERA, shadowOf(scannerScreen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(callback(scanner));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered with the request code the activity used. It clears the status and
        // starts decoding.
        scannerScreen.onRequestPermissionsResult(shadowOf(scannerScreen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("", scanner.getStatusView().getText().toString());
        scan(scanner, receipt(1L, 2L));
        // The numbers 1 and 2 come back padded to 0000000100000002.
        assertEquals("0000000100000002", shadowOf(scannerScreen).getNextStartedActivity().getStringExtra("ticketNumber"));
    }
}
