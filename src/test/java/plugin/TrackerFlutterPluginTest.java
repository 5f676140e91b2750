/*
 * Drives TrackerFlutterPlugin through its method channel the way Dart would. Every call goes
 * through ChannelResult, and the events the tracker uploads to the test backend are collected in
 * send order and checked. setUp attaches the plug-in to the messenger against freshly reset
 * singletons and a new backend. tearDown stops the tracker before the server.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static plugin.ChannelResult.map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import app.analytics.EventTracker;
import app.analytics.EventTrackerTest;
import backend.BackendServer;
import de.dravafen.lottoapp.TestSupport;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
public class TrackerFlutterPluginTest {

    private BackendServer server;
    /**
     * The plug-in registers its handler on this messenger in onAttachedToEngine, and call()
     * dispatches through it.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final TrackerFlutterPlugin plugin = new TrackerFlutterPlugin();
    private FlutterPlugin.FlutterPluginBinding binding;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startBackend();
        binding = new FlutterPlugin.FlutterPluginBinding(TestSupport.context(), messenger);
        plugin.onAttachedToEngine(binding);
    }

    @After
    public void tearDown() {
        // The tracker is stopped first, so it has no send in flight when the server goes down.
        EventTracker.getInstance(TestSupport.context()).stop();
        TestSupport.stopBackend(server);
    }

    private String call(String method, Object... keysAndValues) {
        return ChannelResult.call(messenger, method, keysAndValues).answer;
    }

    /** Calls a method that only acts, which answers success with no value. */
    private void handled(String method, Object... keysAndValues) {
        // The method name is the assertion message, so a failure names the call that answered
        // differently.
        assertEquals(method, "success: null", call(method, keysAndValues));
    }

    /** The events of all uploads, in the order they were sent. */
    private JSONArray allEvents() {
        JSONArray all = new JSONArray();
        try {
            // Each upload's events field holds a JSON array as a string; concatenating them gives
            // one list however the tracker batched its sends.
            for (Map<String, String> upload : server.uploads()) {
                JSONArray events = new JSONArray(upload.get("events"));
                for (int i = 0; i < events.length(); i++) {
                    all.put(events.get(i));
                }
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return all;
    }

    @Test
    public void eachChannelMethodReachesTheTracker() throws Exception {
        // Consent starts at 0, and each value set afterwards, 1, 3 and then 2, is read back
        // unchanged.
        assertEquals("success: 0", call("getUserConsentTracking"));
        handled("setUserConsentTracking", "consent", 1);
        assertEquals("success: 1", call("getUserConsentTracking"));
        handled("setUserConsentTracking", "consent", 3);
        assertEquals("success: 3", call("getUserConsentTracking"));
        handled("setUserConsentTracking", "consent", 2);
        assertEquals("success: 2", call("getUserConsentTracking"));

        handled("startTracker", "accountKey", "lotto-stlg-app");
        // Each tracking call adds one event: four in all with trackScreenViewEnd, trackUserDefined
        // and trackOrder. flush then asks for them to be sent.
        handled("trackScreenView", "screen", "Spielschein", "areas", "Lotto/6aus49");
        handled("trackScreenViewEnd");
        handled("trackUserDefined", "category", "Aktion", "action", "Tipp abgegeben", "object", "Lotto",
                "value", "12.50", "screen", "Spielschein", "areas", "Lotto");
        // Nested maps and lists, in the form the engine hands over Dart collections.
        Map<String, Object> basket = map("id", "basket-1", "products", Arrays.asList(
                map("product", map("id", "lotto-6aus49", "name", "Lotto 6aus49",
                        "category", Arrays.asList("Lotto", "Normalschein"), "price", "10.00", "currency", "EUR"), "quantity", 2),
                map("product", map("id", "spiel77", "name", "Spiel 77",
                        "category", Arrays.asList("Zusatzlotterie"), "price", "2.50", "currency", "EUR"), "quantity", 1)));
        handled("trackOrder", "order", map("orderNumber", "A-1001", "status", "sale", "orderPrice", "22.50",
                "currency", "EUR", "basket", basket, "customerGroup", "Stammkunde",
                "deliveryConditions", "online", "paymentConditions", "Lastschrift"));
        handled("flush");

        // Uploads arrive on the tracker's own thread, so waitFor polls until all four events are
        // there.
        EventTrackerTest.waitFor(() -> allEvents().length() == 4);
        JSONArray events = allEvents();
        JSONObject screen = events.getJSONObject(0).getJSONObject("payload");
        assertEquals("Spielschein", screen.getString("action"));
        assertEquals("Lotto/6aus49", screen.getString("label"));
        assertEquals("screen", events.getJSONObject(1).getString("type"));
        JSONObject userDefined = events.getJSONObject(2).getJSONObject("payload");
        // These asserts pin how the user-defined fields are stored: category as transactionId,
        // action as revenue, object as tax, value as shippingCost, screen as couponCode and areas
        // as gatewayId.
        assertEquals("Aktion", userDefined.getString("transactionId"));
        assertEquals("Tipp abgegeben", userDefined.getString("revenue"));
        assertEquals("Lotto", userDefined.getString("tax"));
        assertEquals("12.50", userDefined.getString("shippingCost"));
        assertEquals("Spielschein", userDefined.getString("couponCode"));
        assertEquals("Lotto", userDefined.getString("gatewayId"));
        JSONObject order = events.getJSONObject(3).getJSONObject("payload").getJSONObject("order");
        assertEquals("A-1001", order.getString("orderNumber"));
        assertEquals("Lastschrift", order.getString("paymentConditions"));
        JSONArray items = order.getJSONObject("basket").getJSONArray("products");
        assertEquals(2, items.length());
        assertEquals(2, items.getJSONObject(0).getInt("quantity"));
        // Category lists keep their order, so index 1 is the second category given.
        assertEquals("Normalschein", items.getJSONObject(0).getJSONObject("product").getJSONArray("category").getString(1));
        assertEquals("2.50", items.getJSONObject(1).getJSONObject("product").getString("price"));

        // After stopTracker, a new screen view and a flush must add nothing; the half-second sleep
        // gives any send time to arrive before the count is checked again.
        handled("stopTracker");
        handled("trackScreenView", "screen", "nach dem Stopp", "areas", "");
        handled("flush");
        Thread.sleep(500);
        assertEquals(4, allEvents().length());
    }

    @Test
    public void anUnknownMethodIsNotImplementedAndADetachedPluginHearsNothing() {
        // A method the plug-in does not know is answered with notImplemented rather than an error.
        assertEquals("notImplemented", call("trackSomethingElse"));
        // Detaching removes the channel handler, so the same messenger then has nothing to answer
        // the call.
        plugin.onDetachedFromEngine(binding);
        assertEquals("(no handler)", call("flush"));
    }
}
