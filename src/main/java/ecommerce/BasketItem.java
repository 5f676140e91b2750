/*
 * Turns one basket line into JSON: the product's nested object from ProductInfo.toJson next to the
 * quantity.
 */
package ecommerce;

import org.json.JSONException;
import org.json.JSONObject;

public final class BasketItem {

    private final ProductInfo product;
    private final Integer quantity;

    public BasketItem(ProductInfo product, Integer quantity) {
        this.product = product;
        this.quantity = quantity;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A product is required here, since toJson is called on it without a null check.
        json.put("product", product.toJson());
        json.put("quantity", quantity);
        return json;
    }
}
