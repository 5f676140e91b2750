/*
 * Exercises helper classes under Robolectric: the deterministic hash to a fraction, typed JSON
 * value parsing, random hex ids and the process lifecycle manager's foreground and background
 * callbacks.
 */
package com.lanmetix.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.List;



@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void hashDoubleIsStableInTheUnitIntervalAndTheSuffixChangesIt() {
        // The same arguments must give the same value in [0, 1), and changing the int from 7 to 8
        // must change it.
        double value = HashDouble.hashDouble("site", 7, new Long[]{1L, 2L});
        assertEquals(value, HashDouble.hashDouble("site", 7, new Long[]{1L, 2L}), 0.0);
        assertTrue(value >= 0 && value < 1);
        assertNotEquals(value, HashDouble.hashDouble("site", 8, new Long[]{1L, 2L}), 0.0);
        double withSuffix = HashDouble.hashDoubleWithSuffix("site", 7, 3);
        assertEquals(withSuffix, HashDouble.hashDoubleWithSuffix("site", 7, 3), 0.0);
        assertNotEquals(withSuffix, HashDouble.hashDoubleWithSuffix("site", 7, 4), 0.0);
        // no suffix hashes as the plain call does
        assertEquals(HashDouble.hashDouble("site", 7, null), HashDouble.hashDoubleWithSuffix("site", 7, null), 0.0);
    }

    private static Object parse(String type, Object value) throws Exception {
        // Builds the {type, value} object that parseValue reads.
        return JsonUtils.parseValue(new JSONObject().put("type", type).put("value", value));
    }

    @Test
    public void jsonUtilsParsesEachTypeAndGivesNullOrEmptyForBadInput() throws Exception {
        assertEquals(Boolean.TRUE, parse("boolean", true));
        assertEquals("Lotto", parse("STRING", "Lotto"));
        // Numbers keep their width: 42 stays an Integer, 5000000000 a Long and 2.5 a Double.
        assertEquals(42, parse("number", 42));
        assertEquals(5000000000L, parse("number", 5000000000L));
        assertEquals(2.5, parse("number", 2.5));
        assertEquals("{\"a\":1}", parse("json", "{\"a\":1}").toString());
        assertTrue(parse("json", "[1,2]") instanceof JSONArray);
        // An unknown type name yields null rather than an exception.
        assertNull(parse("date", "2026-12-15"));
        assertNull(JsonUtils.parseValue(null));
        // a lower-case type under a Turkish default locale, whose "i" upper-cases to a dotted I
        Locale locale = Locale.getDefault();
        // The finally restores the default so later tests keep their locale; the lower-case type
        // must still parse as a string.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("Lotto", parse("string", "Lotto"));
        } finally {
            Locale.setDefault(locale);
        }

        // Every element becomes its string form, nested objects included; text that is not a JSON
        // array gives an empty list.
        assertEquals(Arrays.asList("a", "1", "{\"b\":2}"), JsonUtils.parseStringArray("[\"a\",1,{\"b\":2}]"));
        assertEquals(Collections.emptyList(), JsonUtils.parseStringArray("kein json"));
    }

    @Test
    public void randomHexGivesSixteenHexCharacters() {
        String hex = RandomHex.generate();
        // Upper-case hex only, exactly 16 characters; two calls are expected to differ.
        assertTrue(hex, hex.matches("[0-9A-F]{16}"));
        assertNotEquals(hex, RandomHex.generate());
    }

    @Test
    public void theLifecycleManagerReportsForegroundAndBackground() {
        List<String> events = new ArrayList<>();
        LifecycleListener listener = new LifecycleListener() {
            @Override
            public void onForeground() {
                events.add("foreground");
            }

            @Override
            public void onBackground() {
                events.add("background");
            }
        };
        // the manifest's provider, which Robolectric does not start on its own
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        LifecycleManager manager = LifecycleManagers.getInstance();
        manager.register(listener);
        // The looper is drained after registering, before any activity is built.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Setting up the activity moves it to resumed, which reports foreground once.
        assertEquals(Collections.singletonList("foreground"), events);
        screen.pause().stop();
        // The lifecycle library delays the background report, so the looper is advanced a second
        // before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("foreground", "background"), events);

        manager.unregister(listener);
        shadowOf(Looper.getMainLooper()).idle();
        screen.start().resume();
        // After unregister, bringing the activity back adds no callback, so the list stays at two.
        assertEquals(2, events.size());
    }
}
