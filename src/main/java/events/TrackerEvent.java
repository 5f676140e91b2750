/*
 * Pairs a fixed event type with a schema version, a timestamp and a typed payload, and renders the
 * four as one compact JSON string. Payload and timestamp are set after construction; the timestamp
 * stays 0 until setTimestamp is called.
 */
package events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked event of a type, as the tracker stores and sends it: one JSON object a line.
 */
public abstract class TrackerEvent<P extends EventPayload> {

    private final String type;
    private int schemaVersion;
    private long timestamp;
    private P payload;

    protected TrackerEvent(String type, int schemaVersion) {
        this.type = type;
        this.schemaVersion = schemaVersion;
    }

    public P getPayload() {
        return payload;
    }

    public void setPayload(P payload) {
        this.payload = payload;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /**
     * An event without a payload has nothing to send.
     */
    public boolean isValid() {
        return payload != null;
    }

    /**
     * Call only when isValid is true, as a null payload throws here. toString without indentation
     * keeps the whole event on one line.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("schemaVersion", schemaVersion);
        json.put("timestamp", timestamp);
        json.put("payload", payload.toJson());
        return json.toString();
    }
}
