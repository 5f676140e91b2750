/*
 * Collects analytics events as JSON lines in numbered chunk files and uploads them in batches as
 * multipart HTTP POSTs. Public track methods check the started, enabled and server-disabled flags
 * and consent, then hand each event to a single-thread operation queue, which stamps it and
 * appends it to the newest pending chunk. The same queue renames the whole pending folder into a
 * sending folder. A separate sending thread posts each chunk and deletes it once handled, and
 * failures get backoff retries through a scheduler thread. A start method must run before events
 * are accepted, and stop shuts the three executors down. Consent state and the server's disable
 * flag are stored in SharedPreferences and read back by the constructor.
 */
package app.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import client.ClientInfo;
import settings.TrackerConfig;
import events.TrackerEvent;
import products.ProductEvent;
import products.ProductPayload;
import interaction.ActionEvent;
import interaction.ActionPayload;
import interaction.ScreenEvent;
import interaction.ScreenPayload;
import transaction.TransactionEvent;
import transaction.TransactionPayload;
import ecommerce.Product;

/**
 * Process-wide singleton obtained through getInstance. pendingChunks and eventsInChunk are read
 * and changed by tasks on the operation queue's single thread, so those tasks never race each
 * other. The retry counters are updated by sendChunks on the sending thread.
 */
public final class EventTracker {

    /**
     * Static so that the static writeMultipartField can read it; it is assigned in the
     * constructor.
     */
    private static TrackerConfig config;
    private final String logTag;

    private final Context context;

    /**
     * Consecutive failed uploads in the current sending batch; reset to zero after a success or
     * when a batch is abandoned.
     */
    private int failedAttempts;
    /**
     * Delay before the next retry; starts at the configured initial delay and grows by half on
     * each failure.
     */
    private int retryDelaySeconds;
    /**
     * Period between automatic sends; zero turns off the periodic schedule because
     * scheduleSendChunksAfter ignores delays of zero or less.
     */
    private int intervalSeconds;
    /**
     * Pending chunk files in name order, oldest first; the last one is the chunk new events are
     * appended to.
     */
    private LinkedList<File> pendingChunks;
    /**
     * Number of events, one per line, already written to the last pending chunk.
     */
    private int eventsInChunk;

    private String appCode;
    private String userId; // user id sent with every chunk
    private String endpointUrl; // events post url
    private ClientInfo clientInfo;
    private String userAgent; // user agent string to be sent along with every sent event

    /**
     * Volatile because track calls read it on whatever thread the app calls from.
     */
    private volatile ConsentState consentState;
    private volatile boolean active;
    private volatile boolean started;
    /**
     * A 403 or a "Permission denied" socket error sets this only in memory; only a 410 also stores
     * it.
     */
    private volatile boolean serverDisabled; // flag to disable sending once the server has rejected this device

    private ExecutorService sendingQueue; // executor thread to send events
    /**
     * Package-private so DelayedSendTask can submit work to it.
     */
    ExecutorService operationQueue; // executor thread to enqueue events
    private ScheduledExecutorService scheduler; // scheduler to delay event sending

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile EventTracker instance;

    @SuppressLint("ApplySharedPref")
    protected EventTracker(Context context) {
        this.context = context;
        config = TrackerConfig.get();
        logTag = config.getLogTag();

        SharedPreferences prefs = context.getSharedPreferences(config.getPrefsName(), Context.MODE_PRIVATE);
        // An absent key yields Unknown, so events are dropped until consent is set.
        consentState = ConsentState.valueOf(prefs.getString(config.getConsentStateKey(), ConsentState.Unknown.name()));
        ConsentState.valueOf(prefs.getString(config.getLegacyConsentKey(), ConsentState.Unknown.name()));
        prefs.getString(config.getUserIdKey(), "");

        started = false;
        active = true;
        // Once a 410 response has stored the flag, it survives restarts and startTracker refuses
        // to start.
        serverDisabled = prefs.getBoolean(config.getDisabledKey(), false);
    }

    /**
     * True only when the tracker was started, is enabled through setEnabled, and has not been
     * disabled by the server; the same message is logged for each failing reason.
     */
    private boolean isReady() {
        if (started && active && !serverDisabled) return true;
        Log.d(logTag, "Tracker not started. Ignoring event.");
        return false;
    }

    private boolean isGranted() {
        return consentState == ConsentState.Granted;
    }

