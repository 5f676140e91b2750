/*
 * Serialises a basket as a JSON object with its id and a products array, built in list order from
 * each item's own JSON.
 */
package ecommerce;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class Basket {

    private final String id;
    private final List<BasketItem> products;

    public Basket(String id, List<BasketItem> products) {
        this.id = id;
        this.products = products;
    }

    JSONObject toJson() throws JSONException {
        JSONArray items = new JSONArray();
        // The list must not be null; an empty list gives an empty products array.
        for (BasketItem item : products) {
            items.put(item.toJson());
        }
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("products", items);
        return json;
    }
}
