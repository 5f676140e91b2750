/*
 * Prepares each Robolectric test. reset clears the app's static singletons by reflection and
 * rebuilds the PropertyManager from the bundled settings. startBackend copies the backend's files
 * into a temporary directory, serves them on a free port, and points the base config location and
 * the tracker's endpoint at that server. Tests call reset before startBackend, because
 * startBackend writes into the PropertyManager instance that reset created. Each startBackend is
 * paired with stopBackend, which clears the system properties again. idleUntil drives the main
 * looper so that results posted from background work reach the test.
 */
package de.dravafen.lottoapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;


import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import backend.BackendServer;
import de.dravafen.lottoapp.utils.PropertyManager;

/**
 * Resets the app's singletons between tests, and starts the backend stand-in on a free port with
 * a copy of its files, with the app's settings pointed at it.
 */
public final class TestSupport {

    /** the stand-in's copy of its files */
    public static Path backendFiles;

    private TestSupport() {
    }

    /**
     * Robolectric's application for the current test; every helper here builds its singletons from
     * it.
     */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Fresh singletons, the bundled settings copied into this test's preferences as the app start
     * does, the PropertyManager built with an ANDROID_ID, which its key needs.
     */
    public static PropertyManager reset() {
        // Written before the PropertyManager is rebuilt below, so the key it derives from the
        // ANDROID_ID finds a value.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Nulling the static fields makes the next getInstance build a new object, so no state
        // from an earlier test leaks into this one; a renamed field fails here instead of leaving
        // the old instance alive.
        clear("de.dravafen.lottoapp.utils.PropertyManager", "cInstance");
        clear("de.dravafen.lottoapp.utils.GCMManager", "cInstance");
        clear("de.dravafen.lottoapp.utils.url.URLActionManager", "cInstance");
        clear("app.analytics.EventTracker", "instance");
        PropertyManager properties = PropertyManager.getInstance(context());
        // Copies the bundled settings into this test's preferences, the same way the app start
        // does.
        properties.initializeProperties(false);
        return properties;
    }

    /**
     * Sets a static field, found by class and field name, to null; setAccessible lets it reach
     * private fields, and any lookup or access failure becomes an AssertionError so the test stops
     * during setup.
     */
    static void clear(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper, where AsyncTasks report, until the condition holds (15 s at most).
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 times with 50 ms sleeps (300 × 50 ms = 15 s), idling the looper each
        // round so callbacks posted there run; the loop ends early once the condition holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle before the check, so a callback posted during the final sleep still
        // counts; if the condition never held, the test fails with this message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /**
     * The stand-in backend on a free port, serving a copy of stubs/backend/files (which a test may
     * change), and the bundled base config location and the tracker's endpoint pointed at it.
     */
    public static BackendServer startBackend() throws IOException {
        // A fresh directory on every call, so a test that edits these files, as DownloadTest does
        // with base.properties, never changes stubs/backend/files or another test's copy.
        Path files = Files.createTempDirectory("backend");
        backendFiles = files;
        // Resolved against the working directory, so the tests have to run from the directory that
        // contains stubs/.
        Path source = new File("stubs/backend/files").toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Files.walk yields parents before their children, so each directory exists before
                // files are copied into it; the source root relativizes to an empty path and maps
                // onto files itself.
                Path target = files.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Port 0 lets the system choose a free port; server.address() reports the chosen one,
        // which is why every URL below is built from it.
        BackendServer server = new BackendServer(0, files.toFile());
        server.start();
        // Writes into the PropertyManager that reset() built, so reset must run first;
        // DownloadTest's baseConfigTask reads this key.
        PropertyManager.getInstance(context()).setProperty("base/connectionpool", "base.config.location",
                server.address() + "/config/base.properties");
        // Sends the tracker's uploads to this server, where server.uploads() collects them.
        System.setProperty("tracker.endpointBase", server.address());
        // the tracker sends every second, so events that a send in flight left pending follow soon
        System.setProperty("tracker.defaultIntervalSeconds", "1");
        return server;
    }

    public static void stopBackend(BackendServer server) {
        // Clears both properties after stopping, so a later test that starts no backend does not
        // send to the closed port.
        server.stop();
        System.clearProperty("tracker.endpointBase");
        System.clearProperty("tracker.defaultIntervalSeconds");
    }
}
