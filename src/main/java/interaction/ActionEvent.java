/*
 * An event of type "action" whose payload is an ActionPayload.
 */
package interaction;

import events.TrackerEvent;

public final class ActionEvent extends TrackerEvent<ActionPayload> {

    public ActionEvent(int schemaVersion) {
        super("action", schemaVersion);
    }
}
