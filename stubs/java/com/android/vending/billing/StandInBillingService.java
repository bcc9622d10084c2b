// Stand-in for the Play Store's billing service, bound in its place (see README): a store that
// sells what a caller put in skuDetails and owns what a caller put in purchases. Unpaid: a buy
// intent leads to no purchase; only test code may put a paid (signed) purchase in purchases.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {

    /** SKU details JSON, as the store returns them: productId, type, price, title, description. */
    public static final List<String> skuDetails = new ArrayList<String>();

    /** Owned purchases: purchase data JSON to its signature. */
    public static final Map<String, String> purchases = new LinkedHashMap<String, String>();

    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;

    public StandInBillingService(Context context) {
        this.context = context;
    }

    private static String value(String json, String key) {
        try {
            return new JSONObject(json).optString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /** The type ("inapp" or "subs") the store sells a SKU as, or null when it does not sell it. */
    private static String typeOf(String sku) {
        for (String details : skuDetails) {
            if (value(details, "productId").equals(sku)) {
                return value(details, "type");
            }
        }
        return null;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && (type.equals("inapp") || type.equals("subs")) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> list = new ArrayList<String>();
        for (String details : skuDetails) {
            if (skus.contains(value(details, "productId")) && value(details, "type").equals(type)) {
                list.add(details);
            }
        }
        Bundle b = response(OK);
        b.putStringArrayList("DETAILS_LIST", list);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (!type.equals(typeOf(sku))) {
            return response(ITEM_UNAVAILABLE);
        }
        for (String data : purchases.keySet()) {
            if (value(data, "productId").equals(sku)) {
                return response(ITEM_ALREADY_OWNED);
            }
        }
        // The store's purchase screen: nothing here answers it, so no purchase comes of it.
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle b = response(OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String> e : purchases.entrySet()) {
            String sku = value(e.getKey(), "productId");
            if (type.equals(typeOf(sku))) {
                skus.add(sku);
                data.add(e.getKey());
                signatures.add(e.getValue());
            }
        }
        Bundle b = response(OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String data : purchases.keySet()) {
            if (value(data, "purchaseToken").equals(purchaseToken)) {
                purchases.remove(data);
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
