/*
 * Drives MainActivity against a local backend, through the web view's client, its chrome client
 * and the object the activity registers for the page's script under the name AndroidBridge. setUp
 * resets the properties and starts a fresh server. It then writes a finished configuration for
 * state 7 that points at that server, and only after that opens the activity, which reads that
 * configuration as it starts. Results are read from Robolectric's shadows: the last loaded URL,
 * started intents, toasts, sensor listeners and logs. tearDown stops the server after every test.
 */
package de.dravafen.lottoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.http.SslError;
import android.os.Vibrator;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;
import de.dravafen.lottoapp.customviews.CustomWebView;
import de.dravafen.lottoapp.stlg.R;
import de.dravafen.lottoapp.utils.AndroidBridge;
import de.dravafen.lottoapp.utils.PropertyManager;

@RunWith(RobolectricTestRunner.class)
public class MainSiteTest {

    private BackendServer server;
    private PropertyManager properties;
    private String site;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private CustomWebView webView;
    private WebViewClient client;
    private AndroidBridge bridge;

    @Before
    public void setUp() throws Exception {
        properties = TestSupport.reset();
        server = TestSupport.startBackend();
        // The state's site on the local server, ending in /lotto/7/; several tests expect the web
        // view to come back to exactly this URL.
        site = server.address() + "/lotto/7/";
        properties.setProperty("internal/appdata", "user.federalstate.id", "7");
        properties.setProperty("internal/appdata", "user.configuration.done", "true");
        properties.setProperty("internal/appdata", "user.federalstate.domain", server.address());
        properties.setProperty("internal/appdata", "user.federalstate.siteurl", site);
        // The win request path and page key 2 are the targets that the ticketNumber and pagekey
        // extras resolve to in aPageKeyAndATicketNumberOpenTheirPages.
        properties.setProperty("base/connectionpool", "GBN.7.winrequestpath", "/lotto/7/gewinnabfrage?losnummer=");
        properties.setProperty("notification/pushnotificationpagekeys", "2", "/lotto/7/jackpot");
        open(new Intent(TestSupport.context(), MainActivity.class));
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend(server);
    }

