/*
 * An event of type "product" whose payload wraps an order.
 */
package products;

import events.TrackerEvent;

public final class ProductEvent extends TrackerEvent<ProductPayload> {

    public ProductEvent(int schemaVersion) {
        super("product", schemaVersion);
    }
}