    /**
     * Granted and NotRequired let events through; Unknown and Denied drop them outright rather
     * than holding them until consent changes.
     */
    private boolean hasConsent() {
        if (consentState != ConsentState.Granted && consentState != ConsentState.NotRequired) {
            Log.d(logTag, "Tracking not granted. Ignoring event.");
            return false;
        }
        return true;
    }



    /**
     * Turns all pending chunks into one sending batch by renaming the pending folder to the
     * sending folder. Returns false when nothing is pending or a file step fails. If a sending
     * folder still exists, the pending chunks stay where they are and true is returned, so the
     * caller resends the unfinished batch.
     */
    private boolean movePendingToSending() {
        if (pendingChunks.size() == 0) return false;
        final File destination = getSendingDir();
        if (destination.exists()) {
            Log.d(logTag, "movePendingToSending: existing sending folder, nothing to do");
            return true;
        }
        final File source = getPendingDir();
        if (!source.renameTo(destination)) {
            Log.e(logTag, "movePendingToSending: cannot rename " + source + " to " + destination);
            return false;
        }
        // The rename removed the pending folder, so it must exist again before createNextChunk
        // makes new files in it.
        if (!source.mkdirs()) {
            Log.e(logTag, "movePendingToSending: cannot recreate " + source);
            return false;
        }
        // The moved files no longer count as pending, so the next event starts a fresh chunk
        // numbered from zero.
        pendingChunks.clear();
        eventsInChunk = 0;
        return true;
    }

