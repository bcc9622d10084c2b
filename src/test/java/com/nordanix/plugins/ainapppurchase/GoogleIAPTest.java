/*
 * Runs AInAppPurchase with platform "google" against StandInBillingService, which Robolectric
 * binds for the billing BIND intent aimed at com.android.vending. Each test fills the service's
 * static SKU details and owned purchases and signs purchase JSON with an RSA key pair. init
 * receives the matching public key so receipts can be checked. A purchase opens an IntentSender on
 * the game with request code 1001; the test waits for it, then sends the store's answer back
 * through onActivityResult. Bind failure, queries, consumption, restoring, receipt checks, the
 * unconsumed-token journal and unbinding are covered too.
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.android.vending.billing.StandInBillingService;

/** Google Play billing v3, with the stand-in store bound in the Play Store's place. */
@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest extends IapRun {
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Created on first use and reused by every later test of this class in the same class loader.
     */
    private static KeyPair keys;

    @Before
    public void openStore() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        StandInBillingService.skuDetails.clear();
        StandInBillingService.purchases.clear();
        StandInBillingService.skuDetails.add("{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"Gold\",\"description\":\"A pile of gold\"}");
        StandInBillingService.skuDetails.add("{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"$4.99\",\"title\":\"VIP\",\"description\":\"Monthly\"}");
        Application app = RuntimeEnvironment.getApplication();
        // The bind is resolved only for an intent with this exact action and package. Any other
        // intent finds no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new StandInBillingService(app));
    }

    private void init(String key) throws Exception {
        // The mapping marks gold as unmanaged. A successful init yields these three callbacks in
        // this order.
        AInAppPurchase.init("IAP", "google", false, key, settings("SKU_TYPE_MAPPING=gold;unmanaged"));
        expect("onBillingSupported", "true");
        expect("onSubscriptionSupported", "true");
        expect("onConnectionStatusChanged", "success|true|");
    }

    private static String publicKey() {
        // Public key in its standard X.509 encoding, Base64-encoded, which is the form init takes.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private static String purchase(String sku, String token, int state) {
        // JSON is built by plain concatenation with nothing escaped, so sku and token must not
        // contain quotes. The payload is always p1.
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"developerPayload\":\"p1\",\"purchaseState\":" + state + "}";
    }

    /** Signed as the Play Store signs: this is test code, the only place a purchase is paid. */
    private static String sign(String data) throws Exception {
        // Signs the default-charset bytes of the string. The identical string must be stored or
        // delivered as the purchase data, or the signature will not match.
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(data.getBytes());
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /** The store's purchase screen that the game opened, from a pool thread. */
    private ShadowActivity.IntentSenderRequest awaitPurchaseScreen() throws InterruptedException {
        // The buy intent is fetched off the main thread, so the screen appears later. Polling runs
        // up to 500 times 10 ms, about 5 s. If the screen never appears, screen is null and
        // reading requestCode fails the test.
        for (int i = 0; i < 500 && shadowOf(game).getLastIntentSenderRequest() == null; i++) {
            Thread.sleep(10);
        }
        ShadowActivity.IntentSenderRequest screen = shadowOf(game).getLastIntentSenderRequest();
        assertEquals(1001, screen.requestCode);
        return screen;
    }

    /** The purchase screen's answer, handed to the game's activity. */
    private void storeAnswers(int resultCode, int response, String data, String signature) {
        // The response code is always sent; data and signature only when given, as for a purchase,
        // not for a cancel or error.
        Intent result = new Intent().putExtra("RESPONSE_CODE", response);
        if (data != null) {
            result.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        }
        // Delivered straight to the game activity under 1001, the request code the purchase screen
        // was opened with.
        shadowOf(game).callOnActivityResult(1001, resultCode, result);
    }

    @Test
    public void init() throws Exception {
        init(publicKey());
        // With the action declared unbindable, a second init reports a connection error naming the
        // action.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND);
        AInAppPurchase.init("IAP", "google", false, publicKey(), settings(""));
        expect("onConnectionStatusChanged", "error|true|Unable to start service with action " + BIND);
    }

    @Test
    public void queryStoreItems() throws Exception {
        init(publicKey());
        AInAppPurchase.queryStoreItems(false, new String[] {"gold", "none"});
        // Only SKUs the service knows come back, so "none" is dropped. vip stays UNKNOWN until it
        // is queried itself, and only then becomes SUBSCRIPTION from its subs type.
        expect("onQueryStoreItemsResponse", "success|gold");
        assertEquals("$0.99", AInAppPurchase.getPrice("gold"));
        assertEquals("Gold", AInAppPurchase.getTitle("gold"));
        assertEquals("A pile of gold", AInAppPurchase.getDescription("gold"));
        assertEquals(IAPType.INAPPPURCHASE_UNMANAGED.toInt(), AInAppPurchase.getType("gold"));
        assertEquals(IAPType.UNKNOWN.toInt(), AInAppPurchase.getType("vip"));
        AInAppPurchase.queryStoreItems(false, new String[] {"vip"});
        expect("onQueryStoreItemsResponse", "success|vip");
        assertEquals(IAPType.SUBSCRIPTION.toInt(), AInAppPurchase.getType("vip"));
    }

    @Test
    public void purchase() throws Exception {
        init(publicKey());
        AInAppPurchase.requestPurchase("gold", 1, "p1");
        awaitPurchaseScreen();
        String data = purchase("gold", "t1", 0), signature = sign(data);
        storeAnswers(Activity.RESULT_OK, 0, data, signature);
        // A success callback carries the token, sku, payload, the raw purchase JSON and its
        // signature.
        expect("onPurchaseResponse", "success|t1|gold|p1|" + data + "|" + signature + "|3|0");
    }

    @Test
    public void purchaseFailures() throws Exception {
        init(publicKey());
        AInAppPurchase.requestPurchase("none", 1, "p1");
        // An unknown SKU fails in getBuyIntent with response 4, before any screen opens.
        expect("onPurchaseResponse", "error|getBuyIntent() Failed: 4:Item unavailable|none||||1|0");
        AInAppPurchase.requestPurchase("vip", 4, "p1");
        awaitPurchaseScreen();
        // Three answers are sent to the one open vip screen: a cancel, an error with response 6,
        // and a correctly signed purchase of sword. Sword has no known type, so it is reported as
        // an error.
        storeAnswers(Activity.RESULT_CANCELED, 1, null, null);
        expect("onPurchaseResponse", "cancel|Purchase canceled - Response: 1:User Canceled|||||0|0");
        storeAnswers(Activity.RESULT_OK, 6, null, null);
        expect("onPurchaseResponse", "error|Purchase error - Response: 6:Error|||||0|0");
        String other = purchase("sword", "t2", 0);
        storeAnswers(Activity.RESULT_OK, 0, other, sign(other));
        expect("onPurchaseResponse", "error|Unknown type|sword||||0|0");

        // When gold is already owned in the service, getBuyIntent fails with response 7 and no
        // screen opens.
        String owned = purchase("gold", "t1", 0);
        StandInBillingService.purchases.put(owned, sign(owned));
        AInAppPurchase.requestPurchase("gold", 1, "p1");
        expect("onPurchaseResponse", "error|getBuyIntent() Failed: 7:Item Already Owned|gold||||1|0");
    }

    @Test
    public void confirmConsumes() throws Exception {
        init(publicKey());
        String data = purchase("gold", "t1", 0);
        StandInBillingService.purchases.put(data, sign(data));
        // Confirms t1 as managed, then as unmanaged. Consumption happens off the main thread, so
        // the test polls up to about 5 s for the owned map to empty.
        AInAppPurchase.confirm("t1", "gold", IAPType.INAPPPURCHASE_MANAGED.toInt());
        AInAppPurchase.confirm("t1", "gold", IAPType.INAPPPURCHASE_UNMANAGED.toInt());
        for (int i = 0; i < 500 && !StandInBillingService.purchases.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(StandInBillingService.purchases.isEmpty());
    }

    @Test
    public void restoreOwnedItems() throws Exception {
        init(publicKey());
        String gold = purchase("gold", "t1", 0), vip = purchase("vip", "t2", 0);
        StandInBillingService.purchases.put(gold, sign(gold));
        StandInBillingService.purchases.put(vip, sign(vip));
        AInAppPurchase.queryOwnedItems();
        // Each owned purchase is replayed as a success callback carrying its own data and
        // signature.
        expect("onPurchaseResponse", "success|t1|gold|p1|" + gold + "|" + sign(gold) + "|3|1");
        expect("onPurchaseResponse", "success|t2|vip|p1|" + vip + "|" + sign(vip) + "|4|1");
    }

    @Test
    public void receiptChecks() throws Exception {
        init(publicKey());
        String forged = purchase("gold", "t1", 0), refunded = purchase("gold", "t2", 1), unsigned = purchase("gold", "t3", 0);
        // forged holds a valid signature of different JSON and is rejected with "*" in the
        // signature field. Purchase state 1 is reported as unsupported. An empty signature gives a
        // reject with an empty field.
        StandInBillingService.purchases.put(forged, sign(purchase("gold", "t0", 0)));
        StandInBillingService.purchases.put(refunded, sign(refunded));
        StandInBillingService.purchases.put(unsigned, "");
        AInAppPurchase.queryOwnedItems();
        expect("onPurchaseResponse", "reject|t1|gold|p1|" + forged + "|*|3|1");
        expect("onPurchaseResponse", "error|Unsupported purchase state 1|gold||||3|1");
        expect("onPurchaseResponse", "reject|t3|gold|p1|" + unsigned + "||3|1");
    }

    @Test
    public void receiptNeedsTheKey() throws Exception {
        // Without a public key, init still connects. Each owned purchase then comes back as an
        // error saying Google IAP is not initialized.
        init(null);
        String data = purchase("gold", "t1", 0);
        StandInBillingService.purchases.put(data, sign(data));
        AInAppPurchase.queryOwnedItems();
        expect("onPurchaseResponse", "error|Google IAP has not been initialized.|gold||||3|1");
    }

    @Test
    public void journalIsDrainedBeforeAPurchase() throws Exception {
        init(publicKey());
        String data = purchase("gold", "t1", 0);
        StandInBillingService.purchases.put(data, sign(data));
        SQLiteDatabase db = AInAppPurchase.getDatabase();
        // The third insert of t1 is ignored under CONFLICT_IGNORE, so the table holds 2 rows,
        // which shows a uniqueness constraint on its rows.
        for (String token : new String[] {"t1", "lost", "t1"}) {
            ContentValues row = new ContentValues();
            row.put("token", token);
            db.insertWithOnConflict("unconsumed", null, row, SQLiteDatabase.CONFLICT_IGNORE);
        }
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "unconsumed"));
        // Before the purchase screen opens, the journal is emptied. t1's purchase is consumed from
        // the service, and "lost", which has no purchase, is removed as well.
        AInAppPurchase.requestPurchase("gold", 1, "p1");
        awaitPurchaseScreen();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "unconsumed"));
        assertTrue(StandInBillingService.purchases.isEmpty());
    }

    @Test
    public void destroyUnbinds() throws Exception {
        init(publicKey());
        AInAppPurchase.destroy();
        // destroy unbinds exactly the one connection that init bound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
