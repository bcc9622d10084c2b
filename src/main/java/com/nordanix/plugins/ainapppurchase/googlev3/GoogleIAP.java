/*
 * Connects to the Play in-app billing service through a bound ServiceConnection and serves the
 * AInAppPurchase IAP calls: item details, owned purchases, purchase flows and consumption. Binding
 * in init sets mService, and every request reads it through getService, which throws while
 * disconnected. Background work runs on one cached thread pool. A purchase result comes back
 * through onActivityResult, and handleReceipt checks its signature against the public key stored
 * in shared preferences before reporting it as pending or rejected. Unmanaged items are consumed
 * through ItemConsumer, which writes each token to a database table before consuming it, so a
 * token left unconsumed is retried on the next connect, owned-items query or purchase.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.IAPType;
import com.nordanix.plugins.ainapppurchase.utils.MiscUtils;
import com.nordanix.plugins.ainapppurchase.utils.PropertiesHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAP implements AInAppPurchase.IAP, StoreItemsResultHandler {

    private static final String LOG_TAG = "AInAppPurchase.GoogleIAPv3";

    /**
     * Consumes purchase tokens through the billing service and keeps each one in the "unconsumed"
     * table until its consume call has returned. This lets consumeAll and consumeAllAsync pick up
     * tokens left behind when a consume threw or the process stopped part way. At most one
     * background batch is tracked, in consumeTask, and it is guarded by taskLock.
     */
    private class ItemConsumer {

        private static final String UnconsumedTable = "unconsumed";

        /**
         * Future of the last batch submitted by consumeAllAsync. It is null when nothing is
         * pending or once the batch has been waited on, and it is only read or written while
         * holding taskLock.
         */
        private Future<?> consumeTask;

        private final Object taskLock = new Object();

        /**
         * Opened once, when the consumer is constructed, and closed only in finalize.
         */
        private final SQLiteDatabase db = AInAppPurchase.getDatabase();

        /**
         * Shared by every background batch. A failure is only logged, and the failing token stays
         * in the table for the next attempt.
         */
        private final Runnable consumeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    consumePendingItems();
                } catch (RequestFailedException e) {
                    logE(e);
                }
            }
        };

        private final String[] tokenColumn = {
            "token"
        };

        /**
         * Returns normally for responses 0, 8 and 5, so the caller goes on to delete the token.
         * Any other response throws, so the caller keeps the token. For example, response 8 logs
         * "Don't own" and the row is still removed.
         */
        private void consumeImpl(String token) throws RequestFailedException {
            log(String.format("consume %s", token));

            int response;
            try {
                // A RemoteException is wrapped so that callers handle a single exception type.
                response = getService().consumePurchase(3, getActivity().getPackageName(), token);
            } catch (RemoteException e) {
                throw new RequestFailedException(String.format(
                        "Unable to consume %s. Remote exception %s", token,
                        e.getMessage()));
            }
            switch (response) {
                case 0:
                    log(String.format("Consumed %s", token));
                    break;

                case 8:
                    log(String.format("Don't own %s", token));
                    break;

                case 5:
                    log(String.format("Developer error %s", token));
                    break;

                // Response 6 is tolerated only for this one fixed token. For any other token the
                // case falls through to default and throws.
                case 6:
                    if (token.equals("inapp:com.nordanix.plugins.InAppPurchase:android.test.refunded")) {
                        // The static refund test token is ignored instead of failing.
                        log(String.format("Error %s, ignore token %s", response, token));
                        break;
                    }
                default:
                    throw new RequestFailedException(String.format(
                            "Unable to consume %s. Response: %s", token,
                            IABUtils.getResponseDesc(response)));
            }
        }

        /**
         * Consumes and deletes every stored token in cursor order. The first exception leaves that
         * token and all later ones in the table, and the finally block still closes the cursor.
         */
        private void consumePendingItems() throws RequestFailedException {
            Cursor c = db.query(UnconsumedTable, tokenColumn, null, null,
                    null, null, null);
            try {
                while (c.moveToNext()) {
                    String token = c.getString(0);
                    consumeImpl(token);
                    // The delete runs only after consumeImpl has returned, so a throw keeps the
                    // row for a retry.
                    deleteToken(token);
                }
            } finally {
                c.close();
            }
        }

        private void deleteToken(String token) {
            log(String.format("Delete token %s", token));

            db.delete(UnconsumedTable, "token=?", new String[]{token});
        }

        private boolean hasUnconsumedTokens() {
            // A limit of "1" means the query only tests whether any row exists.
            Cursor c = db.query(UnconsumedTable, tokenColumn, null, null, null,
                    null, null, "1");
            try {
                return c.moveToFirst();
            } finally {
                c.close();
            }
        }

        /**
         * Blocks until the last submitted batch finishes, then clears it. get() rethrows anything
         * the task threw, wrapped in an ExecutionException. The wait happens while holding
         * taskLock, so no new batch can be submitted during it.
         */
        private void waitForPendingTask() throws ExecutionException,
                InterruptedException {
            synchronized (taskLock) {
                if (consumeTask != null) {
                    consumeTask.get();
                    consumeTask = null;
                }
            }
        }

        public ItemConsumer() {
        }

        /**
         * Consumes synchronously in three steps: record the token, consume it, then delete it. If
         * consumeImpl throws, the delete is skipped and the row stays. With CONFLICT_IGNORE, an
         * insert that breaks a table constraint is skipped instead of failing.
         */
        public void consume(String token) throws RequestFailedException {
            // Insert token into database in case we get killed in the middle
            // of consuming the item.
            ContentValues v = new ContentValues();
            v.put("token", token);
            db.insertWithOnConflict(UnconsumedTable, null, v,
                    SQLiteDatabase.CONFLICT_IGNORE);

            consumeImpl(token);

            // Remove token since we're now consumed.
            deleteToken(token);
        }

        /**
         * Waits for any background batch before consuming on the caller's thread, so the two
         * passes do not work through the table at the same time. Both kinds of wait failure are
         * rethrown as RequestFailedException.
         */
        public void consumeAll() throws RequestFailedException {
            try {
                waitForPendingTask();
            } catch (ExecutionException e) {
                throw new RequestFailedException(e);
            } catch (InterruptedException e) {
                throw new RequestFailedException(e);
            }

            consumePendingItems();
        }

        /**
         * Errors from the previous batch are only logged, and a new batch is submitted only when
         * at least one row exists.
         */
        public void consumeAllAsync() {
            // If a task is already running, wait for it to complete first.
            try {
                waitForPendingTask();
            } catch (Exception e) {
                logE(e);
            }

            // Don't kick off a task if there's no work to do.
            if (hasUnconsumedTokens()) {
                synchronized (taskLock) {
                    consumeTask = threadPool.submit(consumeRunnable);
                }
            }
        }

        /**
         * Fire-and-forget: the task is not stored in consumeTask, so consumeAll does not wait for
         * it. Errors are only logged, and the token stays stored until a later pass.
         */
        public void consumeAsync(final String token) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        consume(token);
                    } catch (RequestFailedException e) {
                        logE(e);
                    }
                }
            });
        }

        @Override
        protected void finalize() {
            // Closes the shared database when the consumer is garbage-collected.
            db.close();
        }
    }

    /**
     * On connect it stores the binder, reports whether "inapp" and "subs" billing are supported,
     * reports success and starts a background retry of stored tokens. Any exception after
     * setService is reported as an "error" status carrying its message.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log("onServiceConnected()");
            setService(IInAppBillingService.Stub.asInterface(service));

            try {
                int response = getService().isBillingSupported(
                        3, getActivity().getPackageName(), "inapp");

                // Any nonzero response is treated as unsupported.
                if (response != 0) {
                    logE("Billing not supported: "
                            + IABUtils.getResponseDesc(response));
                    AInAppPurchase.onBillingSupported(false);
                } else {
                    AInAppPurchase.onBillingSupported(true);
                }

            /* Find out if subscriptions are supported */
                response = getService().isBillingSupported(
                        3, getActivity().getPackageName(), "subs");

                if (response != 0) {
                    logE("Subscriptions not supported: "
                            + IABUtils.getResponseDesc(response));
                    AInAppPurchase.onSubscriptionSupported(false);
                } else {
                    AInAppPurchase.onSubscriptionSupported(true);
                }

                AInAppPurchase.onConnectionStatusChanged("success", true, null);
                // Tokens left from an earlier run are retried as soon as the service can be used.
                consumer.consumeAllAsync();
            } catch (Exception e) {
                logE(e);
                AInAppPurchase.onConnectionStatusChanged("error", true, e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears mService so that getService throws until the next connect, reports the
            // disconnected state, then binds again with this same connection object.
            log("onServiceDisconnected()");
            setService(null);
            AInAppPurchase.onConnectionStatusChanged("success", false, null);
            try {
                getActivity().bindService(createBillingServiceIntent(), this,
                        Context.BIND_AUTO_CREATE);
            } catch (RequestFailedException e) {
                logE(e);
            }
        }
    };

    /**
     * Created in init from filePath and used by adjustType. It stays null until init has run.
     */
    private PropertiesHelper props;

    /**
     * Shared-preferences key under which init saves the public key that handleReceipt reads back.
     */
    private static final String SHAREDPREF_BASE64_ENCODED_PUBLIC_KEY_KEY = "b64epk";
    /**
     * Request code passed to startIntentSenderForResult; onActivityResult handles only results
     * with this code.
     */
    public static final int REQUEST_CODE_PURCHASE = 1001;

    private static Intent createBillingServiceIntent() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package restricts the bind intent to the Play Store app.
        intent.setPackage("com.android.vending");
        return intent;
    }

    private static void log(final String msg) {
        if (AInAppPurchase.DEBUG) {
            Log.d(LOG_TAG, msg);
        }
    }

    private static void logE(final String msg) {
        if (AInAppPurchase.DEBUG) {
            Log.e(LOG_TAG, msg);
        }
    }

    private static void logE(final Exception e) {
        if (AInAppPurchase.DEBUG) {
            e.printStackTrace();
        }
    }

    /**
     * This thread pool is used both for processing queries to the
     * InAppBillingService and for processing purchase receipts.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /** Runtime cache of the item details for a specific SKU. */
    private final Hashtable<String, JSONObject> storeItems = new Hashtable<String, JSONObject>();

    /**
     * Used to keep a list of requested SKUs and their types, since the
     * purchase result only carries the SKU.
     */
    private final Hashtable<String, IAPType> requestedSkuTypes = new Hashtable<String, IAPType>();

    /**
     * Consumes purchases, keeping pending tokens in the database until they
     * are consumed.
     */
    private final ItemConsumer consumer = new ItemConsumer();

    private IInAppBillingService mService;

    /**
     * Called from the connection callbacks only.
     */
    private void setService(IInAppBillingService service) {
        mService = service;
    }

    /**
     * Single check for a live connection, used before every service call so that a disconnected
     * state fails with one message.
     */
    private IInAppBillingService getService()
            throws RequestFailedException {
        if (mService == null) {
            throw new RequestFailedException("Not connected to service");
        }
        return mService;
    }

    private Activity getActivity() throws RequestFailedException {
        // The current Unity activity, which is used for binding, the package name and launching
        // the purchase flow.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            throw new RequestFailedException("No activity found");
        }
        return activity;
    }

    /**
     * Wraps one id and type into single-element lists for MiscUtils.adjustTypes, which works on
     * parallel lists using props, and returns the first result.
     */
    private IAPType adjustType(String productId, IAPType type) {
        List<String> productIds = new ArrayList<String>();
        productIds.add(productId);

        List<IAPType> types = new ArrayList<IAPType>();
        types.add(type);

        return MiscUtils.adjustTypes(props, productIds, types).get(0);
    }

    /**
     * Reads one field from the cached details that handleStoreItemsResult stored. It returns ""
     * when the product has no cached details or the key is missing. For example, getPrice("x")
     * before any queryStoreItems for "x" returns "".
     */
    public String getInfo(String productId, String key) {
        String info;

        JSONObject details = storeItems.get(productId);
        if (details == null) {
            logE("Item details not available for " + productId);
            info = "";
        } else {
            try {
                info = details.getString(key);
            } catch (JSONException e) {
                logE(e);
                info = "";
            }
        }

        return info;
    }

    /*
     * IAP Interface
     */
    @Override
    public void destroy() {
        // Unbinds through the current activity. If there is no activity, the failure is only
        // logged and shutdown still follows.
        if (mServiceConn != null) {
            try {
                getActivity().unbindService(mServiceConn);
            } catch (RequestFailedException e) {
                logE(e);
            }
        }

        // Stops new tasks, then waits up to 10 seconds for running tasks to finish.
        threadPool.shutdown();

        try {
            threadPool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logE(e);
        }
    }

    @Override
    public String getDescription(String productId) {
        return getInfo(productId, "description");
    }

    @Override
    public String getPrice(String productId) {
        return getInfo(productId, "price");
    }

    @Override
    public String getTitle(String productId) {
        return getInfo(productId, "title");
    }

    /**
     * "inapp" is passed through adjustType, whose result depends on props. "subs" is returned as
     * SUBSCRIPTION unchanged, and anything else is UNKNOWN, including the "" returned when no
     * details are cached.
     */
    @Override
    public IAPType getType(String productId) {
        IAPType type;

        String t = getInfo(productId, "type");
        if (t.equals("inapp")) {
            type = adjustType(productId, IAPType.INAPPPURCHASE);
        } else if (t.equals("subs")) {
            type = IAPType.SUBSCRIPTION;
        } else {
            type = IAPType.UNKNOWN;
        }

        return type;
    }

    /**
     * Called by QueryStoreItemsTask on a pool thread. Every returned id is reported, but only
     * non-null details are cached. Entries cached earlier for other ids are kept.
     */
    @Override
    public void handleStoreItemsResult(StoreItemsResult result) {
        if (result.getException() == null) {
            Hashtable<String, JSONObject> items = result.getItems();

            List<String> productIds = new ArrayList<String>();
            for (Map.Entry<String, JSONObject> entry : items.entrySet()) {
                String productId = entry.getKey();
                productIds.add(productId);

                if (entry.getValue() != null) {
                    storeItems.put(productId, entry.getValue());
                }
            }

            AInAppPurchase.onQueryStoreItemsResponseSuccessful(productIds);
        } else {
            String msg = result.getException().getMessage();
            logE(msg);
            AInAppPurchase.onQueryStoreItemsResponseFailed(msg);
        }
    }

    @Override
    public void init(Context androidContext, String publicKey, String filePath) {
        // The key is saved before binding so that handleReceipt can find it. Because it is stored
        // in preferences, it also remains for later runs.
        SharedPreferences.Editor editor = AInAppPurchase.getSharedPreferences().edit();
        editor.putString(SHAREDPREF_BASE64_ENCODED_PUBLIC_KEY_KEY, publicKey);
        editor.commit();

        try {
            // Binding is asynchronous, and success is reported later by mServiceConn. A false
            // return reports an error status, while a missing activity is only logged and sends no
            // status.
            boolean started = getActivity().bindService(createBillingServiceIntent(), mServiceConn, Context.BIND_AUTO_CREATE);

            if (!started) {
                AInAppPurchase.onConnectionStatusChanged(
                        "error",
                        true,
                        String.format("Unable to start service with action %s",
                                "com.android.vending.billing.InAppBillingService.BIND"));
            }
        } catch (RequestFailedException e) {
            logE(e);
        }

        props = new PropertiesHelper(androidContext, new File(filePath));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        log("onActivityResult( " + requestCode + ", " + resultCode + ", " + data + ")");

        // Results with any other request code are ignored.
        if (requestCode == REQUEST_CODE_PURCHASE) {
            if (data == null) {
                AInAppPurchase.onPurchaseFailed("No intent", null, IAPType.UNKNOWN, 0);
                return;
            }

            int responseCode = IABUtils.getResponseCodeFromIntent(data);
            // Both extras are checked for null below, and either one missing sends the result to
            // the failure branch.
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // We only receive the productID, not type,
            // so the requested SKU types are stashed
            // in requestPurchase().

            if (resultCode == Activity.RESULT_OK &&
                    responseCode == 0 &&
                    purchaseData != null &&
                    signature != null) {
                String productID = IABUtils.getValueFromJSON("productId", purchaseData);
                // The type comes from what requestPurchase stashed. A product never requested in
                // this process has no entry and fails with "Unknown type".
                final IAPType type = requestedSkuTypes.get(productID);

                if (type != null && type != IAPType.UNKNOWN) {
                    // Signature verification and callbacks run on the pool thread rather than the
                    // caller's thread.
                    threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            handleReceipt(purchaseData, signature, type, 0);
                        }
                    });
                } else {
                    AInAppPurchase.onPurchaseFailed("Unknown type", productID, IAPType.UNKNOWN, 0);
                }
            } else {
                // RESULT_OK with a bad response or a missing extra is a failure, RESULT_CANCELED
                // is reported as a cancellation, and any other result code is a failure.
                if (resultCode == Activity.RESULT_OK) {
                    AInAppPurchase.onPurchaseFailed("Purchase error - Response: "
                            + IABUtils.getResponseDesc(responseCode), null, IAPType.UNKNOWN, 0);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    String msg = "Purchase canceled - Response: " + IABUtils.getResponseDesc(responseCode);
                    log(msg);
                    AInAppPurchase.onPurchaseCancelled(msg, null, IAPType.UNKNOWN, 0);
                } else {
                    String msg = "Purchase failed - Result: " + resultCode
                            + " Response: " + IABUtils.getResponseDesc(responseCode);
                    logE(msg);
                    AInAppPurchase.onPurchaseFailed(msg, null, IAPType.UNKNOWN, 0);
                }
            }
        }
    }

    /**
     * Parses the purchase JSON, refines the type with adjustType, requires purchaseState 0 and a
     * stored public key, then verifies the signature. resumptionToken is 0 for new purchases and 1
     * for receipts found by QueryOwnedItemsRunner, and it is passed unchanged to every callback.
     */
    private void handleReceipt(String data, String signature, IAPType type, int resumptionToken) {
        log(String.format(
                "handleReceipt (data=%s, signature=%s, type=%s, flags=%s)",
                data, signature, type, resumptionToken));

        String token;
        String payload;
        String productId = null;
        int purchaseState;

        try {
            JSONObject json = new JSONObject(data);

            // Extract productId
            productId = json.getString("productId");
            type = adjustType(productId, type);

            // Extract token and developerPayload-based transaction id
            token = IABUtils.getString(json, "purchaseToken", null);
            payload = IABUtils.getString(json, "developerPayload",
                    null);

            purchaseState = IABUtils.getInt(json,
                    "purchaseState", -1);
        } catch (JSONException e) {
            logE(e);
            AInAppPurchase.onPurchaseFailed("Failed to parse purchase data.", productId, type, resumptionToken);
            return;
        }

        if (purchaseState != 0) // PURCHASED
        {
            AInAppPurchase.onPurchaseFailed(String.format("Unsupported purchase state %s",
                    purchaseState), productId, type, resumptionToken);
            return;
        }

        SharedPreferences sharedPrefs = AInAppPurchase.getSharedPreferences();

        String base64PublicKey = sharedPrefs.getString(
                SHAREDPREF_BASE64_ENCODED_PUBLIC_KEY_KEY, null);
        // Null when init has never stored a key.
        if (base64PublicKey == null) {
            AInAppPurchase.onPurchaseFailed("Google IAP has not been initialized.", productId, type, resumptionToken);
            return;
        }

        if (Security.verifyPurchase(base64PublicKey, data, signature)) {
            // A verified receipt is only reported as pending. Consumption waits until confirm is
            // called with its token.
            AInAppPurchase.onReceiptPending(token, productId, payload, data, signature, type, resumptionToken);
        } else {
            AInAppPurchase.onReceiptRejected(token, productId, payload, data, signature, type, resumptionToken);
        }
    }

    @Override
    public void confirm(String token, String sku, IAPType type) {
        log(String.format("confirm(sku=%s, token=%s, type=%s)", token,
                sku, type));

        if (type == IAPType.INAPPPURCHASE_UNMANAGED) {
            consumer.consumeAsync(token);
        }
    }

    /**
     * Consumes stored tokens synchronously first, then pages through owned "inapp" purchases and
     * then "subs" purchases, passing each receipt to handleReceipt with resumption 1. Any
     * exception stops all remaining pages and is only logged, with no callback.
     */
    private class QueryOwnedItemsRunner implements Runnable {

        /**
         * Requires response 0 and all three list keys, otherwise it throws. The data and signature
         * lists are paired by index.
         */
        private void HandleResponse(Bundle owned, IAPType type)
                throws RequestFailedException {
            long rc = IABUtils.getResponseCodeFromBundle(owned);

            if (rc == 0
                    && owned.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    && owned.containsKey("INAPP_PURCHASE_DATA_LIST")
                    && owned.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                List<String> dataArray = owned
                        .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatureArray = owned
                        .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                log(String.format("Owned items (type=%s, count=%s)", type,
                        dataArray.size()));

                for (int i = 0; i < dataArray.size(); i++) {
                    String data = dataArray.get(i);
                    String signature = signatureArray.get(i);
                    handleReceipt(data, signature, type, 1);
                }
            } else {
                throw new RequestFailedException(
                        "Error querying owned items. Response: "
                                + IABUtils.getResponseDesc(rc));
            }
        }

        @Override
        public void run() {
            try {
                consumer.consumeAll();

                String continuationToken = null;
                // The first call passes a null continuation token. The loop repeats while a page
                // returns a non-empty token for the next call.
                do {
                    Bundle owned = getService().getPurchases(
                            3,
                            getActivity().getPackageName(), "inapp", continuationToken);
                    // The token is read before the page is handled, so a throw in HandleResponse
                    // ends paging.
                    continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                    HandleResponse(owned, IAPType.INAPPPURCHASE);
                } while (!TextUtils.isEmpty(continuationToken));

                // Reset so that the subscription query starts from its first page.
                continuationToken = null;

                do {
                    Bundle owned = getService().getPurchases(
                            3,
                            getActivity().getPackageName(), "subs", continuationToken);
                    continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                    HandleResponse(owned, IAPType.SUBSCRIPTION);
                } while (!TextUtils.isEmpty(continuationToken));
            } catch (Exception e) {
                logE(e);
            }
        }
    }

    /**
     * Only checks the connection up front. When disconnected it logs and returns without any
     * callback.
     */
    @Override
    public void queryOwnedItems() {
        try {
            getService();
        } catch (RequestFailedException e) {
            logE(e);
            return;
        }

        threadPool.execute(new QueryOwnedItemsRunner());
    }

    /**
     * The service and package name are captured on the caller's thread and the query runs on the
     * pool. A missing connection or activity is reported through onQueryStoreItemsResponseFailed.
     */
    @Override
    public void queryStoreItems(String[] productIds) {
        try {
            IInAppBillingService service = getService();
            String packageName = getActivity().getPackageName();
            List<String> productIdList = Arrays.asList(productIds);

            QueryStoreItemsTask task = new QueryStoreItemsTask(productIdList,
                    service, packageName, this);
            threadPool.execute(task);
        } catch (RequestFailedException e) {
            logE(e);
            AInAppPurchase.onQueryStoreItemsResponseFailed(e.getMessage());
        }
    }

    /**
     * Checks the connection, stashes the type, then builds and launches the purchase flow on a
     * pool thread. Every failure is reported through onPurchaseFailed with resumption 0.
     */
    @Override
    public void requestPurchase(final String productId, final IAPType type, final String transactionUID) {
        final IInAppBillingService service;
        try {
            service = getService();
        } catch (RequestFailedException e) {
            logE(e);
            AInAppPurchase.onPurchaseFailed(e.getMessage(), productId, type, 0);
            return;
        }

        // Need to stash the IAPType since we only get the SKU in the response
        // See onActivityResult(requestCode, resultCode, data)
        requestedSkuTypes.put(productId, type);

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stored tokens are consumed before a new purchase starts.
                    consumer.consumeAll();

                    // Every type other than SUBSCRIPTION, including unmanaged items, is requested
                    // as "inapp".
                    String billingType = (type == IAPType.SUBSCRIPTION) ? "subs"
                            : "inapp";

                    // transactionUID is passed as the developer payload, which handleReceipt later
                    // reads back as "developerPayload".
                    Bundle buyIntentBundle = service
                            .getBuyIntent(3,
                                    getActivity().getPackageName(), productId,
                                    billingType, transactionUID);

                    long responseCode = IABUtils
                            .getResponseCodeFromBundle(buyIntentBundle);

                    if (responseCode != 0) {
                        AInAppPurchase.onPurchaseFailed("getBuyIntent() Failed: " + IABUtils
                                .getResponseDesc(responseCode), productId, type, 0);
                    } else {
                        PendingIntent pendingIntent = buyIntentBundle
                                .getParcelable("BUY_INTENT");
                        IntentSender sender = pendingIntent.getIntentSender();
                        // Launched with REQUEST_CODE_PURCHASE so that the result reaches
                        // onActivityResult.
                        getActivity().startIntentSenderForResult(sender,
                                REQUEST_CODE_PURCHASE, new Intent(),
                                0, 0, 0);
                    }
                } catch (Exception e) {
                    logE(e);
                    AInAppPurchase.onPurchaseFailed(e.getMessage(), productId, type, 0);
                }
            }
        });
    }
}
