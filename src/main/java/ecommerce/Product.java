/*
 * Holds one order and writes it as JSON for ProductPayload: order number, status, price and
 * currency as strings, the basket nested through Basket.toJson, and three optional conditions. The
 * basket's JSON, and through it each item's and product's, is built anew on every call.
 */
package ecommerce;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order: the product type that EventTracker.trackProduct takes.
 */
public final class Product {

    private final String orderNumber;
    private final String status;
    private final String orderPrice;
    private final String currency;
    private final Basket basket;
    private final String customerGroup;
    private final String deliveryConditions;
    private final String paymentConditions;

    public Product(String orderNumber, String status, String orderPrice, String currency, Basket basket,
                   String customerGroup, String deliveryConditions, String paymentConditions) {
        this.orderNumber = orderNumber;
        this.status = status;
        this.orderPrice = orderPrice;
        this.currency = currency;
        this.basket = basket;
        this.customerGroup = customerGroup;
        this.deliveryConditions = deliveryConditions;
        this.paymentConditions = paymentConditions;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("orderNumber", orderNumber);
        json.put("status", status);
        json.put("orderPrice", orderPrice);
        json.put("currency", currency);
        // A basket is required: toJson is called on it directly.
        json.put("basket", basket.toJson());
        // putOpt leaves each of these three keys out when its value is null, so the receiver finds
        // them absent.
        json.putOpt("customerGroup", customerGroup);
        json.putOpt("deliveryConditions", deliveryConditions);
        json.putOpt("paymentConditions", paymentConditions);
        return json;
    }
}
