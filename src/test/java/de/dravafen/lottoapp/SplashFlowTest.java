/*
 * Runs the splash screen through its start paths against a fresh local backend. The paths are: a
 * first start through the state chooser, a version notice that lets the app go on or closes it, no
 * network or a down backend, a failed optional download, an exclusive build, and the Play services
 * notice. launch starts the splash the way the launcher does and closes that notice.
 * waitForNextScreen then moves the main looper's clock on until the splash moves on. Tests change
 * what the server serves by editing files under TestSupport.backendFiles.
 */
package de.dravafen.lottoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.analytics.EventTracker;
import backend.BackendServer;
import de.dravafen.lottoapp.customviews.CustomSpinner;
import de.dravafen.lottoapp.stlg.R;
import de.dravafen.lottoapp.utils.PropertyManager;

@RunWith(RobolectricTestRunner.class)
public class SplashFlowTest {

    private BackendServer server;
    private PropertyManager properties;

    @Before
    public void setUp() throws Exception {
        properties = TestSupport.reset();
        server = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        EventTracker.getInstance(TestSupport.context()).stop();
        TestSupport.stopBackend(server);
    }

    /** The launcher's start of the splash; the notice that Google Play services are missing is closed. */
    static StartScreenActivity launch() {
        // The intent comes from the package manager, so the check also proves that the manifest
        // makes the splash the launch screen.
        Intent launcher = TestSupport.context().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.context().getPackageName());
        assertEquals(StartScreenActivity.class.getName(), launcher.getComponent().getClassName());
        StartScreenActivity splash = Robolectric.buildActivity(StartScreenActivity.class, launcher).setup().get();
        Dialog playServices = ShadowDialog.getLatestDialog();
        // The notice may not appear at all. Only one still showing is cancelled, because while it
        // shows the splash holds its navigation, as the last test shows.
        if (playServices != null && playServices.isShowing()) playServices.cancel();
        return splash;
    }

    /** Lets time pass until the splash opens a screen, shows a dialog or closes. */
    static Intent waitForNextScreen(Activity splash) throws InterruptedException {
        // Intents are gathered inside the loop because getNextStartedActivity hands each one out
        // once. The first one is the result, and null means a dialog or finish ended the wait.
        List<Intent> started = new ArrayList<>();
        TestSupport.idleUntil(() -> {
            // Each check moves the clock on 200 ms, so the splash's timers fire while its
            // background downloads go on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) started.add(next);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog, such as the version notice, ends the wait as a dialog.
            return !started.isEmpty() || splash.isFinishing() || (dialog instanceof AlertDialog && dialog.isShowing());
        });
        return started.isEmpty() ? null : started.get(0);
    }

    /**
     * Joins the events field of every upload the server received, so one text check can span
     * several uploads.
     */
    private String trackedTexts() {
        StringBuilder texts = new StringBuilder();
        for (java.util.Map<String, String> upload : server.uploads()) texts.append(upload.get("events"));
        return texts.toString();
    }

    @Test
    public void aFirstStartChoosesTheStateThenDownloadsAllAndOpensTheMainSite() throws Exception {
        StartScreenActivity splash = launch();
        Intent chooser = waitForNextScreen(splash);
        // On a first start the splash writes the state config location for GBN 7 from the base
        // config, opens the chooser and finishes itself.
        assertEquals(ChooseFedStateActivity.class.getName(), chooser.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(server.address() + "/config/state.properties?gbn=7",
                properties.getProperty("base/connectionpool", "GBN.7.config.location"));
        // Tracking runs in the background, so the test waits for both event texts; the app's
        // version is sent in the revenue field.
        TestSupport.idleUntil(() -> trackedTexts().contains("STLG - App-Aufruf [vir.]")
                && trackedTexts().contains("STLG - App-Version Hybrid-App"));
        assertTrue(trackedTexts().contains("\"revenue\":\"2.0.0\""));

        ChooseFedStateActivity choose = Robolectric.buildActivity(ChooseFedStateActivity.class, chooser).setup().get();
        CustomSpinner spinner = choose.findViewById(R.id.fedStateSpinner);
        // The spinner lists all 16 entries of the state mapping.
        assertEquals(16, spinner.getCount());
        spinner.setSelection("Hessen");
        // Confirming Hessen stores its id 7 and its name and marks the configuration done; the
        // chooser then starts the splash again.
        choose.findViewById(R.id.confirmButton).performClick();
        assertEquals("7", properties.getProperty("internal/appdata", "user.federalstate.id"));
        assertEquals("Hessen", properties.getProperty("internal/appdata", "user.federalstate.name"));
        assertEquals("true", properties.getProperty("internal/appdata", "user.configuration.done"));
        Intent again = shadowOf(choose).getNextStartedActivity();
        assertEquals(StartScreenActivity.class.getName(), again.getComponent().getClassName());

        // The registration id is set before the second launch so that the splash's push
        // registration has a device to send.
        properties.setProperty("internal/appdata", "gcm.registrationid", "gcm-splash-device");
        splash = launch();
        ImageView logo = splash.findViewById(R.id.lottoLogo);
        // With state 7 chosen, the splash shows that state's logo.
        assertEquals(R.drawable.lotto_logo_gbn_7, shadowOf(logo.getDrawable()).getCreatedFromResId());
        Intent main = waitForNextScreen(splash);
        TextView info = splash.findViewById(R.id.downloadInfo);
        assertEquals("Daten werden geladen...", info.getText().toString());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main site opens in a new task that clears the old one, so back from it does not
        // return to the splash.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
        // The site URL and the domain are built from the server's address and the state id.
        assertEquals(server.address() + "/lotto/7/", properties.getProperty("internal/appdata", "user.federalstate.siteurl"));
        assertEquals(server.address(), properties.getProperty("internal/appdata", "user.federalstate.domain"));
        assertTrue(server.devices().containsKey("gcm-splash-device"));
        // The push product names and page keys were downloaded as part of the same start.
        assertEquals("Lotto 6aus49 Gewinnzahlen", properties.getProperty("notification/pushnotification", "gewinnzahlen"));
        assertEquals("/lotto/7/gewinnzahlen", properties.getProperty("notification/pushnotificationpagekeys", "1"));
    }

    private void configureHessen() {
        properties.setProperty("internal/appdata", "user.federalstate.id", "7");
        properties.setProperty("internal/appdata", "user.configuration.done", "true");
    }

    /**
     * Writes the notice the server serves for version 2.0.0: its text and whether this version may
     * go on.
     */
    private void versionNotice(boolean proceed) throws Exception {
        Files.write(TestSupport.backendFiles.resolve("config/versionnotifications.properties"),
                ("2.0.0.text=<b>Neue Funktionen</b>\n2.0.0.proceed=" + proceed + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aVersionNoticeLetsThisVersionProceedOrClosesTheApp() throws Exception {
        configureHessen();
        versionNotice(true);
        StartScreenActivity splash = launch();
        // A notice stops the splash on a dialog, and no screen is opened.
        assertNull(waitForNextScreen(splash));
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The single neutral button reads Weiter when the version may go on and opens the main
        // site. Otherwise it reads App Schließen, finishes the splash and opens nothing.
        Button button = notice.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Weiter", button.getText().toString());
        button.performClick();
        // The click's work is posted, so the looper runs before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        versionNotice(false);
        splash = launch();
        assertNull(waitForNextScreen(splash));
        notice = (AlertDialog) ShadowDialog.getLatestDialog();
        button = notice.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("App Schließen", button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkOrAfterACriticalFailureTheOfflineScreenOpens() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the splash opens the offline screen during launch, before any
        // time passes.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartScreenActivity splash = launch();
        Intent offline = shadowOf(splash).getNextStartedActivity();
        assertEquals(OfflineActivity.class.getName(), offline.getComponent().getClassName());

        OfflineActivity screen = Robolectric.buildActivity(OfflineActivity.class, offline).setup().get();
        // The offline screen shows the error.offline text, and its retry button starts the splash
        // again.
        assertEquals(properties.getProperty("strings/errors", "error.offline"),
                ((TextView) screen.findViewById(R.id.offlineText)).getText().toString());
        screen.findViewById(R.id.retryButton).performClick();
        assertEquals(StartScreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // first start with the backend down: the base config is critical
        shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        server.stop();
        splash = launch();
        offline = waitForNextScreen(splash);
        assertEquals(OfflineActivity.class.getName(), offline.getComponent().getClassName());
    }

    @Test
    public void aFailedNonCriticalDownloadGoesOnToTheMainSite() throws Exception {
        configureHessen();
        StartScreenActivity splash = launch();
        assertEquals(MainActivity.class.getName(), waitForNextScreen(splash).getComponent().getClassName());

        // Removing the page keys file makes one download fail. It is not critical, so the splash
        // still opens the main site and shows the error.download.uncritical toast.
        Files.delete(TestSupport.backendFiles.resolve("config/pagekeys.properties"));
        splash = launch();
        assertEquals(MainActivity.class.getName(), waitForNextScreen(splash).getComponent().getClassName());
        assertEquals(properties.getProperty("strings/errors", "error.download.uncritical"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExclusiveBuildConfiguresItselfAndSkipsTheChooser() throws Exception {
        // With config.exclusive set, the splash stores state 7, Hessen and a finished
        // configuration itself during launch, and goes straight to the main site.
        properties.setProperty("internal/appdata", "config.exclusive", "true");
        StartScreenActivity splash = launch();
        assertEquals("7", properties.getProperty("internal/appdata", "user.federalstate.id"));
        assertEquals("Hessen", properties.getProperty("internal/appdata", "user.federalstate.name"));
        assertEquals("true", properties.getProperty("internal/appdata", "user.configuration.done"));
        assertEquals(MainActivity.class.getName(), waitForNextScreen(splash).getComponent().getClassName());
    }

    @Test
    public void whileThePlayServicesNoticeShowsTheSplashHoldsItsNavigation() throws Exception {
        configureHessen();
        // Built by hand and, unlike launch, the Play services notice is left open.
        Intent launcher = new Intent(TestSupport.context(), StartScreenActivity.class);
        StartScreenActivity splash = Robolectric.buildActivity(StartScreenActivity.class, launcher).setup().get();
        Dialog playServices = ShadowDialog.getLatestDialog();
        assertNotNull(playServices);
        assertTrue(playServices.isShowing());
        // Fifty steps of 200 ms move the looper's clock on ten seconds, with short real sleeps for
        // background work. In all that time the splash neither opens a screen nor finishes.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // the user dismisses the notice: the held navigation goes on
        playServices.cancel();
        assertEquals(MainActivity.class.getName(), waitForNextScreen(splash).getComponent().getClassName());
    }
}
