/*
 * Base of every event payload: subclasses write their own keys, and the shared client info is
 * added on top when it is set.
 */
package events;

import org.json.JSONException;
import org.json.JSONObject;

import client.ClientInfo;

/**
 * The content of one event; the tracker sets the client info just before the event is stored.
 */
public abstract class EventPayload {

    private ClientInfo clientInfo;

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * The payload's own fields.
     */
    protected abstract void putFields(JSONObject json) throws JSONException;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Subclass fields go in first, so a clientInfo key written by putFields would be replaced
        // once client info is set.
        putFields(json);
        if (clientInfo != null) json.put("clientInfo", clientInfo.toJson());
        return json;
    }
}
