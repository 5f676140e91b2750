package start;

import static plugin.ChannelResult.map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import app.analytics.EventTracker;
import backend.BackendServer;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import plugin.ChannelResult;
import plugin.TrackerFlutterPlugin;

/**
 * The engine's part for the Flutter plug-in: attaches TrackerFlutterPlugin through a binding,
 * sends method calls on its channel and prints what comes back, then what reached the tracker's
 * collection endpoint (the stand-in, on a free port).
 * Run: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /**
     * The plug-in's handler is registered here on attach; call must use this same instance or no
     * handler would answer.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();

    private void call(String method, Object... keysAndValues) {
        System.out.println(method + " " + map(keysAndValues) + " -> " + ChannelResult.call(messenger, method, keysAndValues).answer);
    }

    @Test
    public void run() throws Exception {
        BackendServer endpoint = new BackendServer(0, new File("stubs/backend/files"));
        endpoint.start();
        System.setProperty("tracker.endpointBase", endpoint.address());
        try {
            new TrackerFlutterPlugin().onAttachedToEngine(
                    new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
            call("getUserConsentTracking");
            call("setUserConsentTracking", "consent", 2);
            call("getUserConsentTracking");
            call("startTracker", "accountKey", "lotto-stlg-app");
            Thread.sleep(500);
            call("trackScreenView", "screen", "Spielschein", "areas", "Lotto");
            call("trackScreenViewEnd");
            call("trackUserDefined", "category", "Aktion", "action", "Tipp abgegeben", "object", "Lotto",
                    "value", "12.50", "screen", "Spielschein", "areas", "Lotto");
            call("trackOrder", "order", map("orderNumber", "A-1001", "status", "sale", "orderPrice", "12.50",
                    "currency", "EUR", "basket", map("id", "basket-1", "products", Arrays.asList(
                            map("product", map("id", "lotto", "name", "Lotto 6aus49", "category", Arrays.asList("Lotto"),
                                    "price", "10.00", "currency", "EUR"), "quantity", 1),
                            map("product", map("id", "spiel77", "name", "Spiel 77", "category", Arrays.asList("Zusatz"),
                                    "price", "2.50", "currency", "EUR"), "quantity", 1)))));
            call("flush");
            call("unknownMethod");
            // Waits at most 50 × 100 ms = 5 s, ending as soon as the first upload arrives.
            for (int i = 0; i < 50 && endpoint.uploads().isEmpty(); i++) Thread.sleep(100);
            call("stopTracker");
            for (Map<String, String> upload : endpoint.uploads()) {
                System.out.println("collection endpoint received for " + upload.get("et") + ": " + upload.get("events"));
            }
        } finally {
            EventTracker.getInstance(RuntimeEnvironment.getApplication()).stop();
            endpoint.stop();
            // Cleared so later tests in the same JVM do not see this run's port.
            System.clearProperty("tracker.endpointBase");
        }
    }
}