    /**
     * commit writes synchronously, so the flag is on disk before sendChunk returns.
     */
    @SuppressLint("ApplySharedPref")
    private void saveDisabledFlag() {
        SharedPreferences prefs = context.getSharedPreferences(config.getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(config.getDisabledKey(), serverDisabled);
        editor.commit();
    }

    /**
     * Stores the consent name synchronously; the constructor reads it back with valueOf.
     */
    @SuppressLint("ApplySharedPref")
    private void saveConsentState() {
        SharedPreferences prefs = context.getSharedPreferences(config.getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(config.getConsentStateKey(), consentState.name());
        editor.commit();
    }

    /**
     * Posts one DelayedSendTask to the scheduler. Nothing is scheduled once the server has
     * disabled the tracker, or for a delay of zero or less, which ends both the retry chain and
     * the periodic chain.
     */
    private void scheduleSendChunksAfter(long seconds, boolean repeat) {
        if (serverDisabled || seconds <= 0) return;
        scheduler.schedule(new DelayedSendTask(this, repeat), seconds, TimeUnit.SECONDS);
        Log.d(logTag, "scheduleSendChunksAfter called, seconds = " + seconds + ", repeat = " + repeat);
    }

    /**
     * Uploads one chunk and returns true when the chunk should be deleted: on 200, on 400
     * (rejected data is not retried), and on 403 or 410, which also disable further sending. Other
     * statuses and I/O errors return false, so sendChunks backs off and retries.
     */
    private boolean sendChunk(File chunk) {
        if (serverDisabled) {
            return true; // return true to avoid backoff
        }
        BufferedReader reader = null;
        StringBuilder json = new StringBuilder();
        // Each chunk line is one event JSON, so joining the lines with commas inside brackets
        // forms a JSON array. Lines A and B give [A,B], and an empty file gives [].
        json.append("[");
        try {
            reader = new BufferedReader(new FileReader(chunk));
            for (String line; (line = reader.readLine()) != null; ) {
                // A length above one means something already follows the opening bracket, so a
                // separator is needed.
                if (json.length() > 1) json.append(",");
                json.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {try {reader.close();} catch (IOException ignored) {} }
        }
        json.append("]");

        Log.d(logTag, json.toString());

        URL url;
        HttpURLConnection connection = null;
        PrintWriter writer = null;
        OutputStream output = null;

        // The boundary only has to be absent from the body; the hex form of the current
        // milliseconds is used.
        final String boundary = Long.toHexString(System.currentTimeMillis()); // boundary from current time

        try {

            url = new URL(endpointUrl);

            Log.d(logTag, "sendChunk: POST " + url);

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(60000); // 1 minute
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            try {
                output = connection.getOutputStream();
                writer = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8), true);
                // Send data
                writeMultipartField(writer, boundary, "et", appCode, null);
                // The form carries three parts: the app code as "et", the user id, and the event
                // array typed as JSON.
                writeMultipartField(writer, boundary, "user_id", userId, null);
                writeMultipartField(writer, boundary, "events", json.toString(), "application/json");
                // End of multipart/form-data.
                writer.append("--").append(boundary).append("--").append(config.getLineSeparator());
            } finally {
                // An IOException reaches the handlers below, so the attempt counts as failed and
                // is retried.
                if (writer != null) writer.close();
            }

            // Blocks until the reply arrives; its IOExceptions land in the catch blocks below.
            int status = connection.getResponseCode();
            Log.d(logTag, "sendChunk: status " + status);

            switch (status) {
                // 410 is stored, so the constructor restores the disabled state on later launches.
                case 410:
                    // 410 - Gone
                    serverDisabled = true;
                    saveDisabledFlag(); // make sure this is saved
                    return true; // return true to avoid backoff
                // 403 disables only in memory, so a new process reads the stored flag and may send
                // again.
                case 403:
                    // 403 - Forbidden
                    serverDisabled = true;
                    return true; // return true to avoid backoff
                // A 400 is treated like success, so the chunk is deleted instead of retried.
                case 400:
                case 200:
                    return true;
                // Any other status counts as a failed attempt.
                default:
                    return false;
            }

        } catch (SocketException e) {
            // This message disables sending in memory. The retry that sendChunks then requests is
            // dropped by scheduleSendChunksAfter, because the tracker is now disabled.
            if ("Permission denied".equals(e.getMessage())) {
                serverDisabled = true;
            }
            Log.d(logTag, "sendChunk: " + e.getMessage(), e);
            return false;
        } catch (IOException e) {
            Log.d(logTag, "sendChunk: " + e.getMessage(), e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }


    }

    /**
     * Runs on the sending thread over the sending folder, oldest chunk first. Each success deletes
     * the chunk and resets the backoff. A failure either schedules a retry and returns, leaving
     * the folder in place for the retry to resend, or, past the attempt limit, abandons the batch.
     */
    private void sendChunks(boolean repeat) {
        final File chunkSource = getSendingDir();

        LinkedList<File> chunks = listChunks(chunkSource);

        while(chunks.size() > 0) {

            File chunk = chunks.getFirst();

            Log.d(logTag, "sendChunks: sending " + chunk);

            if (sendChunk(chunk)) {
                Log.d(logTag, "sendChunks: deleting " + chunk);
                if(!deleteChunk(chunk))
                    Log.e(logTag, "sendChunks: unable to delete " + chunk);
                chunks.removeFirst();
                failedAttempts = 0;
                retryDelaySeconds = config.getInitialRetryDelay();
            } else {
                Log.d(logTag, "sendChunks: attempt failed");
                failedAttempts++;
                // With a limit of 3, failures 1 to 3 schedule retries and the fourth drops the
                // remaining chunks.
                if(failedAttempts > config.getMaxAttempts()) {
                    Log.w(logTag, "sendChunks: reached maximum number of attempts. aborting...");
                    // A later batch starts counting its own failures from zero.
                    failedAttempts = 0;
                    break;
                } else {
                    // The compound assignment truncates back to int, so 10 becomes 15, then 22,
                    // then 33. Growth stops once the delay reaches the maximum, though the last
                    // step may go past it.
                    if(retryDelaySeconds < config.getMaxRetryDelay())
                        retryDelaySeconds *= 1.5;
                    // schedule a new task
                    Log.d(logTag, "sendChunks: waiting " + retryDelaySeconds + " seconds before retrying");
                    // The retry goes through sendPendingChunks, whose movePendingToSending finds
                    // the sending folder still present and resubmits this method. Passing repeat
                    // along lets the periodic chain continue after the batch.
                    scheduleSendChunksAfter(retryDelaySeconds, repeat);
                    return;
                }
            }

        }

        // Reached after every chunk was handled, or after an abandon, in which case the unsent
        // chunks are deleted here.
        for(File chunk: chunks) {
            if(!deleteChunk(chunk))
                Log.e(logTag, "sendChunks: unable to delete " + chunk);
        }

        // Deleting the now-empty sending folder lets the next movePendingToSending rename the
        // pending folder into its place.
        if(!chunkSource.delete())
            Log.e(logTag, "sendChunks: unable to delete " + chunkSource);

        // Only the periodic chain reschedules itself; flush runs with repeat false, so it never
        // adds a second chain.
        if(repeat) scheduleSendChunksAfter(intervalSeconds, true);

    }

    /**
     * First task queued by startTracker. It loads pending chunks left from earlier runs, trims
     * them to the chunk limit and recovers the event count of the newest chunk. It then calls
     * flush and starts the periodic schedule.
     */
    private void prepareChunks() {
        final File chunkDir = getPendingDir();
        if(chunkDir.exists() || chunkDir.mkdirs()) {

            pendingChunks = listChunks(chunkDir);

            // Oldest chunks are dropped first; a failed delete ends preparation before the
            // periodic schedule is started.
            while(pendingChunks.size() > config.getMaxChunks()) {
                if(deleteChunk(pendingChunks.getFirst()))
                    pendingChunks.removeFirst();
                else
                    return; // XXX: panic!
            }

            if(pendingChunks.size() > 0) {
                // get current chunk's line count
                eventsInChunk = countLines(pendingChunks.getLast());
                // if read failed, delete the chunk and try again
                if(eventsInChunk < 0) {
                    // A chunk that cannot be read is discarded, and preparation restarts from a
                    // fresh directory listing.
                    deleteChunk(pendingChunks.getLast());
                    prepareChunks();
                    return;
                }
            } else
                eventsInChunk = 0;

            Log.d(logTag, "tracker started");
            flush();
            scheduleSendChunksAfter(intervalSeconds, true);

        }
    }

    /**
     * Seconds since the epoch, with the milliseconds truncated.
     */
    private static long currentUnixSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * The checks run on the caller's thread, so an event is dropped at once when the tracker is
     * not ready, consent is missing or the event is invalid. Only building the JSON and appending
     * it run on the operation queue, which is single-threaded, so they run after prepareChunks.
     */
    private void enqueueEvent(final TrackerEvent event) {
        if(!isReady()) return;
        if(!hasConsent()) return;
        if(!event.isValid()) return;

        operationQueue.submit(new Runnable() {
            @Override
            public void run() {
                // A new ClientInfo is built from the shared one for each event.
                ClientInfo.ClientInfoBuilder builder = new ClientInfo.ClientInfoBuilder(clientInfo);
                event.getPayload().setClientInfo(builder.build());
                // The timestamp is taken when the queue runs the task, not when the track method
                // was called.
                event.setTimestamp(currentUnixSeconds());
                event.setSchemaVersion(config.getSchemaVersion());
                String json;
                try {
                    json = event.toJson();
                    addEventData(json);
                } catch (JSONException e) {
                    Log.d(logTag, "Cannot create screen view event json", e);
                }
            }
        });
    }

    /**
     * Ignored when already started or disabled by the server. Sets up the endpoint, user id and
     * client info, creates the three single-thread executors, and queues prepareChunks before
     * marking the tracker started.
     */
    private void startTracker(String appCode, int intervalInSeconds,
                              String appName, String appVersion) {
        if (started || serverDisabled) return;
        if (TextUtils.isEmpty(appCode)) {
            throw new IllegalArgumentException("appCode");
        }
        Log.d(logTag, "starting tracker...");
        // A zero or negative interval becomes 0, which turns off periodic sending; then only flush
        // and retries send.
        intervalSeconds = intervalInSeconds > 0 ? intervalInSeconds : 0;
        retryDelaySeconds = config.getInitialRetryDelay();
        endpointUrl = config.getEndpointBase() + config.getEndpointPath();
        String endpointUrlWithCode = config.getUrlPrefix() + config.getAccountUrlTemplate().replace("{accountKey}", appCode);
        this.appCode = appCode;
        // The date key is left out only when consent is Granted; in any other state the id changes
        // whenever the date key does.
        userId = buildUserId(!isGranted());
        clientInfo = createClientInfo(appName, appVersion);
        userAgent = System.getProperty("http.agent");

        sendingQueue = Executors.newSingleThreadExecutor();
        operationQueue = Executors.newSingleThreadExecutor();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        operationQueue.submit(new Runnable() {
            @Override
            public void run() {
                prepareChunks();
            }
        });

        started = true;
    }

    /**
     * Appends one event line to the newest pending chunk. A new chunk is started first when the
     * current one holds the configured maximum or no chunk exists. The counter rises only after a
     * successful write, so it keeps matching the file's lines.
     */
    private void addEventData(String eventData) {
        if(eventsInChunk >= config.getMaxEventsPerChunk() || pendingChunks.size() == 0)
            createNextChunk();

        try (FileOutputStream fos = new FileOutputStream(pendingChunks.getLast(), true)) {
            fos.write(toUtf8Bytes(eventData.replaceAll("\n", "\\\n")));
            fos.write(toUtf8Bytes("\n"));
        } catch (IOException e) {
            Log.d(logTag, "addEventData: " + e.getMessage(), e);
            return;
        }
        eventsInChunk++;

    }

    /**
     * Writes one form-data part: the boundary line, the name header, the content type with the
     * configured charset (text/plain when none is given), a blank line and the value. It then
     * flushes so the part reaches the connection stream.
     */
    private static void writeMultipartField(PrintWriter writer, String boundary, String name, String value, String contentType) {
        String lineSeparator = config.getLineSeparator();
        // send plain text fields
        writer.append("--").append(boundary).append(lineSeparator);
        writer.append(String.format("Content-Disposition: form-data; name=\"%s\"", name)).append(lineSeparator);
        String type = contentType == null ? "text/plain" : contentType;
        writer.append(String.format("Content-Type: %s; charset=%s", type, config.getCharset())).append(lineSeparator);
        writer.append(lineSeparator);
        writer.append(value).append(lineSeparator);
        writer.flush();
    }

    /**
     * Evicts the oldest chunks until there is room below the limit, then creates a file numbered
     * one above the newest chunk. Names are zero-padded to nine digits, so 000000041 is followed
     * by 000000042, and with no chunks the first is 000000000. Returns false when a delete or the
     * creation fails.
     */
    private boolean createNextChunk() {
        while(pendingChunks.size() >= config.getMaxChunks()) {
            File chunk = pendingChunks.getFirst();
            Log.d(logTag, "createNextPendingChunk: deleting surplus chunk " + chunk);
            if(deleteChunk(chunk)) {
                pendingChunks.removeFirst();
            } else {
                Log.e(logTag, "createNextPendingChunk: deleting failed - panic");
                return false;
            }
        }

        final int nextFileNumber = pendingChunks.size() > 0 ?
                Integer.parseInt(pendingChunks.getLast().getName()) + 1 : 0;
        final File chunk = new File(getPendingDir(), String.format("%09d", nextFileNumber));
        Log.d(logTag, "createNextPendingChunk: creating new chunk " + chunk);

        try {
            // createNewFile returns false when the name already exists, so an existing file is
            // never reused.
            if(!chunk.createNewFile()) {
                Log.e(logTag, "createNextPendingChunk: creating failed - panic");
                return false;
            }
        } catch (IOException e) {
            Log.e(logTag, "createNextPendingChunk: creating failed - panic", e);
            return false;
        }

        pendingChunks.add(chunk);
        eventsInChunk = 0;

        return true;
    }

    private boolean deleteChunk(File chunk) {
        return chunk.delete();
    }

    private static byte[] toUtf8Bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Called on the operation queue by flush and by scheduled tasks. When a batch is ready, it is
     * handed to the sending thread, whose sendChunks reschedules the periodic chain. When nothing
     * could be moved, the chain is rescheduled here if repeat is set.
     */
    final void sendPendingChunks(final boolean repeat) {
        if (movePendingToSending()) {
            class SendSendingTask implements Runnable {
                public void run() {
                    sendChunks(repeat);
                }
            }
            sendingQueue.submit(new SendSendingTask());
        } else if (repeat) {
            scheduleSendChunksAfter(intervalSeconds, true);
        }
    }

    /**
     * Both values fall back to "Unknown" when the package cannot be looked up.
     */
    private Map<String, String> getAppInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("app_name", "Unknown");
        info.put("app_version", "Unknown");
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (packageManager != null && applicationInfo != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
                String appVersion = packageInfo.versionName;
                String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                info.put("app_name", appName);
                info.put("app_version", appVersion);
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        return info;
    }

    // list chunks in directory
    private LinkedList<File> listChunks(File chunkDir) {
        // listFiles returns null when the folder is missing or unreadable; that case becomes an
        // empty list.
        File[] chunks = chunkDir.listFiles();
        if (chunks != null) {
            // Names are zero-padded numbers, so name order is creation order.
            Arrays.sort(chunks, new Comparator<File>(){
                public int compare(File a, File b) {
                    return a.getName().compareTo(b.getName());
                }
            });
        }
        return chunks != null ?
                new LinkedList<File>(Arrays.asList(chunks)) :
                new LinkedList<File>();
    }

    /**
     * Counts newline bytes in 1 KB blocks. Returns -1 on a read error, which prepareChunks treats
     * as a corrupt chunk.
     */
    private int countLines(File file) {
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            byte[] c = new byte[1024];
            int count = 0;
            int readChars;
            while ((readChars = is.read(c)) != -1) {
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n')
                        ++count;
                }
            }
            return count;
        } catch (IOException e) {
            Log.d(logTag, "getLineCountOfChunk: failed", e);
            return -1;
        }
    }

