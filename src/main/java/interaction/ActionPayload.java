/*
 * Carries a named action with an optional label, which putOpt leaves out when null.
 */
package interaction;

import org.json.JSONException;
import org.json.JSONObject;

import events.EventPayload;

public final class ActionPayload extends EventPayload {

    private final String action;
    private final String label;

    public ActionPayload(String action, String label) {
        this.action = action;
        this.label = label;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("action", action);
        json.putOpt("label", label);
    }
}
