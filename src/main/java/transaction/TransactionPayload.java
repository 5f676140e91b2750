/*
 * Describes a transaction for the tracker: an id and revenue, plus tax, shipping cost, coupon code
 * and gateway id, all kept as strings.
 */
package transaction;

import org.json.JSONException;
import org.json.JSONObject;

import events.EventPayload;

public final class TransactionPayload extends EventPayload {

    private final String transactionId;
    private final String revenue;
    private final String tax;
    private final String shippingCost;
    private final String couponCode;
    private final String gatewayId;

    public TransactionPayload(String transactionId, String revenue, String tax, String shippingCost,
                              String couponCode, String gatewayId) {
        this.transactionId = transactionId;
        this.revenue = revenue;
        this.tax = tax;
        this.shippingCost = shippingCost;
        this.couponCode = couponCode;
        this.gatewayId = gatewayId;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        json.put("transactionId", transactionId);
        json.put("revenue", revenue);
        // These four are optional: putOpt skips a null, so a transaction with only tax set yields
        // transactionId, revenue and tax.
        json.putOpt("tax", tax);
        json.putOpt("shippingCost", shippingCost);
        json.putOpt("couponCode", couponCode);
        json.putOpt("gatewayId", gatewayId);
    }
}