    /**
     * If either the name or the version is null, both are taken from the package manager. Collects
     * screen size, device, locale and OS data plus the bundled /version.txt text, whose lines are
     * joined without separators. Returns null when the builder throws.
     */
    private ClientInfo createClientInfo(String appName, String appVersion) {
        if (appName == null || appVersion == null) {
            Map<String, String> appInfo = getAppInfo();
            appName = appInfo.get("app_name");
            appVersion = appInfo.get("app_version");
        }

        // screen width and height
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // read version info from the bundled version.txt resource
        StringBuilder versionInfo = new StringBuilder("");
        BufferedReader reader = null;
        try {
            InputStream versionFileStream = EventTracker.class.getResourceAsStream("/version.txt");
            reader = new BufferedReader(new InputStreamReader(versionFileStream));

            for (String line; (line = reader.readLine()) != null; ) {
                versionInfo.append(line);
            }

        } catch (IOException e) {
            Log.e(logTag, "Could not read current version", e);
        } finally {
            if (reader != null) {try {reader.close();} catch (IOException ignored) {} }
        }

        // setup client info
        ClientInfo.ClientInfoBuilder builder = new ClientInfo.ClientInfoBuilder();
        ClientInfo clientInfo = null;
        try {
            clientInfo = builder
                    .setAppName(appName)
                    .setAppVersion(appVersion)
                    .setManufacturer(Build.MANUFACTURER)
                    .setModel(Build.MODEL)
                    .setVersionInfo(versionInfo.toString())
                    .setScreenWidth(screenWidth)
                    .setScreenHeight(screenHeight)
                    .setLanguage(Locale.getDefault().getLanguage())
                    .setCountry(Locale.getDefault().getCountry())
                    .setOsName("Android")
                    .setOsVersion(Build.VERSION.RELEASE)
                    .build();
        } catch (Exception e) {
            Log.e(logTag, "Could not create clientInfo", e);
        }
        return clientInfo;
    }


