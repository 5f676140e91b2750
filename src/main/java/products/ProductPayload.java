/*
 * Wraps a Product and writes its JSON under the key "order", so the event payload holds the order
 * beside the client info.
 */
package products;

import org.json.JSONException;
import org.json.JSONObject;

import ecommerce.Product;
import events.EventPayload;

public final class ProductPayload extends EventPayload {

    private final Product product;

    public ProductPayload(Product product) {
        this.product = product;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("order", product.toJson());
    }
}
