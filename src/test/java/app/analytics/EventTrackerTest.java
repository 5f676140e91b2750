/*
 * Runs the event tracker under Robolectric against a local backend and checks what reaches the
 * collection endpoint. Each test resets shared state through TestSupport, takes a fresh tracker
 * and watches its private directories: queued events sit as chunk files under pending, and a chunk
 * whose upload failed stays under sending. Consent, enabling, stop and restart, 403, 410 and 500
 * answers, refused connections and an empty account key are driven through the tracker's public
 * calls, and uploads are read back from the backend's record or from a throwaway HTTP server.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import de.dravafen.lottoapp.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    /**
     * Replaced in the refused-connection test by a new server on the same port, so tearDown stops
     * whichever is current.
     */
    private BackendServer server;
    /**
     * Reassigned after each TestSupport.reset within a test, so tearDown stops the latest
     * instance.
     */
    private EventTracker tracker;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = TestSupport.context();
        server = TestSupport.startBackend();
        // The one-second interval set in the refused-connection test is cleared here, before the
        // tracker is made.
        System.clearProperty("tracker.defaultIntervalSeconds");
        tracker = EventTracker.getInstance(context);
    }

    @After
    public void tearDown() {
        tracker.stop();
        TestSupport.stopBackend(server);
        // Cleared so the next tracker reads the file's retry values again, as TrackerConfig looks
        // them up on every call.
        System.clearProperty("tracker.initialRetryDelay");
        System.clearProperty("tracker.maxAttempts");
    }

    /** Waits up to 15 s for the condition. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 150 checks 100 ms apart make the 15 s; the condition is tested once more afterwards so a
        // last-moment success still passes.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** Starts the tracker and lets its start-up send pass, so that what is tracked next stays pending. */
    private void startAndSettle(String accountKey) throws InterruptedException {
        tracker.startWithAppCode(accountKey);
        // The directory's existence signals that the storage is in place; the half second after it
        // is a fixed allowance.
        waitFor(() -> trackerDir("pending").isDirectory());
        Thread.sleep(500);
    }

    private File trackerDir(String name) {
        // Mode 0 is Context.MODE_PRIVATE; pending and sending are subdirectories here.
        return new File(context.getDir("com.etracker.tracking", 0), name);
    }

    private boolean pendingHasEvents() {
        File[] chunks = trackerDir("pending").listFiles();
        // listFiles is null when the directory is missing; only the first chunk's size is checked.
        return chunks != null && chunks.length > 0 && chunks[0].length() > 0;
    }

    private boolean nothingLeftToSend() {
        File[] chunks = trackerDir("pending").listFiles();
        // An absent pending directory also counts as empty.
        return (chunks == null || chunks.length == 0) && !trackerDir("sending").exists();
    }

    private JSONArray events(int upload) throws Exception {
        // events holds the chunk's JSON array as text; upload is the zero-based index into the
        // server's record.
        return new JSONArray(server.uploads().get(upload).get("events"));
    }

    @Test
    public void grantedEventsReachTheEndpointWithTheirTextsAndClientInfo() throws Exception {
        tracker.setConsentState(ConsentState.Granted);
        startAndSettle("lotto-stlg-app");
        tracker.trackAction("Startseite", "Bereich");
        // The asserts below trace the first four arguments to transactionId, revenue, tax and
        // shippingCost.
        tracker.trackTransaction("Kategorie", "2.0.0", "Android", "5", null, null);
        tracker.flush();

        waitFor(() -> server.uploads().size() == 1);
        // Each upload carries the account key as et and a 32-character user id.
        assertEquals("lotto-stlg-app", server.uploads().get(0).get("et"));
        assertEquals(32, server.uploads().get(0).get("user_id").length());
        JSONArray events = events(0);
        // Both events go in one upload, in tracking order.
        assertEquals(2, events.length());
        JSONObject action = events.getJSONObject(0);
        assertEquals("action", action.getString("type"));
        assertEquals("Startseite", action.getJSONObject("payload").getString("action"));
        assertEquals("Bereich", action.getJSONObject("payload").getString("label"));
        JSONObject clientInfo = action.getJSONObject("payload").getJSONObject("clientInfo");
        assertEquals("2.0.0", clientInfo.getString("appVersion"));
        assertEquals("2.0.0", clientInfo.getString("versionInfo"));
        assertEquals("Android", clientInfo.getString("osName"));
        JSONObject transaction = events.getJSONObject(1).getJSONObject("payload");
        assertEquals("Kategorie", transaction.getString("transactionId"));
        assertEquals("2.0.0", transaction.getString("revenue"));
        assertEquals("Android", transaction.getString("tax"));
        assertEquals("5", transaction.getString("shippingCost"));
    }

    @Test
    public void withoutConsentOrWhileDisabledNothingIsQueued() throws Exception {
        // No consent state is set before the first track, so it runs with the tracker's initial
        // consent.
        startAndSettle("lotto-stlg-app");
        tracker.trackAction("unknown consent", null);
        tracker.setConsentState(ConsentState.Denied);
        tracker.trackAction("denied", null);
        tracker.setConsentState(ConsentState.Granted);
        tracker.setEnabled(false);
        tracker.trackAction("disabled", null);
        tracker.setEnabled(true);
        tracker.trackAction("granted", null);
        tracker.flush();

        waitFor(() -> server.uploads().size() == 1);
        JSONArray events = events(0);
        // Of four actions only the one tracked with consent granted and the tracker enabled
        // arrives.
        assertEquals(1, events.length());
        assertEquals("granted", events.getJSONObject(0).getJSONObject("payload").getString("action"));
    }

    @Test
    public void eventsQueuedBeforeAStopAreSentAfterTheNextStart() throws Exception {
        tracker.setConsentState(ConsentState.Granted);
        startAndSettle("lotto-stlg-app");
        tracker.trackAction("vor dem Stopp", null);
        // Waiting for the chunk file shows the event was on disk before stop, so the later send
        // comes from storage.
        waitFor(this::pendingHasEvents);
        tracker.stop();
        assertTrue(server.uploads().isEmpty());

        // Started again without settling, so the flush sends the chunk kept from before the stop.
        tracker.startWithAppCode("lotto-stlg-app");
        tracker.flush();
        waitFor(() -> server.uploads().size() == 1);
        assertEquals("vor dem Stopp", events(0).getJSONObject(0).getJSONObject("payload").getString("action"));
    }

    @Test
    public void aForbiddenAnswerStopsSendingUntilTheNextProcessAndGoneForGood() throws Exception {
        // 403: an account the endpoint does not know
        tracker.setConsentState(ConsentState.Granted);
        startAndSettle("unknown-account");
        tracker.trackAction("abgelehnt", null);
        waitFor(this::pendingHasEvents);
        tracker.flush();
        // Both directories empty means the rejected chunk was dropped, not kept for a retry.
        waitFor(this::nothingLeftToSend);
        tracker.trackAction("nach 403", null);
        tracker.flush();
        tracker.stop();
        // Neither the rejected event nor the one tracked after the 403 reached the server.
        assertTrue(server.uploads().isEmpty());

        // the next process sends again
        TestSupport.reset();
        tracker = EventTracker.getInstance(context);
        tracker.startWithAppCode("lotto-stlg-app");
        tracker.trackAction("neuer Prozess", null);
        tracker.flush();
        waitFor(() -> server.uploads().size() == 1);
        tracker.stop();

        // 410: a closed account disables the tracker, and that is stored
        TestSupport.reset();
        tracker = EventTracker.getInstance(context);
        startAndSettle("lotto-closed-app");
        tracker.trackAction("geschlossen", null);
        waitFor(this::pendingHasEvents);
        tracker.flush();
        waitFor(this::nothingLeftToSend);
        tracker.stop();

        TestSupport.reset();
        tracker = EventTracker.getInstance(context);
        // A valid account key in the next instance, yet the stored disabled state keeps this event
        // from being queued or sent.
        tracker.startWithAppCode("lotto-stlg-app");
        tracker.trackAction("nach 410", null);
        tracker.flush();
        // The fixed second gives a send time to happen; the count stays at the upload from the
        // middle part of the test.
        Thread.sleep(1000);
        assertEquals(1, server.uploads().size());
        assertFalse(pendingHasEvents());
    }

    /**
     * An endpoint that answers every upload with 500 and keeps when each came and its body (less
     * the boundary); the tracker, started anew, sends to it.
     */
    private HttpServer startFailingEndpoint(List<Long> times, List<String> bodies) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The boundary differs per request, so cutting it out lets repeated uploads of one
                // chunk compare equal; 9 is the length of "boundary=", so "multipart/form-data;
                // boundary=abc" yields abc.
                bodies.add(body.replace(type.substring(type.indexOf("boundary=") + 9), ""));
            }
            times.add(System.currentTimeMillis());
            // Length -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // Set before the tracker is rebuilt, so its configuration sends here instead of to the
        // backend.
        System.setProperty("tracker.endpointBase", "http://localhost:" + failing.getAddress().getPort());
        TestSupport.reset();
        tracker = EventTracker.getInstance(context);
        tracker.setConsentState(ConsentState.Granted);
        return failing;
    }

    @Test
    public void aFailedUploadIsRetriedWithAGrowingDelayWithTheSameChunk() throws Exception {
        List<Long> times = new CopyOnWriteArrayList<>();
        List<String> bodies = new CopyOnWriteArrayList<>();
        // With this setting the asserts below expect the first retry between 2.5 s and 4.5 s after
        // the first attempt.
        System.setProperty("tracker.initialRetryDelay", "2");
        HttpServer failing = startFailingEndpoint(times, bodies);
        try {
            tracker.startWithAppCode("lotto-stlg-app");
            tracker.trackAction("wiederholt", null);
            tracker.flush();
            waitFor(() -> times.size() == 1);
            // a retry sends the chunk left in sending once new events are pending
            tracker.trackAction("danach", null);
            waitFor(() -> times.size() == 3);
        } finally {
            failing.stop(0);
        }
        // The second gap must be at least 3.5 s and longer than the first, so the delay grows per
        // attempt.
        long firstDelay = times.get(1) - times.get(0);
        long secondDelay = times.get(2) - times.get(1);
        assertTrue("first retry after " + firstDelay, firstDelay >= 2500 && firstDelay < 4500);
        assertTrue("second retry after " + secondDelay, secondDelay >= 3500 && secondDelay > firstDelay);
        // All three bodies match, so each retry resends the first chunk unchanged, and the later
        // event is absent from it.
        assertEquals(bodies.get(0), bodies.get(1));
        assertEquals(bodies.get(0), bodies.get(2));
        assertTrue(bodies.get(0).contains("wiederholt"));
        assertFalse(bodies.get(0).contains("danach"));
    }

    @Test
    public void afterAnAbortedBatchTheNextBatchIsRetriedAgain() throws Exception {
        List<Long> times = new CopyOnWriteArrayList<>();
        List<String> bodies = new CopyOnWriteArrayList<>();
        System.setProperty("tracker.initialRetryDelay", "1");
        // With one attempt allowed, the batch ends once its retry fails, as the wait below checks.
        System.setProperty("tracker.maxAttempts", "1");
        HttpServer failing = startFailingEndpoint(times, bodies);
        try {
            tracker.startWithAppCode("lotto-stlg-app");
            tracker.trackAction("erster", null);
            tracker.flush();
            waitFor(() -> times.size() == 1);
            tracker.trackAction("zweiter", null);
            // the retry fails too: more than one failure aborts the first batch
            waitFor(() -> times.size() == 2 && !trackerDir("sending").exists());
            // The flush uploads the pending chunk holding zweiter as a new batch.
            tracker.flush();
            waitFor(() -> times.size() == 3);
            // the second batch failed once, so it is retried
            tracker.trackAction("dritter", null);
            waitFor(() -> times.size() == 4);
        } finally {
            failing.stop(0);
        }
        // Bodies 2 and 3 are the second batch's upload and its retry, so the aborted batch did not
        // stop later retries.
        assertTrue(bodies.get(2).contains("zweiter"));
        assertEquals(bodies.get(2), bodies.get(3));
    }

    @Test
    public void aRefusedConnectionIsRetriedAndPeriodicSendingGoesOn() throws Exception {
        // The greedy pattern strips everything through the last colon, so "host:8080" leaves 8080.
        int port = Integer.parseInt(server.address().replaceAll(".*:", ""));
        server.stop();
        System.setProperty("tracker.initialRetryDelay", "1");
        // A one-second interval lets the periodic send run without a flush.
        System.setProperty("tracker.defaultIntervalSeconds", "1");
        tracker.setConsentState(ConsentState.Granted);
        startAndSettle("lotto-stlg-app");
        tracker.trackAction("ohne Verbindung", null);
        // the periodic send finds no server
        waitFor(() -> trackerDir("sending").exists());
        Thread.sleep(500);

        // Same port, same backend files, so the tracker's configured address works again.
        server = new BackendServer(port, TestSupport.backendFiles.toFile());
        server.start();
        tracker.trackAction("wieder verbunden", null);
        // First the retried chunk from before the outage, then the new event's chunk.
        waitFor(() -> server.uploads().size() == 2);
        assertEquals("ohne Verbindung", events(0).getJSONObject(0).getJSONObject("payload").getString("action"));
        assertEquals("wieder verbunden", events(1).getJSONObject(0).getJSONObject("payload").getString("action"));
    }

    @Test
    public void anEmptyAccountKeyIsRefused() {
        try {
            // An empty key fails at once; the exception's message names the parameter.
            tracker.startWithAppCode("");
            fail("an empty account key was accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("appCode", expected.getMessage());
        }
    }
}
