/*
 * Looks up tracker settings by key on every call, checking the prefixed system property before the
 * loaded file value. Each call to get builds a new instance and loads the resource again, so a
 * system property changed between calls is seen by the next read. No getter caches anything; the
 * int getters parse on demand.
 */
package settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the tracker, read from the class-path resource /tracker.properties; a system
 * property "tracker.&lt;key&gt;" overrides a value, so that runs and tests can point the
 * collection endpoint at this machine.
 */
public final class TrackerConfig {

    private final Properties values = new Properties();

    private TrackerConfig() {
        // getResourceAsStream gives null for a missing resource and load then throws
        // NullPointerException, which is wrapped like a read failure; try-with-resources skips
        // closing a null stream.
        try (InputStream stream = TrackerConfig.class.getResourceAsStream("/tracker.properties")) {
            values.load(stream);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("tracker.properties cannot be read", e);
        }
    }

    public static TrackerConfig get() {
        return new TrackerConfig();
    }

    private String value(String key) {
        // With tracker.maxAttempts set to "1", value("maxAttempts") returns "1" whatever the file
        // holds; a key absent from both gives null.
        return System.getProperty("tracker." + key, values.getProperty(key));
    }

    private int intValue(String key) {
        // A missing or non-numeric value makes parseInt throw NumberFormatException; "2" gives 2.
        return Integer.parseInt(value(key));
    }

    public String getLogTag() { return value("logTag"); }
    public String getPrefsName() { return value("prefsName"); }
    public String getConsentStateKey() { return value("consentStateKey"); }
    public String getLegacyConsentKey() { return value("legacyConsentKey"); }
    public String getUserIdKey() { return value("userIdKey"); }
    public String getDisabledKey() { return value("disabledKey"); }
    public String getLineSeparator() { return value("lineSeparator"); }
    public String getCharset() { return value("charset"); }
    public int getSchemaVersion() { return intValue("schemaVersion"); }
    public int getDefaultIntervalSeconds() { return intValue("defaultIntervalSeconds"); }
    public int getInitialRetryDelay() { return intValue("initialRetryDelay"); }
    public int getMaxRetryDelay() { return intValue("maxRetryDelay"); }
    public int getMaxAttempts() { return intValue("maxAttempts"); }
    public int getMaxChunks() { return intValue("maxChunks"); }
    public int getMaxEventsPerChunk() { return intValue("maxEventsPerChunk"); }
    public String getEndpointBase() { return value("endpointBase"); }
    public String getEndpointPath() { return value("endpointPath"); }
    public String getUrlPrefix() { return value("urlPrefix"); }
    public String getAccountUrlTemplate() { return value("accountUrlTemplate"); }
}
