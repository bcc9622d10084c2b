// Stand-in for Amazon In-App Purchasing v1's PurchasingManager: an Appstore that sells the items a
// caller put in items to one local user and answers the registered observer on the main looper.
// Unpaid: its customer pays for nothing, so a purchase fails; only code among the tests plays a
// customer who pays.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {

    /** Reported to the observer when it registers. */
    public static boolean sandboxMode;

    public static String userId = "local-user";

    /** The catalogue, by SKU. */
    public static final Map<String, Item> items = new HashMap<String, Item>();

    /** What the user owns: entitlements and subscriptions bought. */
    public static final List<Receipt> receipts = new ArrayList<Receipt>();

    /** The user's side of a purchase: whether he pays for a SKU. */
    public interface Customer {
        boolean pays(String sku);
    }

    /** The user at the store, who pays for nothing. */
    public static Customer customer = sku -> false;

    private static BasePurchasingObserver observer;

    private static int lastRequestId;

    private interface Answer {
        void to(BasePurchasingObserver o);
    }

    private static synchronized String nextRequestId() {
        return Integer.toString(++lastRequestId);
    }

    private static void answer(Answer answer) {
        BasePurchasingObserver o = observer;
        if (o != null) {
            new Handler(Looper.getMainLooper()).post(() -> answer.to(o));
        }
    }

    public static void registerObserver(BasePurchasingObserver o) {
        observer = o;
        answer(r -> r.onSdkAvailable(sandboxMode));
    }

    public static String initiateGetUserIdRequest() {
        final String id = nextRequestId();
        answer(r -> r.onGetUserIdResponse(new GetUserIdResponse(id,
                GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId)));
        return id;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String id = nextRequestId();
        final Map<String, Item> data = new HashMap<String, Item>();
        final Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (items.containsKey(sku)) {
                data.put(sku, items.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        answer(r -> r.onItemDataResponse(new ItemDataResponse(id, unavailable.isEmpty()
                ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, unavailable, data)));
        return id;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String id = nextRequestId();
        Item item = items.get(sku);
        PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        Receipt receipt = null;
        if (item == null) {
            status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
        } else if (owns(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
        } else if (customer.pays(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
            receipt = new Receipt(sku, item.getItemType(), "token-" + id);
            if (item.getItemType() != Item.ItemType.CONSUMABLE) {
                receipts.add(receipt);
            }
        }
        final PurchaseResponse response = new PurchaseResponse(status, receipt);
        answer(r -> r.onPurchaseResponse(response));
        return id;
    }

    private static boolean owns(String sku) {
        for (Receipt r : receipts) {
            if (r.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    /** All receipts from the offset on, in one page. */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String id = nextRequestId();
        final Set<Receipt> page = new LinkedHashSet<Receipt>(receipts.subList(offset.position, receipts.size()));
        final Offset end = new Offset(receipts.size());
        answer(r -> r.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, page, end, false)));
        return id;
    }
}
