/*
 * Tests the T store route of AInAppPurchase against com.skplanet.dodo.IapPlugin, whose static
 * products, owned set and customer function each test sets. init resets that state, lists two
 * products and starts the plugin with a settings file that maps game SKUs to store ids and
 * purchase types. Store work runs on a thread named "T Store looper", which settle drains.
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.skplanet.dodo.IapPlugin;

/** SK Planet's T store, through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TStoreIAPTest extends IapRun {

    @Before
    public void init() throws Exception {
        // These collections are static and keep their content between tests, so they are emptied
        // first. A customer answering false gives the cancel that purchase() expects.
        IapPlugin.products.clear();
        IapPlugin.owned.clear();
        IapPlugin.customer = sku -> false;
        IapPlugin.products.put("p1", new IapPlugin.Product("Gold", "1100", "consumable"));
        IapPlugin.products.put("p2", new IapPlugin.Product("Sword", "5500", "non-consumable"));
        // Entries are split on '|', and each pairs a game SKU with a store id by ';'. The queries
        // find p1's data under "gold", so the spaces and case in " GOLD ; P1 " do not matter.
        // ghost points at p3, which is not listed, and bad has no ';'.
        AInAppPurchase.init("IAP", "tstore", false, "APPKEY", settings(
                "TSTORE_SKU_MAPPING= GOLD ; P1 |sword;p2|ghost;p3|bad\nSKU_TYPE_MAPPING=gold;unmanaged|sword;managed"));
        expect("onBillingSupported", "true");
        expect("onSubscriptionSupported", "false");
        expect("onConnectionStatusChanged", "success|true|");
    }

    /** Lets the T store thread handle what the store answered. */
    private static void settle() {
        // Only a live thread with that name is idled. confirm hands its work to that thread, so
        // without this the owned check could run before the consumption.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("T Store looper") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void queryStoreItemsThroughTheSkuMapping() {
        AInAppPurchase.queryStoreItems(false, new String[] {"gold", "sword", "bad"});
        expect("onQueryStoreItemsResponse", "success|gold,sword,bad");
        assertEquals("\u20A91100", AInAppPurchase.getPrice("gold"));
        assertEquals("Gold", AInAppPurchase.getTitle("gold"));
        assertEquals("", AInAppPurchase.getDescription("gold"));
        assertEquals(IAPType.INAPPPURCHASE_UNMANAGED.toInt(), AInAppPurchase.getType("gold"));
        assertEquals(IAPType.INAPPPURCHASE_MANAGED.toInt(), AInAppPurchase.getType("sword"));
        assertEquals(IAPType.UNKNOWN.toInt(), AInAppPurchase.getType("bad"));
        AInAppPurchase.queryStoreItems(false, new String[] {"none"});
        expect("onQueryStoreItemsResponse", "success|none");
    }

    @Test
    public void purchase() {
        // With 4 as the second argument the request is refused as a subscription, and the 4 is
        // echoed in the answer.
        AInAppPurchase.requestPurchase("gold", 4, "p1");
        expect("onPurchaseResponse", "error|Subscriptions are not supported|gold||||4|0");
        AInAppPurchase.requestPurchase("none", 1, "p1");
        expect("onPurchaseResponse", "error|Unknown SKU|none||||1|0");
        AInAppPurchase.requestPurchase("gold", 1, "p1");
        expect("onPurchaseResponse", "cancel|Cancelled by user|gold||||3|0");
        AInAppPurchase.requestPurchase("ghost", 1, "p1");
        expect("onPurchaseResponse", "error|Failed request: \"Unknown product p3\"|ghost||||1|0");

        // From here the customer buys. Gold is not yet confirmed after this purchase, so it is
        // still owned and a second purchase fails.
        IapPlugin.customer = sku -> true;
        AInAppPurchase.requestPurchase("gold", 1, "p1");
        expect("onPurchaseResponse", "success|TX*|gold||receipt-*||3|0");
        AInAppPurchase.requestPurchase("gold", 1, "p1");
        expect("onPurchaseResponse", "error|Already owned|gold||||1|0");
    }

    @Test
    public void confirmConsumes() {
        IapPlugin.customer = sku -> true;
        AInAppPurchase.requestPurchase("gold", 1, "p1");
        expect("onPurchaseResponse", "success|*|gold||*||3|0");
        AInAppPurchase.confirm("TX", "gold", IAPType.INAPPPURCHASE_UNMANAGED.toInt());
        // Consumption runs on the store thread. settle lets it finish before owned is checked, and
        // the second purchase then succeeds.
        settle();
        assertEquals(0, IapPlugin.owned.size());
        AInAppPurchase.requestPurchase("gold", 1, "p1");
        expect("onPurchaseResponse", "success|*|gold||*||3|0");
    }

    @Test
    public void restoreOwnedItems() {
        IapPlugin.owned.add("p2");
        AInAppPurchase.queryOwnedItems();
        expect("onPurchaseResponse", "success|FAKE_0|sword||||2|1");
    }

    @Test
    public void destroyEndsTheStoreThread() throws Exception {
        AInAppPurchase.destroy();
        // Waits up to 5 s for any thread with that name to end after destroy.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("T Store looper")) {
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
    }
}