    /**
     * Works in the default time zone with the time moved back three hours, so times before 03:00
     * count as the previous day. Year and day of year are joined unpadded: day 5 gives the year
     * digits followed by 5, and day 45 the year digits followed by 45.
     */
    private static String formatDateKey(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        cal.add(Calendar.HOUR, -3);
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        return String.valueOf(cal.get(Calendar.YEAR)) + dayOfYear;
    }

    /**
     * Pending and sending are sibling folders in the same private app directory, so one renameTo
     * moves a whole batch.
     */
    private File getPendingDir() {
        return new File(context.getDir("com.etracker.tracking", Context.MODE_PRIVATE), "pending");
    }

    private File getSendingDir() {
        return new File(context.getDir("com.etracker.tracking", Context.MODE_PRIVATE), "sending");
    }

    /**
     * MD5 of the package name, ANDROID_ID and the optional day key, written as 32 lowercase hex
     * characters. With the day key the id differs from day to day, but only once it is recomputed,
     * which happens at start and on consent changes.
     */
    private String buildUserId(boolean appendArgsCheckDate) {
        String name = context.getPackageName();
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        String checkArg = appendArgsCheckDate ? formatDateKey(currentUnixSeconds() * 1000L) : "";
        String temp = name + androidId + checkArg;
        StringBuilder sb = new StringBuilder(32);
        try {
            for (byte b : MessageDigest.getInstance("md5").digest(toUtf8Bytes(temp)))
                sb.append(String.format("%02x", b & 0xff));
        } catch (NoSuchAlgorithmException impossible) {
            // MD5 ships with the platform, so this exception is wrapped as an Error instead of
            // being handled.
            throw new Error(impossible);
        }
        return sb.toString();
    }

