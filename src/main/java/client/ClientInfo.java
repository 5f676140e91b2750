/*
 * Holds the app and device facts that go with every tracked event and turns them into a JSON
 * object. Instances are made only through ClientInfoBuilder. Its setters fill the fields one by
 * one, and build() hands the builder to the private constructor, which copies every field, so an
 * info never changes afterwards. The builder's copying constructor lets a caller start from an
 * existing info, change a few fields and build a new one, while the old one stays as it was.
 * toJson() then reads the eleven fields under keys of the same names.
 */
package client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the tracker tells about the app and the device with every event.
 */
public final class ClientInfo {

    private final String appName;
    private final String appVersion;
    private final String manufacturer;
    private final String model;
    private final String versionInfo;
    private final int screenWidth;
    private final int screenHeight;
    private final String language;
    private final String country;
    private final String osName;
    private final String osVersion;

    /**
     * Copies every field at build time, so later setter calls on the same builder do not reach an
     * info that is already built.
     */
    private ClientInfo(ClientInfoBuilder builder) {
        appName = builder.appName;
        appVersion = builder.appVersion;
        manufacturer = builder.manufacturer;
        model = builder.model;
        versionInfo = builder.versionInfo;
        screenWidth = builder.screenWidth;
        screenHeight = builder.screenHeight;
        language = builder.language;
        country = builder.country;
        osName = builder.osName;
        osVersion = builder.osVersion;
    }

    /**
     * Builds a fresh object on each call, with the field names as keys. The screen sizes are
     * numbers, and they are 0 when the builder never set them. A string field that is null is left
     * out, since put with a null value removes the key.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appName", appName);
        json.put("appVersion", appVersion);
        json.put("manufacturer", manufacturer);
        json.put("model", model);
        json.put("versionInfo", versionInfo);
        json.put("screenWidth", screenWidth);
        json.put("screenHeight", screenHeight);
        json.put("language", language);
        json.put("country", country);
        json.put("osName", osName);
        json.put("osVersion", osVersion);
        return json;
    }

    /**
     * Each setter returns the builder itself, so calls chain, as in new
     * ClientInfoBuilder().setAppName(name).setScreenWidth(1080).build(). One builder can build
     * several infos, and each takes the values current at its build().
     */
    public static final class ClientInfoBuilder {
        private String appName;
        private String appVersion;
        private String manufacturer;
        private String model;
        private String versionInfo;
        private int screenWidth;
        private int screenHeight;
        private String language;
        private String country;
        private String osName;
        private String osVersion;

        public ClientInfoBuilder() {
        }

        /**
         * Starts from a copy of the given info; null starts empty.
         */
        public ClientInfoBuilder(ClientInfo info) {
            if (info == null) return;
            appName = info.appName;
            appVersion = info.appVersion;
            manufacturer = info.manufacturer;
            model = info.model;
            versionInfo = info.versionInfo;
            screenWidth = info.screenWidth;
            screenHeight = info.screenHeight;
            language = info.language;
            country = info.country;
            osName = info.osName;
            osVersion = info.osVersion;
        }

        public ClientInfoBuilder setAppName(String appName) { this.appName = appName; return this; }
        public ClientInfoBuilder setAppVersion(String appVersion) { this.appVersion = appVersion; return this; }
        public ClientInfoBuilder setManufacturer(String manufacturer) { this.manufacturer = manufacturer; return this; }
        public ClientInfoBuilder setModel(String model) { this.model = model; return this; }
        public ClientInfoBuilder setVersionInfo(String versionInfo) { this.versionInfo = versionInfo; return this; }
        public ClientInfoBuilder setScreenWidth(int screenWidth) { this.screenWidth = screenWidth; return this; }
        public ClientInfoBuilder setScreenHeight(int screenHeight) { this.screenHeight = screenHeight; return this; }
        public ClientInfoBuilder setLanguage(String language) { this.language = language; return this; }
        public ClientInfoBuilder setCountry(String country) { this.country = country; return this; }
        public ClientInfoBuilder setOsName(String osName) { this.osName = osName; return this; }
        public ClientInfoBuilder setOsVersion(String osVersion) { this.osVersion = osVersion; return this; }

        /**
         * Each call makes a new, separate info from the builder's values at that moment.
         */
        public ClientInfo build() {
            return new ClientInfo(this);
        }
    }
}
