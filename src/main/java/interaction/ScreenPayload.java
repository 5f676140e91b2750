/*
 * Payload that adds no keys of its own, so without client info it serialises as an empty object.
 */
package interaction;

import org.json.JSONObject;

import events.EventPayload;

/**
 * The end of a screen view: only the client info is sent.
 */
public final class ScreenPayload extends EventPayload {

    @Override
    protected void putFields(JSONObject json) {
    }
}