    private void open(Intent intent) {
        // setup runs create, start and resume, so the web view already has its client and bridge
        // when the fields below are read.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        webView = main.findViewById(R.id.main_webview);
        client = shadowOf(webView).getWebViewClient();
        // The tests call the bridge's methods directly, the way the page's script would.
        bridge = (AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void theMainSiteLoadsTheStatesSiteWithTheAppsUserAgent() {
        assertEquals(site, lastUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith("_LottoApp-STLG_2-0-0"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // the page asks for the location: the app asks for the permission
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(server.address(), (origin, allow, retain) -> { });
        // The chrome client answers a page's location prompt by asking for the fine location
        // permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // back goes back in the web view first
        shadowOf(webView).setCanGoBack(true);
        // While the web view has history, back only steps it back and the activity stays; once
        // there is none, back finishes the activity.
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theBridgeSavesAndRestoresTheLoginOnlyOnTheStatesPages() throws InterruptedException {
        // The address is stored lower-cased, and a text that is not shaped like an address leaves
        // the stored one as it was.
        bridge.saveEmail("Max@Example.DE");
        assertEquals("max@example.de", properties.getProperty("internal/appdata", "user.email"));
        bridge.saveEmail("keine-adresse");
        assertEquals("max@example.de", properties.getProperty("internal/appdata", "user.email"));

        // Starting the login page makes the activity ask the script for the login. The answers
        // come back through the username and password handlers below.
        client.onPageStarted(webView, site + "AuthenticationController/menuLogin", null);
        assertEquals("javascript:de.dravafen.pfe.js.app.AppFunctions.getLoginPassword(true)", lastUrl());
        bridge.getLoginUsernameHandler("max");
        // The quote in the password is escaped when the login is written back into the page, so
        // ge'heim is sent as ge\'heim inside the javascript: URL.
        bridge.getLoginPasswordHandler("ge'heim");

        // A page outside the state's domain gets nothing injected, so the last URL is still the
        // request made at page start.
        client.onPageFinished(webView, "http://127.0.0.1:1/andere/seite");
        assertEquals("javascript:de.dravafen.pfe.js.app.AppFunctions.getLoginPassword(true)", lastUrl());
        client.onPageFinished(webView, site + "start");
        assertEquals("javascript:de.dravafen.pfe.js.app.AppFunctions.setLoginPassword('ge\\'heim')", lastUrl());
        // a state read back from the preferences file is a string of its own
        properties.setProperty("internal/appdata", "user.authentication.state", new String("AUTHENTICATED"));
        webView.loadUrl(site);
        client.onPageFinished(webView, site + "start");
        // While authenticated, nothing is filled in after the page finishes, and the last URL
        // stays the plain site.
        assertEquals(site, lastUrl());
        properties.setProperty("internal/appdata", "user.authentication.state", "NOT_AUTHENTICATED");

        // the page's script asks for the login from its own thread: the web view is used on the UI thread
        Thread script = new Thread(() -> bridge.getSaveLoginHandler("true"));
        script.start();
        script.join();
        assertEquals(site, lastUrl());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("javascript:de.dravafen.pfe.js.app.AppFunctions.getLoginPassword(true)", lastUrl());

        // After deleteLogin, a finished page of the state's site gets nothing filled in.
        bridge.deleteLogin();
        webView.loadUrl(site);
        client.onPageFinished(webView, site + "start");
        assertEquals(site, lastUrl());

        bridge.barCodeAvailable("QkFSQ09ERQ==", "4711");
        // The barcode and the customer card number are stored as given, under their own keys.
        assertEquals("QkFSQ09ERQ==", properties.getProperty("internal/appdata", "scd.barcode.base64.string"));
        assertEquals("4711", properties.getProperty("internal/appdata", "scd.customercardno"));
        bridge.doAlert("Hallo");
        // doAlert shows its text as a toast.
        assertEquals("Hallo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBridgeOpensLinksAndReloads() {
        // openLinkInBrowser reads this session cookie for the link's URL.
        CookieManager.getInstance().setCookie(site, "JSESSIONID=abc123");
        bridge.openLinkInBrowser(site + "quittung?id=5");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The session is put in as a ;jsessionid= path parameter ahead of the query: quittung?id=5
        // becomes quittung;jsessionid=abc123?id=5, and without a query it goes at the end.
        assertEquals(site + "quittung;jsessionid=abc123?id=5", browser.getDataString());
        bridge.openLinkInBrowser(site + "quittung");
        assertEquals(site + "quittung;jsessionid=abc123", shadowOf(main).getNextStartedActivity().getDataString());
        // A host with no cookie gets its URL unchanged.
        bridge.openLinkInBrowser("http://127.0.0.1:1/ohne-cookie?id=6");
        assertEquals("http://127.0.0.1:1/ohne-cookie?id=6", shadowOf(main).getNextStartedActivity().getDataString());

        // at the first page there is none before it: the page is reloaded
        bridge.reloadWebview();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        shadowOf(webView).pushEntryToHistory(site + "eins");
        shadowOf(webView).pushEntryToHistory(site + "zwei");
        // With eins and zwei pushed, the current entry is zwei, and reloadWebview loads the entry
        // before it, eins, instead of reloading.
        bridge.reloadWebview();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(site + "eins", lastUrl());
    }

    @Test
    public void aLoadErrorShowsTheErrorPageAndTheOfflineScreenAndAnSslErrorCancels() {
        // A failed host lookup does three things at once: it loads the bundled error page, opens
        // the offline screen, and leaves the text for error code -2 for the page to fetch through
        // getErrorText.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host", site);
        assertEquals("file:///android_asset/static_content/html/error.html", lastUrl());
        assertEquals(OfflineActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(properties.getProperty("strings/errors", "error.code.-2"), bridge.getErrorText());
        assertEquals("Der Server konnte nicht gefunden werden.", properties.getProperty("strings/errors", "error.code.-2"));

        boolean[] cancelled = {false};
        // The handler records cancel and fails the test on proceed, so the client has to refuse
        // the certificate error.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }

            @Override
            public void proceed() {
                throw new AssertionError("an SSL error was passed");
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, site));
        assertTrue(cancelled[0]);
    }

    @Test
    public void eachUrlActionHandlesItsUrls() {
        // The URL actions start their screens through the application context, so their intents
        // are read from the application's shadow rather than the activity's.
        android.app.Application app = (android.app.Application) TestSupport.context();
        // linktype=external sends a link to the browser, and that parameter is taken out:
        // ?linktype=external&b=1 becomes ?b=1.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://partner.example/seite?linktype=external&b=1"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://partner.example/seite?b=1", browser.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:service@lotto.example"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:service@lotto.example", mail.getDataString());

        // deleteLoginData wipes the stored encrypted login but returns false, so the web view
        // still loads that page.
        properties.setEncryptedProperty("internal/appdata", "chksumkey", "max");
        assertFalse(client.shouldOverrideUrlLoading(webView, site + "AuthenticationController/deleteLoginData"));
        assertEquals(PropertyManager.cKEY_NOT_EXIST, properties.getEncryptedProperty("internal/appdata", "chksumkey"));

        // Named paths open the native screens for info, push options and the win request scanner,
        // and are kept from the web view.
        assertTrue(client.shouldOverrideUrlLoading(webView, site + "infoscreen"));
        assertEquals(InfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(webView, site + "pushnotification"));
        assertEquals(GCMOptionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(webView, site + "showBarcodeScannerView"));
        assertEquals(WinRequestScannerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // tel: links open the dialer with the number and do not call it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0800123456"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0800123456", dial.getDataString());

        // An ordinary page stays in the web view and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, site + "lotto/normalschein"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theBasketCheckPageSendsTheDeviceNumber() throws Exception {
        // The registration id written here is the device number the basket check sends. The
        // request runs in the background, so the test waits until the server has recorded it.
        properties.setProperty("internal/appdata", "gcm.registrationid", "gcm-basket-device");
        client.onPageStarted(webView, site + "ShoppingBasketController/verifyBasket", null);
        TestSupport.idleUntil(() -> server.basketChecks().contains("gcm-basket-device"));
    }

    @Test
    public void aShakeOnABettingSlipCallsThePageAndVibrates() {
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);

        // An ordinary page registers no sensor listener; only a betting slip page turns shake
        // detection on.
        client.onPageStarted(webView, site + "spielen", null);
        client.onPageFinished(webView, site + "spielen");
        assertEquals(0, shadowOf(sensors).getListeners().size());

        String slip = site + "lotto/normalschein";
        client.onPageStarted(webView, slip, null);
        client.onPageFinished(webView, slip);
        // Finishing the slip page shows the quick shake banner through the page's script and
        // registers one accelerometer listener.
        assertEquals("javascript:gAppFunctions.showQuickshakeBanner();", lastUrl());
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // Robolectric's web view reports its last loadUrl as its URL, a real one the page's
        webView.loadUrl(slip);
        // Readings of 30, 25 and 20 count as a shake: the page is told and the device vibrates.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{30f, 25f, 20f}).build());
        assertEquals("javascript:gAppFunctions.deviceWasShaken();", lastUrl());
        assertTrue(shadowOf(vibrator).isVibrating());

        // paused with the activity, and off where the settings say so
        controller.pause();
        assertEquals(0, shadowOf(sensors).getListeners().size());
        properties.setProperty("internal/appdata", "user.quickshake.turnedoff", "true");
        controller.resume();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void aPageKeyAndATicketNumberOpenTheirPages() {
        // Page key 2 resolves through notification/pushnotificationpagekeys to /lotto/7/jackpot on
        // the state's domain.
        open(new Intent(TestSupport.context(), MainActivity.class).putExtra("pagekey", "2"));
        assertEquals(server.address() + "/lotto/7/jackpot", lastUrl());
        // A ticket number reaching the running activity is appended to GBN.7.winrequestpath on the
        // domain.
        controller.newIntent(new Intent(TestSupport.context(), MainActivity.class).putExtra("ticketNumber", "0012345600789012"));
        assertEquals(server.address() + "/lotto/7/gewinnabfrage?losnummer=0012345600789012", lastUrl());
        // an unknown page key opens the site
        open(new Intent(TestSupport.context(), MainActivity.class).putExtra("pagekey", "99"));
        assertEquals(site, lastUrl());
    }

    @Test
    public void theBaseActivitySwitchesScreensAndUrls() {
        // A screen name is turned into a class named after it with Activity appended, and that
        // class is started with FLAG_ACTIVITY_CLEAR_TOP as its only flag.
        main.switchToActivity("Info");
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, info.getFlags());
        Map<String, String> extras = new HashMap<>();
        extras.put("pagekey", "2");
        main.switchToActivity("Main", extras);
        assertEquals("2", shadowOf(main).getNextStartedActivity().getStringExtra("pagekey"));
        ShadowLog.clear();
        // For an unknown name nothing starts, and the class name that was tried is logged.
        main.switchToActivity("Unbekannt");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("de.dravafen.lottoapp.UnbekanntActivity")));

        // checkActivities makes starting an intent that no activity handles throw, so
        // switchToExternalUrl shows the error.activity.unfound text.
        shadowOf(main.getApplication()).checkActivities(true);
        main.switchToExternalUrl("https://partner.example/");
        assertEquals(properties.getProperty("strings/errors", "error.activity.unfound"), ShadowToast.getTextOfLatestToast());
    }
}