    /**
     * Double-checked locking on the volatile field: the context from the first call is kept for
     * the process, and contexts passed later are ignored.
     */
    public static EventTracker getInstance(Context context) {
        EventTracker result = instance;
        if(result == null) {
            synchronized(EventTracker.class) {
                result = instance;
                if(result == null)
                    instance = result = new EventTracker(context);
            }
        }
        return result;
    }

    /**
     * Get current consent state.
     *
     * @return current consent state
     */
    public ConsentState getConsentState() {
        return consentState;
    }

    /**
     * Set current consent state and store it.
     *
     * @param state consent state to set
     */
    public void setConsentState(ConsentState state) {
        // Setting the same state does nothing. A change recomputes the user id, so later chunks
        // carry the id that matches the new consent, and then stores the state.
        if(state != consentState) {
            consentState = state;
            userId = buildUserId(!isGranted());

            saveConsentState();
        }
    }

    /**
     * Starts with the configured default interval.
     */
    public synchronized void startWithAppCode(String appCode) {
        startWithInterval(appCode, config.getDefaultIntervalSeconds());
    }

    public synchronized void startWithInterval(String appCode, int intervalInSeconds) {
        // A null name and version make createClientInfo read both from the package.
        startTracker(appCode, intervalInSeconds, null, null);
    }

