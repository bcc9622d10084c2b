/*
 * Fetches item details for a list of product ids from the billing service, meant to run on a
 * background thread. It sends batches of at most 20 ids and queries each batch for both "inapp"
 * and "subs" details. Results from all batches collect in one table keyed by productId. The
 * handler is called exactly once, with either the whole table or the first failure.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryStoreItemsTask implements Runnable {

    private static final int MAX_SKUS_PER_REQUEST = 20;

    private final List<String> skus;
    private final Hashtable<String, JSONObject> items;
    private final IInAppBillingService service;
    private final String packageName;
    private final StoreItemsResultHandler handler;

    /**
     * Clamps both bounds into the list. For example, with size 45, start 40 and end 60, end
     * becomes 45 and five ids are copied. When the range covers the whole list, including an empty
     * list, the list itself is returned.
     */
    private static List<String> getRange(List<String> list, int start, int end) {
        int size = list.size();

        start = Math.max(0, Math.min(start, size));
        end = Math.max(start, Math.min(end, size));

        int d = (end - start);
        if (d == size) {
            return list;
        }

        List<String> ret = new ArrayList<String>(d);
        for (int i = start; i < end; i++) {
            ret.add(list.get(i));
        }

        return ret;
    }

    /**
     * Throws on a nonzero response, on a missing DETAILS_LIST or on unparsable JSON. Each entry is
     * keyed by its own productId, so an id returned by both type queries keeps the later entry.
     */
    private void updateSkuDetails(List<String> productIds, String type) throws RequestFailedException {
        ArrayList<String> queryItems = new ArrayList<String>(productIds);

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", queryItems);

        Bundle skuDetails;
        try {
            skuDetails = service.getSkuDetails(3, packageName, type, querySkus);
        } catch (RemoteException e) {
            throw new RequestFailedException("getSkuDetails() failed", e);
        }

        long responseCode = IABUtils.getResponseCodeFromBundle(skuDetails);

        if (responseCode != 0 || !skuDetails.containsKey("DETAILS_LIST")) {
            throw new RequestFailedException("getSkuDetails() Failed: "
                    + IABUtils.getResponseDesc(responseCode));
        } else {
            List<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            for (String thisResponse : responseList) {
                try {
                    JSONObject json = new JSONObject(thisResponse);
                    String sku = json.getString("productId");
                    items.put(sku, json);
                } catch (JSONException e) {
                    throw new RequestFailedException(String.format("Failed to parse %s", thisResponse), e);
                }
            }
        }
    }

    /**
     * All four arguments are required, and items starts empty for each task.
     */
    public QueryStoreItemsTask(List<String> skus, IInAppBillingService service, String packageName,
            StoreItemsResultHandler handler) {
        if (skus == null) {
            throw new NullPointerException("skus");
        }
        if (service == null) {
            throw new NullPointerException("service");
        }
        if (packageName == null) {
            throw new NullPointerException("packageName");
        }
        if (handler == null) {
            throw new NullPointerException("handler");
        }

        this.skus = skus;
        this.service = service;
        this.packageName = packageName;
        this.handler = handler;
        this.items = new Hashtable<String, JSONObject>();
    }

    @Override
    public void run() {
        // For example, 45 ids give batches 0 to 19, 20 to 39 and 40 to 44, which makes six service
        // calls. An empty list makes no calls and reports an empty table.
        for (int startIndex = 0, count = skus.size(); startIndex < count; startIndex += MAX_SKUS_PER_REQUEST) {
            int endIndex = startIndex + MAX_SKUS_PER_REQUEST;
            List<String> productIds = getRange(skus, startIndex, endIndex);

            try {
                updateSkuDetails(productIds, "inapp");
                updateSkuDetails(productIds, "subs");
            } catch (RequestFailedException e) {
                // Details fetched in earlier batches are dropped, and only the exception is
                // reported.
                handler.handleStoreItemsResult(new StoreItemsResult(e));
                return;
            }
        }

        handler.handleStoreItemsResult(new StoreItemsResult(items));
    }
}
