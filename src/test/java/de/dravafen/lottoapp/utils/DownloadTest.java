/*
 * Runs DownloadManager and DownloadTask against the test backend. Tasks are queued with a shared
 * handler and run in order by execute. Each finished task adds a short line to seen, and the test
 * then checks that list and what the tasks wrote into PropertyManager. The cases cover: a queue
 * whose later tasks take their URLs from properties an earlier task stored; refetching by file
 * date; failures that are critical and empty the queue; the products download with credentials;
 * version notices; and registration followed by a token change. Every test starts from reset
 * singletons with federal state 7, so the GBN.7 keys are the ones in use.
 */
package de.dravafen.lottoapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import de.dravafen.lottoapp.TestSupport;
import de.dravafen.lottoapp.utils.interfaces.DownloadUIHandler;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private BackendServer server;
    private PropertyManager properties;
    private Context context;
    /**
     * JUnit creates a new test instance for every test method, so each test gets its own manager
     * and its queue never carries over.
     */
    private final DownloadManager manager = new DownloadManager();
    /** what the splash's handler would see: "ok 0", "error 1 critical" ... */
    private final List<String> seen = new ArrayList<>();

    /**
     * Shared by every queued task. Only the post-execute callbacks record anything, so seen grows
     * by exactly one line per finished task, which runQueue counts on.
     */
    private final DownloadUIHandler handler = new DownloadUIHandler() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Integer... aValues) {
        }

        @Override
        public void onPostExecuteSuccess(DownloadResult aResult) {
            // hasPendingDownloads is read while the callback runs, so " pending" marks a success
            // with more tasks still queued behind it; in a queue of three, only the last line
            // lacks it.
            seen.add("ok " + aResult.getStatusCode() + (manager.hasPendingDownloads() ? " pending" : ""));
        }

        @Override
        public void onPostExecuteError(DownloadResult aResult) {
            // The message is appended only when it is not empty, so a refusal shows the server's
            // text while a plain failure reads "error 1".
            seen.add("error " + aResult.getStatusCode() + (aResult.isCriticalDownload() ? " critical" : "")
                    + (aResult.getMessage().isEmpty() ? "" : " " + aResult.getMessage()));
        }
    };

    @Before
    public void setUp() throws Exception {
        properties = TestSupport.reset();
        context = TestSupport.context();
        server = TestSupport.startBackend();
        // Creates the GCMManager singleton for this test's context, since reset only cleared it.
        GCMManager.getInstance(context);
        // Federal state 7 selects the GBN.7 keys that the tasks below look up.
        properties.setProperty("internal/appdata", "user.federalstate.id", "7");
    }

    @After
    public void tearDown() {
        TestSupport.stopBackend(server);
    }

    /**
     * Every task gets the recording handler before it is added; a task without it would finish
     * without a line in seen, and runQueue would then time out.
     */
    private void queue(DownloadTask task) {
        task.addDownloadUIHandler(handler);
        manager.add(task);
    }

    /**
     * Checks that execute leaves the manager running, waits for the given number of callbacks,
     * then checks that it stopped. The count must match the tasks that will report, which after a
     * critical failure is fewer than those queued.
     */
    private void runQueue(int tasks) throws InterruptedException {
        manager.execute();
        assertTrue(manager.getExcecutionState());
        TestSupport.idleUntil(() -> seen.size() == tasks);
        assertFalse(manager.getExcecutionState());
    }

    /**
     * The first task of every chain: it fetches the base config from the URL that startBackend
     * stored and writes it into base/connectionpool.
     */
    private DownloadTask baseConfigTask() {
        return new DownloadTask(context, DownloadTask.cDOWNLOAD_TYPE_PROPERTIES,
                properties.getProperty("base/connectionpool", "base.config.location"), "base/connectionpool");
    }

    @Test
    public void aQueueStoresEachFileAndTheSecondTaskFindsItsUrlInTheFirst() throws Exception {
        queue(baseConfigTask());
        // This form names a file and key instead of a URL, so the task reads its URL from the
        // property the first task has just stored; the third task, built with six arguments and
        // false, writes into notification/pushnotificationpagekeys.
        queue(new DownloadTask(context, DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, "base/connectionpool",
                "GBN.7.config.location", "base/connectionpool"));
        queue(new DownloadTask(context, DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, "base/connectionpool",
                "GBN.7.pn.pagekeymappingurl", "notification/pushnotificationpagekeys", false));
        runQueue(3);

        // Status 0 is a full download; the first two still had tasks behind them, hence "
        // pending".
        assertEquals("[ok 0 pending, ok 0 pending, ok 0]", seen.toString());
        assertEquals(server.address() + "/lotto/7/", properties.getProperty("base/connectionpool", "GBN.7.siteurl"));
        assertEquals("/lotto/7/gewinnabfrage?losnummer=", properties.getProperty("base/connectionpool", "GBN.7.winrequestpath"));
        assertEquals("/lotto/7/jackpot", properties.getProperty("notification/pushnotificationpagekeys", "2"));
    }

    @Test
    public void anUnchangedFileIsNotFetchedAgainAndAChangedOneIs() throws Exception {
        queue(baseConfigTask());
        // The first run stores the file together with its date; the second, identical run reports
        // status 3, where the server found the file unchanged and nothing new was stored.
        runQueue(1);
        queue(baseConfigTask());
        seen.clear();
        runQueue(1);
        assertEquals("[ok 3]", seen.toString());

        File base = TestSupport.backendFiles.resolve("config/base.properties").toFile();
        // ${server} in the new content ends up as the server's address in the stored value, as the
        // last assertion shows.
        Files.write(base.toPath(), "GBN.7.siteurl=${server}/neu/\n".getBytes(StandardCharsets.UTF_8));
        // Moves the file's date 5 s forward, so it is newer than the stored date even if the write
        // landed within the same second; assertTrue catches a file system that refuses the change.
        assertTrue(base.setLastModified(base.lastModified() + 5000));
        queue(baseConfigTask());
        seen.clear();
        runQueue(1);
        // The changed file is downloaded in full again, so the status is back to 0.
        assertEquals("[ok 0]", seen.toString());
        assertEquals(server.address() + "/neu/", properties.getProperty("base/connectionpool", "GBN.7.siteurl"));
    }

    @Test
    public void aFileServedWithoutADateIsFetchedEachTime() throws Exception {
        AtomicInteger served = new AtomicInteger();
        // A plain JDK server whose handler sets no headers of its own and numbers its body per
        // request, so each fetch can be told apart.
        HttpServer undated = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        undated.createContext("/", exchange -> {
            byte[] body = ("GBN.7.siteurl=" + served.incrementAndGet() + "\n").getBytes(StandardCharsets.UTF_8);
            // Giving the exact length sends a fixed-length body, and close ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        undated.start();
        try {
            // The path mirrors the base config's, but the single context at "/" answers any path.
            String url = "http://localhost:" + undated.getAddress().getPort() + "/config/base.properties";
            for (int i = 1; i <= 2; i++) {
                queue(new DownloadTask(context, DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, url, "base/connectionpool"));
                seen.clear();
                runQueue(1);
                assertEquals("[ok 0]", seen.toString());
                // The stored value follows the loop count, 1 then 2, which shows that the second
                // run downloaded again instead of answering status 3.
                assertEquals(String.valueOf(i), properties.getProperty("base/connectionpool", "GBN.7.siteurl"));
            }
        } finally {
            // stop(0) does not wait for open exchanges; it sits in finally so the port is freed
            // even when an assertion fails.
            undated.stop(0);
        }
    }

    @Test
    public void aFailureWithoutAStoredDateIsCriticalAndDropsTheQueue() throws Exception {
        // A missing file with no date stored from an earlier run: this task fails and the base
        // config queued behind it never runs, so only one callback arrives.
        queue(new DownloadTask(context, DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, server.address() + "/config/missing.properties",
                "base/connectionpool"));
        queue(baseConfigTask());
        runQueue(1);
        // Status 1 is the failure, and this four-argument task marks it as critical.
        assertEquals("[error 1 critical]", seen.toString());
        assertFalse(manager.hasPendingDownloads());
        // cKEY_NOT_EXIST shows that the dropped base config task never stored its siteurl.
        assertEquals(PropertyManager.cKEY_NOT_EXIST, properties.getProperty("base/connectionpool", "GBN.7.siteurl"));

        // the six-argument task is never critical
        properties.setProperty("base/connectionpool", "missing.url", server.address() + "/config/missing.properties");
        // The URL is stored first, because this form reads it from base/connectionpool under
        // missing.url.
        queue(new DownloadTask(context, DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, "base/connectionpool", "missing.url",
                "notification/versionnotifications", false));
        seen.clear();
        runQueue(1);
        // Still status 1, but this time without " critical".
        assertEquals("[error 1]", seen.toString());
    }

    @Test
    public void theProductsDownloadSendsTheDeviceWithCredentialsAndARefusalCarriesTheMessage() throws Exception {
        // Supplies GBN.7.pn.getproductsurl and, as the refusal after GBN.7.pn.pushpassword is
        // changed shows, the push credentials.
        queue(baseConfigTask());
        runQueue(1);
        // The registration id that the products request sends; the server's devices() map is keyed
        // by it.
        properties.setProperty("internal/appdata", "gcm.registrationid", "gcm-device-1");
        // cTYPE_GCM_CONFIG_DOWNLOAD takes its URL from GBN.7.pn.getproductsurl and stores the
        // product list in notification/pushnotification.
        queue(new DownloadTask(context, DownloadTask.cTYPE_GCM_CONFIG_DOWNLOAD, "base/connectionpool",
                "GBN.7.pn.getproductsurl", "notification/pushnotification", false));
        seen.clear();
        runQueue(1);
        assertEquals("[ok 0]", seen.toString());
        assertTrue(server.devices().containsKey("gcm-device-1"));
        assertEquals("Jackpot-Hinweise", properties.getProperty("notification/pushnotification", "jackpot"));
        assertEquals("false", properties.getProperty("notification/pushnotification", "jackpot.active"));
        // Besides the product entries, the download marks push as initialized in internal/appdata.
        assertEquals("true", properties.getProperty("internal/appdata", "pn.initialized"));

        // A wrong password makes the server refuse; the result carries the server's message, which
        // the handler appends to the status.
        properties.setProperty("base/connectionpool", "GBN.7.pn.pushpassword", "wrong");
        queue(new DownloadTask(context, DownloadTask.cTYPE_GCM_CONFIG_DOWNLOAD, "base/connectionpool",
                "GBN.7.pn.getproductsurl", "notification/pushnotification", false));
        seen.clear();
        runQueue(1);
        assertEquals("[error 1 Die Zugangsdaten des Push-Dienstes sind ungültig.]", seen.toString());
    }

    @Test
    public void theVersionNoticesDecideWhetherThisVersionMayProceed() throws Exception {
        // One helper serves the whole test, and its answers follow each later setProperty, so it
        // reads notification/versionnotifications on every call.
        VersionNotificationHelper helper = new VersionNotificationHelper(context);
        assertFalse(helper.hasVersionNotifications());
        // With no notices at all, the app may proceed.
        assertTrue(helper.canProceed());

        // Notices are keyed by a version prefix; these assertions treat 2.0.0 as the running app's
        // version, so its .text notice counts.
        properties.setProperty("notification/versionnotifications", "2.0.0.text", "<b>Neu</b>");
        assertTrue(helper.hasVersionNotifications());
        assertEquals("<b>Neu</b>", helper.getNotificationText());
        assertTrue(helper.canProceed());
        // A text on its own does not block; proceed=false for the same version does.
        properties.setProperty("notification/versionnotifications", "2.0.0.proceed", "false");
        assertFalse(helper.canProceed());
        // notices for other versions do not concern this one
        properties.clearProperties("notification/versionnotifications");
        properties.setProperty("notification/versionnotifications", "1.9.0.text", "alt");
        // After the store is cleared, a notice for 1.9.0 alone leaves no notice for this version.
        assertFalse(helper.hasVersionNotifications());
    }

    @Test
    public void registrationStoresAnIdOnceAndATokenChangeReplacesIt() throws Exception {
        GCMManager gcm = GCMManager.getInstance(context);
        // Before registration the id reads NO_REGISTRATION_ID, and no device number is stored.
        assertEquals("NO_REGISTRATION_ID", gcm.getRegistrationId());
        assertEquals(PropertyManager.cKEY_NOT_EXIST, GCMManager.getDeviceNo(context));
        gcm.registerInBackground();
        // Registration runs in the background; idleUntil polls until the id is no longer the
        // placeholder.
        TestSupport.idleUntil(() -> !gcm.getRegistrationId().equals("NO_REGISTRATION_ID"));
        String id = gcm.getRegistrationId();
        // The same id is also stored as the device number.
        assertEquals(id, GCMManager.getDeviceNo(context));

        // The two config tasks store the GBN.7 settings that the token update needs, which
        // PushTest sets by hand instead.
        queue(baseConfigTask());
        queue(new DownloadTask(context, DownloadTask.cDOWNLOAD_TYPE_PROPERTIES, "base/connectionpool",
                "GBN.7.config.location", "base/connectionpool"));
        runQueue(2);
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onNewToken("gcm-new");
        // The server records the change as "old -> new", so this waits until the new token has
        // been reported against the earlier id.
        TestSupport.idleUntil(() -> server.tokenChanges().contains(id + " -> gcm-new"));

        // the next start registers again; a task queued behind it runs once it is done
        gcm.registerInBackground();
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, in order, so this latch counts down
        // only after the registration started above has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Registering again keeps the token delivered by onNewToken instead of replacing it.
        assertEquals("gcm-new", gcm.getRegistrationId());
    }
}