    /**
     * Marks the tracker stopped first, so new events are rejected. Then each executor is
     * interrupted and awaited for up to intervalSeconds, which means no wait when the interval is
     * 0. Pending chunk files stay on disk, and prepareChunks picks them up on the next start.
     */
    public synchronized void stop() {
        if(!started) return;
        Log.d(logTag, "stopping tracker...");

        started = false;

        scheduler.shutdownNow();
        try {
            scheduler.awaitTermination(intervalSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Log.d(logTag, "Could not shutdown scheduler.");
        }
        scheduler = null;

        operationQueue.shutdownNow();
        try {
            operationQueue.awaitTermination(intervalSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Log.d(logTag, "Could not shutdown operation queue.");
        }
        operationQueue = null;

        sendingQueue.shutdownNow();
        try {
            sendingQueue.awaitTermination(intervalSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Log.d(logTag, "Could not shutdown sending queue.");
        }
        sendingQueue = null;

        endpointUrl = null;
        pendingChunks = null;

        Log.d(logTag, "tracker stopped");
    }



    /**
     * Sets the flag that isReady checks: a disabled tracker ignores events.
     */
    public void setEnabled(boolean enabled) {
        active = enabled;
    }

    /**
     * A null product drops the event before any other check.
     */
    public void trackProduct(Product product) {
        if(product == null) return;
        TrackerEvent<ProductPayload> event = new ProductEvent(config.getSchemaVersion());
        event.setPayload(new ProductPayload(product));
        enqueueEvent(event);
    }

    /**
     * An empty action drops the event; the label is passed as given.
     */
    public void trackAction(String action, String label) {
        if(TextUtils.isEmpty(action)) return;
        TrackerEvent<ActionPayload> event = new ActionEvent(config.getSchemaVersion());
        event.setPayload(new ActionPayload(action, label));
        enqueueEvent(event);
    }

    /**
     * No argument check here; whether the event is kept rests on event.isValid in enqueueEvent.
     */
    public void trackScreen() {
        TrackerEvent<ScreenPayload> event = new ScreenEvent(config.getSchemaVersion());
        event.setPayload(new ScreenPayload());
        enqueueEvent(event);
    }

    public void trackTransaction(String transactionId,
                                 String revenue,
                                 String tax,
                                 String shippingCost,
                                 String couponCode,
                                 String gatewayId) {
        // Transaction id and revenue are required; the other fields are passed as given, null
        // included.
        if(TextUtils.isEmpty(transactionId) || TextUtils.isEmpty(revenue)) return;
        TrackerEvent<TransactionPayload> event = new TransactionEvent(config.getSchemaVersion());
        event.setPayload(new TransactionPayload(transactionId, revenue, tax, shippingCost, couponCode, gatewayId));
        enqueueEvent(event);
    }


    /**
     * Queues a one-off send of everything pending; repeat false keeps it from starting another
     * periodic chain. Ignored before start.
     */
    public void flush() {
        if(!started) return;
        operationQueue.submit(new Runnable() {
            @Override
            public void run() {
                sendPendingChunks(false);
            }
        });
    }

}
