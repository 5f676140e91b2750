/*
 * Flutter plugin that routes method-channel calls to the EventTracker singleton.
 * onAttachedToEngine opens the channel, keeps the application context and registers this object as
 * the handler. onMethodCall dispatches on the method name: each branch reads its arguments, calls
 * EventTracker.getInstance with the stored context, and replies success(null). The exception is
 * the consent getter, which replies a string code. Unknown names get notImplemented. Calls depend
 * on onAttachedToEngine having run, because both channel and context are set only there.
 */
package plugin;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.analytics.ConsentState;

import app.analytics.EventTracker;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import ecommerce.Basket;
import ecommerce.BasketItem;
import ecommerce.Product;
import ecommerce.ProductInfo;

public class TrackerFlutterPlugin implements FlutterPlugin, MethodCallHandler {
    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one used on the Dart side, or no calls arrive.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "etracker_sdk_flutter");
        context = flutterPluginBinding.getApplicationContext();
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the handler is cleared, so later calls on this channel are no longer received.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (call.method.equals("startTracker")) {
            String accountKey = call.argument("accountKey");
            EventTracker.getInstance(this.context).startWithAppCode(accountKey);
            result.success(null);
        } else if (call.method.equals("stopTracker")) {
            EventTracker.getInstance(this.context).stop();
            result.success(null);
        } else if (call.method.equals("getUserConsentTracking")) {
            ConsentState state = EventTracker.getInstance(this.context).getConsentState();
            // Reply codes are strings: Denied gives "1", Granted "2", NotRequired "3". Any state
            // not listed keeps "0".
            String value = "0";
            switch (state) {
                case Denied:
                    value = "1";
                    break;
                case Granted:
                    value = "2";
                    break;
                case NotRequired:
                    value = "3";
                    break;
            }
            result.success(value);
        } else if (call.method.equals("setUserConsentTracking")) {
            Integer value = call.argument("consent");
            // The integer is used as an ordinal into ConsentState.values(), so its meaning follows
            // declaration order rather than the getter's codes. An out-of-range value throws
            // ArrayIndexOutOfBoundsException, and a missing one throws NullPointerException on
            // unboxing.
            ConsentState state = ConsentState.values()[value];
            EventTracker.getInstance(this.context).setConsentState(state);
            result.success(null);
        } else if (call.method.equals("trackScreenView")) {
            String screenName = call.argument("screen");
            String areaName = call.argument("areas");
            // The "screen" and "areas" arguments go straight to trackAction and may be null if the
            // Dart side omits them.
            EventTracker.getInstance(this.context).trackAction(screenName, areaName);
            result.success(null);
        } else if (call.method.equals("trackScreenViewEnd")) {
            EventTracker.getInstance(this.context).trackScreen();
            result.success(null);
        } else if (call.method.equals("trackUserDefined")) {
            String category = call.argument("category");
            String action = call.argument("action");
            String name = call.argument("object");
            String value = call.argument("value");
            String screenName = call.argument("screen");
            String areaName = call.argument("areas");
            // The Dart key "object" supplies the name argument. All six values are passed as
            // strings in this order.
            EventTracker.getInstance(this.context).trackTransaction(category, action, name, value, screenName, areaName);
            result.success(null);
        } else if (call.method.equals("trackOrder")) {
            // Expected shape: order holds string fields and a "basket" map. The basket has an "id"
            // and a "products" list, whose entries are maps with a "product" map and an Integer
            // "quantity". A missing map throws NullPointerException, and a wrongly typed value
            // throws ClassCastException.
            Map<String, Object> order = call.argument("order");

            Map<String, Object> basket = (Map<String, Object>)order.get("basket");
            List<Object> productsRaw = (List<Object>)basket.get("products");
            List<BasketItem> products = new ArrayList<>();
            for (Object item: productsRaw) {
                Map<String, Object> productJson = (Map<String, Object>)((Map<String, Object>)item).get("product");
                // Category is a list of strings, and price and currency arrive as strings, not
                // numbers.
                ProductInfo product = new ProductInfo(
                        (String)productJson.get("id"),
                        (String)productJson.get("name"),
                        (List<String>)productJson.get("category"),
                        (String)productJson.get("price"),
                        (String)productJson.get("currency")
                );
                Integer quantity = (Integer)((Map<String, Object>) item).get("quantity");
                products.add(new BasketItem(product, quantity));
            }

            String basketId = (String)basket.get("id");
            Basket basketData = new Basket(basketId, products);

            // Order fields are passed positionally, so their order must match the Product
            // constructor.
            Product orderData = new Product(
                (String)order.get("orderNumber"),
                (String)order.get("status"),
                (String)order.get("orderPrice"),
                (String)order.get("currency"),
                basketData,
                (String)order.get("customerGroup"),
                (String)order.get("deliveryConditions"),
                (String)order.get("paymentConditions")
            );

            EventTracker.getInstance(this.context).trackProduct(orderData);
            result.success(null);
        } else if (call.method.equals("flush")) {
            EventTracker.getInstance(this.context).flush();
            result.success(null);
        } else {
            // Any method name not matched above is reported back to Flutter as not implemented.
            result.notImplemented();
        }
    }
}
