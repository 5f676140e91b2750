/*
 * An event of type "screen", carrying a ScreenPayload.
 */
package interaction;

import events.TrackerEvent;

public final class ScreenEvent extends TrackerEvent<ScreenPayload> {

    public ScreenEvent(int schemaVersion) {
        super("screen", schemaVersion);
    }
}
