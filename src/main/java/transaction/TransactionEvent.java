/*
 * An event of type "transaction" whose payload is a TransactionPayload.
 */
package transaction;

import events.TrackerEvent;

public final class TransactionEvent extends TrackerEvent<TransactionPayload> {

    public TransactionEvent(int schemaVersion) {
        super("transaction", schemaVersion);
    }
}
