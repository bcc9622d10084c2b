/*
 * Runs AInAppPurchase with platform "amazon" against PurchasingManager, whose static items,
 * receipts, customer predicate and sandbox flag are reset before each test. Two items are offered:
 * gold as consumable and sword as entitled. The tests check the order of init callbacks, item
 * queries, purchase outcomes and the restoring of owned items from receipts.
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

/** Amazon In-App Purchasing v1, through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AmazonIAPTest extends IapRun {

    @Before
    public void openStore() {
        PurchasingManager.items.clear();
        PurchasingManager.receipts.clear();
        // The predicate decides per SKU whether a purchase goes through. It is false here, so
        // purchases fail until a test replaces it.
        PurchasingManager.customer = sku -> false;
        PurchasingManager.sandboxMode = false;
        PurchasingManager.items.put("gold", new Item("gold", Item.ItemType.CONSUMABLE, "$0.99", "Gold", "A pile of gold"));
        PurchasingManager.items.put("sword", new Item("sword", Item.ItemType.ENTITLED, "$1.99", "Sword", "Sharp"));
    }

    @Test
    public void init() {
        AInAppPurchase.init("IAP", "amazon", false, null, null);
        // Init first reports billing and subscriptions unsupported, then supported, then the user
        // id and a successful connection, in that order.
        expect("onBillingSupported", "false");
        expect("onSubscriptionSupported", "false");
        expect("onBillingSupported", "true");
        expect("onSubscriptionSupported", "true");
        expect("onGetUserIdResponse", "local-user");
        expect("onConnectionStatusChanged", "success|true|");
    }

    @Test
    public void queryStoreItems() {
        AInAppPurchase.init("IAP", "amazon", false, null, null);
        AInAppPurchase.queryStoreItems(false, new String[] {"gold", "none"});
        // Every requested SKU is echoed back, the unknown "none" included, but only gold gets
        // details. A consumable maps to INAPPPURCHASE_UNMANAGED, while none stays UNKNOWN.
        expect("onQueryStoreItemsResponse", "success|gold,none");
        assertEquals("$0.99", AInAppPurchase.getPrice("gold"));
        assertEquals("Gold", AInAppPurchase.getTitle("gold"));
        assertEquals("A pile of gold", AInAppPurchase.getDescription("gold"));
        assertEquals(IAPType.INAPPPURCHASE_UNMANAGED.toInt(), AInAppPurchase.getType("gold"));
        assertEquals(IAPType.UNKNOWN.toInt(), AInAppPurchase.getType("none"));
    }

    @Test
    public void purchase() {
        AInAppPurchase.init("IAP", "amazon", false, null, null);
        AInAppPurchase.requestPurchase("sword", 2, "p1");
        // A declined purchase and an unknown SKU both give the same generic error with empty
        // fields.
        expect("onPurchaseResponse", "error|Request failed|||||0|0");
        AInAppPurchase.requestPurchase("none", 2, "p1");
        expect("onPurchaseResponse", "error|Request failed|||||0|0");

        PurchasingManager.customer = sku -> true;
        AInAppPurchase.requestPurchase("sword", 2, "p1");
        // The token only exists once the purchase succeeds, so it is read from the recorded
        // receipt to build the expected callback. The receipt JSON carries the sku, the item type
        // and the token.
        String token = PurchasingManager.receipts.get(0).getPurchaseToken();
        expect("onPurchaseResponse", "success|" + token + "|sword||{\"sku\":\"sword\",\"itemType\":\"ENTITLED\",\"purchaseToken\":\""
                + token + "\"}||2|0");
        AInAppPurchase.requestPurchase("sword", 2, "p1");
        // Buying the already bought entitled sword a second time fails, even though the customer
        // predicate still accepts it.
        expect("onPurchaseResponse", "error|Request failed|||||0|0");
    }

    @Test
    public void restoreOwnedItems() {
        // An existing receipt in sandbox mode still lets init end in a successful connection.
        // queryOwnedItems then replays that receipt as a successful purchase callback with token
        // t1.
        PurchasingManager.sandboxMode = true;
        PurchasingManager.receipts.add(new Receipt("sword", Item.ItemType.ENTITLED, "t1"));
        AInAppPurchase.init("IAP", "amazon", false, null, null);
        expect("onConnectionStatusChanged", "success|true|");
        AInAppPurchase.queryOwnedItems();
        expect("onPurchaseResponse", "success|t1|sword||{\"sku\":\"sword\",\"itemType\":\"ENTITLED\",\"purchaseToken\":\"t1\"}||2|3");
    }
}
