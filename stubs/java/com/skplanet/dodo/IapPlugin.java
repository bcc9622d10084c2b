// Stand-in for SK Planet's T store in-app purchase plugin: a store that sells the products a
// caller put in products and answers each request on the looper of the thread that got the plugin.
// Unpaid: its customer cancels every payment; only code among the tests plays a customer who pays.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {

    public interface RequestCallback {
        void onError(String reqId, String errCode, String errMsg);

        void onResponse(IapResponse response);
    }

    public static class Product {
        final String name, price, kind;

        /** kind is "consumable" or "non-consumable". */
        public Product(String name, String price, String kind) {
            this.name = name;
            this.price = price;
            this.kind = kind;
        }
    }

    /** The catalogue, by product id. */
    public static final Map<String, Product> products = new HashMap<String, Product>();

    /** Ids of the products the user has bought and not used up. */
    public static final Set<String> owned = new HashSet<String>();

    /** The user's side of a payment: whether he pays for a product. */
    public interface Customer {
        boolean pays(String productId);
    }

    /** The user at the store, who pays for nothing. */
    public static Customer customer = productId -> false;

    private static int lastRequestId;

    private final Handler handler;

    private IapPlugin(Looper looper) {
        handler = new Handler(looper);
    }

    /**
     * The context is ignored here, though the real plugin needs it to reach the T store.
     */
    public static IapPlugin getPlugin(Context context) {
        Looper looper = Looper.myLooper();
        return new IapPlugin(looper != null ? looper : Looper.getMainLooper());
    }

    public void exit() {
        // nothing held
    }

    private static synchronized String nextRequestId() {
        return Integer.toString(++lastRequestId);
    }

    private Bundle answer(final String id, String method, final JSONObject result, final RequestCallback cb) {
        final JSONObject response = new JSONObject();
        try {
            response.put("api_version", "1").put("identifier", id).put("method", method).put("result", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.post(() -> cb.onResponse(new IapResponse(response.toString())));
        Bundle b = new Bundle();
        b.putInt("req.rescode", 0);
        b.putString("req.id", id);
        return b;
    }

    private static JSONObject result(String code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("product", new JSONArray());
    }

    private static JSONObject status(String code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    public Bundle sendCommandRequest(String json, RequestCallback cb) {
        String id = nextRequestId();
        try {
            JSONObject request = new JSONObject(json);
            String method = request.getString("method");
            JSONArray ids = request.getJSONObject("param").getJSONArray("product_id");
            JSONObject result = result("0", "OK");
            for (int i = 0; i < ids.length(); i++) {
                String productId = ids.getString(i);
                Product p = products.get(productId);
                if (p == null) {
                    continue;
                }
                JSONObject product = new JSONObject().put("id", productId);
                if (method.equals("request_product_info")) {
                    product.put("name", p.name).put("price", p.price).put("kind", p.kind);
                } else if (method.equals("request_purchase_history")) {
                    if (!owned.contains(productId)) {
                        continue;
                    }
                    product.put("kind", p.kind).put("status", status("PH00", "Purchased"));
                } else if (method.equals("change_product_properties")) {
                    if (!owned.remove(productId)) {
                        result = result("1", "Not owned: " + productId);
                        break;
                    }
                    product.put("status", status("0000", "Used up"));
                }
                result.getJSONArray("product").put(product);
            }
            return answer(id, method, result, cb);
        } catch (JSONException e) {
            Bundle b = new Bundle();
            b.putInt("req.rescode", 1);
            b.putString("req.resmsg", "Bad request: " + e.getMessage());
            return b;
        }
    }

    /** params: "appid=...&product_id=...&api_version=1". */
    public Bundle sendPaymentRequest(String params, RequestCallback cb) {
        String id = nextRequestId();
        String productId = null;
        for (String param : params.split("&")) {
            if (param.startsWith("product_id=")) {
                productId = param.substring("product_id=".length());
            }
        }
        try {
            JSONObject result;
            if (!products.containsKey(productId)) {
                result = result("1", "Unknown product " + productId);
            } else if (!customer.pays(productId)) {
                result = result("9100", "Payment cancelled");
            } else {
                owned.add(productId);
                result = result("0", "OK").put("txid", "TX" + id).put("receipt", "receipt-" + id);
                result.getJSONArray("product").put(new JSONObject().put("id", productId));
            }
            return answer(id, "purchase", result, cb);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
