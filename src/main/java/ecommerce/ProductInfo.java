/*
 * Writes a basket product as JSON, with its category list turned into a JSON array and the price
 * kept as the string it was given.
 */
package ecommerce;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A product as it stands in a basket.
 */
public final class ProductInfo {

    private final String id;
    private final String name;
    private final List<String> category;
    private final String price;
    private final String currency;

    public ProductInfo(String id, String name, List<String> category, String price, String currency) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.price = price;
        this.currency = currency;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        // A null list skips the key through putOpt; otherwise the strings go into a new array in
        // list order, e.g. ["a","b"].
        json.putOpt("category", category == null ? null : new JSONArray(category));
        json.put("price", price);
        json.put("currency", currency);
        return json;
    }
}
