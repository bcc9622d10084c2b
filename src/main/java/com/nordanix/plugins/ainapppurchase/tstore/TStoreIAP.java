/*
 * Connects the plugin's generic purchase interface to IapPlugin. Each public call maps SKUs to
 * store product IDs, builds a request, and sends it through mImpl. The matching inner callback
 * parses the reply with Gson, validates it, and reports the outcome through the static
 * AInAppPurchase events. init must run first: it loads the properties and SKU mapping, then starts
 * a looper thread that obtains the plugin. destroy exits the plugin and quits that looper. The
 * shared state is the paired SKU/ID maps, the mItems cache read by the getters, and mOwnedItems, a
 * SKU-to-token map that only synchronized helpers touch.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.IAPType;
import com.nordanix.plugins.ainapppurchase.utils.MiscUtils;
import com.nordanix.plugins.ainapppurchase.utils.PropertiesHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of IAP service that works through T-Store app.
 */
public class TStoreIAP implements AInAppPurchase.IAP {

	/**
	 * Property used to store SKU->ID mapping in the form of:
	 * "sku1;id1|sku2;id2|...". Note that SKU and ID will be lowercased.
	 */
	private static final String TSTORE_SKU_MAPPING_KEY = "TSTORE_SKU_MAPPING";

	/**
	 * Callback for confirm().
	 */
	private class ConsumeCallback implements IapPlugin.RequestCallback {
		/**
		 * Initialize callback with the given SKU.
		 * 
		 * @param sku
		 *            SKU that needs to be removed from the owned items.
		 */
		public ConsumeCallback(String sku) {
			// Kept so the success handler knows which SKU to drop from mOwnedItems.
			mSKU = sku;
		}

		/**
		 * Success handler.
		 */
		private void onResponseImpl(JSONResponse answer) {
			// Runs only after the reply parsed, validated and returned code 0. Removing the SKU
			// lets requestPurchase accept that SKU again.
			consumeItem(mSKU);
		}

		@Override
		public void onError(String id, String code, String msg) {
			// Errors are only logged and no event fires. The SKU stays in mOwnedItems, so new
			// purchases of it keep being refused.
			LOGGER.warning(String.format(Locale.ENGLISH, "onError(id=\"%s\", code=\"%s\", msg=\"%s\"", id, code, msg));
		}

		@Override
		public void onResponse(IapResponse response) {
			String json = response.getContentToString();

			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest(String.format("onResponse(response=\"%s\")", json));
			}

			// Null content is dropped silently; no event reaches AInAppPurchase for a consume.
			if (json == null) {
				LOGGER.warning("Invalid content - ignore");

				return;
			}

			// Parse the answer
			JSONResponse answer;

			try {
				Gson gson = new Gson();
				answer = gson.fromJson(json, JSONResponse.class);
			} catch (JsonSyntaxException e) {
				LOGGER.warning("Failed to parse JSON");
				LOGGER.throwing(getClass().getName(), "onResponse", e);

				return;
			}

			// Validate the answer
			try {
				// Any InvalidDataException aborts here, before result() is read below.
				answer.validate();
			} catch (JSONResponse.InvalidDataException e) {
				String msg = String.format("Invalid server response:\nreason=\"%s\"\n%s", e.getMessage(), json);
				LOGGER.warning(msg);

				return;
			}

			// Succeed?
			if (answer.result().code() != 0) {
				// A non-zero result code is a store-side failure; for consumption it is only
				// logged.
				String msg = String.format(Locale.ENGLISH, "Failed request: \"%s\"", answer.result().message());
				LOGGER.warning(msg);

				return;
			}

			// Do the actual job
			onResponseImpl(answer);
		}

		/**
		 * Cache logger.
		 */
		private final Logger LOGGER = Logger.getLogger(getClass().getName());
		/**
		 * SKU to consume.
		 */
		private final String mSKU;
	}

	/**
	 * Used to query owned items.
	 */
	private class QueryOwnedItemsCallback implements IapPlugin.RequestCallback {
		/**
		 * Cache logger.
		 */
		private final Logger LOGGER = Logger.getLogger(getClass().getName());

		/**
		 * Success handler.
		 */
		private void onResponseImpl(JSONResponse answer) {
			JSONResponse.Product[] rawProducts = answer.result().products();
			// Used as capacity for the three parallel lists, which can end up shorter once unknown
			// IDs are skipped.
			final int size = rawProducts.length;
			// skus, types and products stay index-aligned: entry i of each describes the same
			// product, which the reporting loop below relies on.
			List<String> skus = new ArrayList<String>(size);
			List<IAPType> types = new ArrayList<IAPType>(size);
			List<JSONResponse.Product> products = new ArrayList<JSONResponse.Product>(size);

			// Only process products with a known SKU
			for (JSONResponse.Product product : rawProducts) {
				String id = product.id();
				// The reverse map holds lowercased IDs from the property, so lookup is
				// case-sensitive. With mapping "Gem;ABC" the key is "abc", and a reply id of "ABC"
				// is skipped.
				String sku = mIDToSKUMapping.get(id);

				// Sanity check
				if (sku == null) {
					String msg = String.format("Unknown product ID: \"%s\" - ignore", id);
					LOGGER.warning(msg);

					continue;
				}

				// OK, this is a product that we care
				products.add(product);

				// Add
				skus.add(sku);

				// Determine type.
				String type = product.kind();
				// Any kind other than the two recognised strings stays UNKNOWN.
				IAPType iapType = IAPType.UNKNOWN;

				// Both kinds collapse to the generic INAPPPURCHASE here, unlike
				// QueryStoreItemsCallback, which splits them. The list is then passed through
				// MiscUtils.adjustTypes with the properties.
				if (type.equals("consumable") || type.equals("non-consumable")) {
					iapType = IAPType.INAPPPURCHASE;
				}

				// Added even when UNKNOWN so the three lists stay aligned.
				types.add(iapType);
			}

			// Now adjust types.
			types = MiscUtils.adjustTypes(mProps, skus, types);

			// Fire callback
			final int CONSUMED_CODE = 1;
			// Equals skus.size() and types.size(), because all three lists grow together in the
			// loop above.
			final int count = products.size();

			for (int i = 0; i < count; ++i) {
				String status = products.get(i).status().code();

				// Only products whose status code is exactly "PH00" are reported; all others are
				// skipped without logging.
				if (status.equals("PH00")) {
					String sku = skus.get(i);
					// generateToken reuses the SKU's existing token or creates one. Repeated
					// history queries therefore report the same token for a SKU.
					String token = generateToken(sku);

					// CONSUMED_CODE (1) fills the flags slot, whereas purchases made through
					// RequestPurchaseCallback pass 0.
					AInAppPurchase.onReceiptPending(token, sku, null, null, null, types.get(i), CONSUMED_CODE);
				}
			}
		}

		@Override
		public void onError(String id, String code, String msg) {
			// Failure is only logged; a failed history query reports nothing to AInAppPurchase.
			LOGGER.warning(String.format(Locale.ENGLISH, "onError(id=\"%s\", code=\"%s\", msg=\"%s\"", id, code, msg));
		}

		@Override
		public void onResponse(IapResponse response) {
			String json = response.getContentToString();

			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest(String.format(Locale.ENGLISH, "onResponse(response=\"%s\")", json));
			}

			if (json == null) {
				LOGGER.warning("Invalid content - ignore");

				return;
			}

			// Parse the answer
			JSONResponse answer;

			try {
				Gson gson = new Gson();
				// Same parse and validate sequence as ConsumeCallback, each failure ending the
				// handler with only a log entry.
				answer = gson.fromJson(json, JSONResponse.class);
			} catch (JsonSyntaxException e) {
				LOGGER.warning("Failed to parse JSON");
				LOGGER.throwing(getClass().getName(), "onResponse", e);

				return;
			}

			// Validate the answer
			try {
				answer.validate();
			} catch (JSONResponse.InvalidDataException e) {
				String msg = String.format("Invalid server response:\nreason=\"%s\"\n%s", e.getMessage(), json);
				LOGGER.warning(msg);

				return;
			}

			// Succeed?
			if (answer.result().code() != 0) {
				String msg = String.format(Locale.ENGLISH, "Failed request: \"%s\"", answer.result().message());
				LOGGER.warning(msg);

				return;
			}

			// Do the actual job
			onResponseImpl(answer);
		}
	}

	/**
	 * Used to query store items.
	 */
	private class QueryStoreItemsCallback implements IapPlugin.RequestCallback {
		/**
		 * Initialize callback with the given SKUs.
		 */
		public QueryStoreItemsCallback(List<String> skus) {
			// The requested SKU list is reported back unchanged on success, including SKUs that
			// had no mapping or were absent from the reply.
			mSKUs = skus;
			// Assigned here because the field is final without an initializer.
			LOGGER = Logger.getLogger(getClass().getName());
		}

		@Override
		public void onError(String id, String code, String msg) {
			// Unlike the owned-items query, errors here always fire the failure event with the
			// store's message.
			LOGGER.warning(String.format(Locale.ENGLISH, "onError(id=\"%s\", code=\"%s\", msg=\"%s\"", id, code, msg));

			// Fail
			AInAppPurchase.onQueryStoreItemsResponseFailed(msg);
		}

		@Override
		public void onResponse(IapResponse response) {
			String json = response.getContentToString();

			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest(String.format("onResponse(response=\"%s\")", json));
			}

			if (json == null) {
				LOGGER.warning("Invalid content - ignore");

				// Fail
				AInAppPurchase.onQueryStoreItemsResponseFailed("No content");

				return;
			}

			// Parse the answer
			JSONResponse answer;

			try {
				Gson gson = new Gson();
				answer = gson.fromJson(json, JSONResponse.class);
				// Validation shares the parse try block, so both failure kinds end in one of the
				// two catches below.
				answer.validate();
			} catch (JsonSyntaxException e) {
				LOGGER.warning("Failed to parse JSON");
				LOGGER.throwing(getClass().getName(), "onResponse", e);

				// Fail
				AInAppPurchase.onQueryStoreItemsResponseFailed("Failed to parse JSON");

				return;
			} catch (JSONResponse.InvalidDataException e) {
				String msg = String.format("Invalid server response:\nreason=\"%s\"\n%s", e.getMessage(), json);
				LOGGER.warning(msg);

				// Fail
				AInAppPurchase.onQueryStoreItemsResponseFailed("Invalid server response");

				return;
			}

			// Succeed?
			if (answer.result().code() != 0) {
				// The raw message is logged, while the event receives a formatted version of it.
				String msg = answer.result().message();
				LOGGER.warning(msg);

				// Fail
				AInAppPurchase.onQueryStoreItemsResponseFailed(
						String.format(Locale.ENGLISH, "Failed request: \"%s\"", answer.result().message()));

				return;
			}

			// Collect all data first.
			for (JSONResponse.Product product : answer.result().products()) {
				String id = product.id();
				// Unknown IDs are skipped, but the whole query still reports success afterwards.
				String sku = mIDToSKUMapping.get(id);

				// Sanity check
				if (sku == null) {
					String msg = String.format(Locale.ENGLISH, "Unknown item: \"%s\"", id);
					LOGGER.warning(msg);

					continue;
				}

				// Add item
				String title = product.name();
				// Cached items never get a description, so getDescription returns null for every
				// SKU.
				String description = null;

				String type = product.kind();
				// Prefixes the won sign, U+20A9, to the raw price; a price of "1000" becomes
				// "₩1000".
				String price = String.format(Locale.ENGLISH, "\u20A9%s", product.price());
				IAPType iapType = IAPType.UNKNOWN;

				// Consumables become UNMANAGED, the only type that confirm() sends a consume
				// request for.
				if (type.equals("consumable")) {
					iapType = IAPType.INAPPPURCHASE_UNMANAGED;
				} else if (type.equals("non-consumable")) {
					iapType = IAPType.INAPPPURCHASE_MANAGED;
				}

				ItemDescription item = new ItemDescription(sku, title, description, iapType, price);

				// Overwrites any older entry for the same SKU, so the latest query wins.
				mItems.put(sku, item);
			}

			// Succeed
			AInAppPurchase.onQueryStoreItemsResponseSuccessful(mSKUs);
		}

		/**
		 * Cache logger.
		 */
		private final Logger LOGGER;
		/**
		 * SKUs to be queried.
		 */
		private final List<String> mSKUs;
	}

	/**
	 * Callback for purchase requests.
	 */
	private class RequestPurchaseCallback implements IapPlugin.RequestCallback {
		/**
		 * Initialize callback with the given SKU.
		 */
		public RequestPurchaseCallback(String sku, IAPType type, int flags) {
			// Adjust the requested type.
			List<String> skus = new ArrayList<String>();
			// A single-element list lets one type go through the same MiscUtils.adjustTypes used
			// for history results; get(0) below takes it back.
			skus.add(sku);
			List<IAPType> types = new ArrayList<IAPType>();
			types.add(type);
			types = MiscUtils.adjustTypes(mProps, skus, types);

			mSKU = sku;
			mType = types.get(0);
			mFlags = flags;
		}

		@Override
		public void onError(String id, String code, String msg) {
			// The SKU, the adjusted type and the flags are reported with the store's error
			// message.
			LOGGER.warning(String.format(Locale.ENGLISH, "onError(id=\"%s\", code=\"%s\", msg=\"%s\"", id, code, msg));

			// Fail
			AInAppPurchase.onPurchaseFailed(msg, mSKU, mType, mFlags);
		}

		@Override
		public void onResponse(IapResponse response) {
			String json = response.getContentToString();

			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest(String.format("onResponse(response=\"%s\")", json));
			}

			// Unlike the consume and history callbacks, every failure path here fires
			// onPurchaseFailed.
			if (json == null) {
				LOGGER.warning("Invalid content - ignore");

				// Fail
				AInAppPurchase.onPurchaseFailed("No content", mSKU, mType, mFlags);

				return;
			}

			// Parse the answer
			JSONResponse answer;

			try {
				Gson gson = new Gson();
				answer = gson.fromJson(json, JSONResponse.class);
			} catch (JsonSyntaxException e) {
				LOGGER.warning("Failed to parse JSON");
				LOGGER.throwing(getClass().getName(), "onResponse", e);

				// Fail
				AInAppPurchase.onPurchaseFailed("Failed to parse JSON", mSKU, mType, mFlags);

				return;
			}

			// Validate the answer
			try {
				answer.validate();
			} catch (JSONResponse.InvalidDataException e) {
				String msg = String.format("Invalid server response:\nreason=\"%s\"\n%s", e.getMessage(), json);
				LOGGER.warning(msg);

				// Fail
				AInAppPurchase.onPurchaseFailed("Invalid server response", mSKU, mType, mFlags);

				return;
			}

			// Succeed?
			switch (answer.result().code()) {
			case 0:
				String txId = answer.result().txID();
				// setToken stores the transaction ID as this SKU's token in mOwnedItems. hasItem
				// then refuses a second purchase until a consume succeeds, and the token returned
				// is the txID itself.
				String token = setToken(mSKU, txId);
				// The store receipt is passed in the signature argument; the purchase state stays
				// null.
				String signature = answer.result().receipt();
				String purchaseState = null;

				AInAppPurchase.onReceiptPending(token, mSKU, null, signature, purchaseState, mType, mFlags);

				break;

			// Cancelled by user
			case 9100:
				AInAppPurchase.onPurchaseCancelled("Cancelled by user", mSKU, mType, mFlags);
				break;

			default:
				// Every code other than 0 and 9100 becomes a failure carrying the store's message.
				String msg = String.format(Locale.ENGLISH, "Failed request: \"%s\"", answer.result().message());

				// Fail
				AInAppPurchase.onPurchaseFailed(msg, mSKU, mType, mFlags);

				break;
			}
		}

		/**
		 * Cache logger.
		 */
		private final Logger LOGGER = Logger.getLogger(getClass().getName());
		/**
		 * Callback flags.
		 */
		private final int mFlags;
		/**
		 * SKU to be purchased.
		 */
		private final String mSKU;
		/**
		 * Purchase type.
		 */
		private final IAPType mType;
	}

    /**
     * Removes SKU.
     */
    private synchronized void consumeItem(String sku) {
		// Removing an absent SKU is a no-op; synchronized like the other mOwnedItems helpers.
		mOwnedItems.remove(sku);
    }
    
    /**
     * Converts SKUs to IDs.
	 * 
	 * @param skus
	 *            SKUs to be converted
     */
    private List<String> convertSKUsToIDs(List<String> skus) {
    	// Unknown SKUs are dropped, so the result may be shorter than the input: ["a","x"] with
    	// only "a" mapped yields one ID.
    	List<String> ids = new ArrayList<String>();

    	for (String sku : skus) {
    		// Keys were lowercased in loadSKUMapping, so a caller's "Gem" does not match the key
    		// "gem".
    		String id = mSKUToIDMapping.get(sku);

    		if (id == null) {
    			LOGGER.warning(String.format(Locale.ENGLISH, "Unknown SKU \"%s\" - ignore", sku));

    			continue;
    		}

    		ids.add(id);
    	}

    	return ids;
    }

	/**
	 * Generates token for the given SKU.
	 */
	private synchronized String generateToken(String sku) {
		// Does the SKU exist?
		String token = mOwnedItems.get(sku);

		if (token == null) {
			// mCurrentToken starts at 0, so the first new SKU gets "FAKE_0" and the next "FAKE_1".
			// The counter never resets.
			token = String.format(Locale.ENGLISH, "FAKE_%d", mCurrentToken);
			++mCurrentToken;

			// Caching the token makes later calls for this SKU return the same value.
			mOwnedItems.put(sku, token);
		}

		return token;
	}

	/**
	 * Checks whether the given SKU exists.
	 */
	private synchronized boolean hasItem(String sku) {
		// True both for SKUs bought through requestPurchase and for those reported by the history
		// query.
		return mOwnedItems.containsKey(sku);
	}

	/**
	 * Loads SKU mapping.
	 */
	private void loadSKUMapping() {
		String prop = mProps.getProperty(TSTORE_SKU_MAPPING_KEY);

		// Without the property the empty maps from the field initializers stay in place, so every
		// SKU lookup fails and requests are refused.
		if (prop == null) {
			String msg = String.format("No SKU mapping configured. Check %s property", TSTORE_SKU_MAPPING_KEY);
			LOGGER.warning(msg);

			return;
		}

		Map<String, String> skuToIDMapping = new HashMap<String, String>();

		// The pipe is escaped because split takes a regex: "Gem;ABC|coin;def" yields "Gem;ABC" and
		// "coin;def".
		for (String s : prop.split("\\|")) {
			String[] a = s.split(";");

			// Entries without exactly one separator are skipped, such as "gem" or "a;b;c". "gem;"
			// is skipped too, because split drops the trailing empty string.
			if (a.length != 2) {
				String msg = String.format("Invalid entry \"%s\" in property %s", s, TSTORE_SKU_MAPPING_KEY);
				LOGGER.warning(msg);

				continue;
			}

			// Both sides are trimmed and lowercased: " Gem ; ABC " becomes "gem" -> "abc".
			String sku = a[0].trim().toLowerCase(Locale.ENGLISH);
			String id = a[1].trim().toLowerCase(Locale.ENGLISH);
			// For a duplicate SKU the later entry overwrites the earlier one.
			skuToIDMapping.put(sku, id);
		}

		setSKUMapping(skuToIDMapping);
	}

    /**
     * Sets SKU mapping.
	 * 
	 * @param skuToIDMapping
	 *            SKU mapping
     */
    private void setSKUMapping(Map<String, String> skuToIDMapping) {
    	// Check arguments.
    	if (skuToIDMapping == null) {
    		throw new IllegalArgumentException("skuMapping == null");
    	}
    	
    	// Build reverse mapping
		Map<String, String> idToSKUMapping = new HashMap<String, String>();

		for(Map.Entry<String, String> e : skuToIDMapping.entrySet()) {
			// If two SKUs share one ID, the reverse map keeps whichever entry HashMap iteration
			// visits last, and the other SKU never appears in replies.
			idToSKUMapping.put(e.getValue(), e.getKey());
		}
		
		// Save mapping
		mSKUToIDMapping = skuToIDMapping;
		// Both maps are replaced together, so the forward and reverse mappings always come from
		// the same input.
		mIDToSKUMapping = idToSKUMapping;
    }


	/**
	 * Sets token for the given SKU.
	 */
	private synchronized String setToken(String sku, String token) {
		// Overwrites any token the SKU already had, including one generated by the history query.
		mOwnedItems.put(sku, token);
		return token;
	}
	
	@Override
	public void confirm(String token, String sku, IAPType type) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.finest(String.format(Locale.ENGLISH, "confirm(token=\"%s\", sku=\"%s\", type=%s)", token, sku, type));
		}

		// Only care about consumables
		if (type != IAPType.INAPPPURCHASE_UNMANAGED) {
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest("Not consumable - ignore");
			}

			// Other types return without touching mOwnedItems, so those SKUs stay owned and
			// requestPurchase keeps refusing them.
			return;
		}

		// Get the mapped ID
		String id = mSKUToIDMapping.get(sku);

		if (id == null) {
			// An unmapped SKU is only logged, and no event fires.
			LOGGER.warning(String.format(Locale.ENGLISH, "Failed to map SKU \"%s\" to ID - ignore", sku));

			return;
		}

		// Build the JSON string.
		List<String> products = new ArrayList<String>();
		products.add(id);

		JSONRequestBuilder builder = new JSONRequestBuilder();
		builder.setAppID(mAppKey);
		// The method and action strings form the command for the store plugin; ConsumeCallback
		// handles its reply.
		builder.setMethod("change_product_properties");
		builder.setAction("subtract_points");
		builder.setProducts(products);

		String jsonStr = builder.build();

		// Send the request off.
		Bundle bundle = mImpl.sendCommandRequest(jsonStr, new ConsumeCallback(sku));

		// The Bundle returned at once is checked apart from the asynchronous callback; here a
		// non-zero code is only logged.
		RequestResult result = new RequestResult(bundle);

		if (result.code() != 0) {
			String msg = String.format("confirm(): %s", result.message());
			LOGGER.warning(msg);
		}
	}

	@Override
	public void destroy() {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.finest("destroy()");
		}

		// The null checks let destroy run twice, and from init's failure path before mImpl is
		// assigned.
		if (mImpl != null) {
			mImpl.exit();
			mImpl = null;
		}

		// Kill the looper
		if(mLooper != null) {
			// Quitting makes Looper.loop return on the init thread, so that thread can end.
			mLooper.quit();
			mLooper = null;
		}
	}

	@Override
	public String getDescription(String sku) {
		// mItems is filled only by QueryStoreItemsCallback, so before a successful query every
		// getter sees null.
		ItemDescription desc = mItems.get(sku);
		return desc != null ? desc.description() : null;
	}

	@Override
	public String getPrice(String sku) {
		ItemDescription desc = mItems.get(sku);
		return desc != null ? desc.price() : null;
	}

	@Override
	public String getTitle(String sku) {
		ItemDescription desc = mItems.get(sku);
		return desc != null ? desc.title() : null;
	}

	@Override
	public IAPType getType(String sku) {
		ItemDescription desc = mItems.get(sku);
		// Returns UNKNOWN instead of null for SKUs not yet queried.
		return desc != null ? desc.type() : IAPType.UNKNOWN;
	}

	@Override
	public void init(final Context context, String appKey, String dynprop) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.finest(String.format("context, appKey=\"%s\", dynprop=\"%s\"", appKey, dynprop));
		}

		if (context == null) {
			throw new IllegalArgumentException("context == null");
		}

		if (appKey == null) {
			throw new IllegalArgumentException("appKey == null");
		}

		// Create properties.
		mAppKey = appKey;

		// dynprop is optional; a null path passes a null File to PropertiesHelper.
		File dynpropFile = null;

		if (dynprop != null) {
			dynpropFile = new File(dynprop);
		}

		mProps = new PropertiesHelper(context, dynpropFile);

		// Runs synchronously, so the SKU maps are ready before init returns, even though the
		// plugin itself comes up later on the looper thread.
		loadSKUMapping();

		// Now render initialization in a separate, blocked thread
		new Thread("T Store looper") {
			@Override
			public void run() {
				// Mark this thread as looper-able
				Looper.prepare();
				// Stored so destroy can quit this thread's loop.
				mLooper = Looper.myLooper();

				try {
					// mImpl stays null until this call returns; the support and success events
					// fire only after it is set.
					mImpl = IapPlugin.getPlugin(context);
					AInAppPurchase.onBillingSupported(true);
					AInAppPurchase.onSubscriptionSupported(false);
					AInAppPurchase.onConnectionStatusChanged("success", true, null);
				} catch (Exception e) {
					AInAppPurchase.onConnectionStatusChanged("error", true, e.getMessage());
					// On failure the error is reported first, then destroy quits the looper
					// prepared above; the return skips Looper.loop.
					TStoreIAP.this.destroy();
					return;
				}

				// Start looping.
				Looper.loop();
			}
		}.start();
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		// Nothing to do
	}

	@Override
	public void queryOwnedItems() {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.finest("queryOwnedItems()");
		}

		// Create item IDs
		List<String> ids = new ArrayList<String>(mIDToSKUMapping.keySet());

		// Create request string
		JSONRequestBuilder builder = new JSONRequestBuilder();
		// The history request asks about every mapped ID, so owned items are discovered only for
		// SKUs present in the mapping.
		builder.setAppID(mAppKey);
		builder.setMethod("request_purchase_history");
		builder.setProducts(ids);

		String jsonStr = builder.build();

		// Send the request off.
		Bundle bundle = mImpl.sendCommandRequest(jsonStr, new QueryOwnedItemsCallback());

		// A send failure here is only logged, and no event reaches AInAppPurchase.
		RequestResult result = new RequestResult(bundle);

		if (result.code() != 0) {
			String msg = String.format("queryOwnedItems(): %s", result.message());
			LOGGER.warning(msg);
		}
	}

	@Override
	public void queryStoreItems(String[] skus) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.finest("queryStoreItems(<skus>)");
		}

		// Some sanity checks
		if (skus == null) {
			// A null array is rejected, while an empty one falls through to the immediate success
			// below.
			throw new IllegalArgumentException("skus == null");
		}

		// Wrap in list
		List<String> skuList = Arrays.asList(skus);

		// The builder is prepared before conversion, and it goes unused when the method returns
		// early.
		JSONRequestBuilder builder = new JSONRequestBuilder();
		builder.setMethod("request_product_info");
		builder.setAppID(mAppKey);

		// Convert the SKUs to IDs
		List<String> ids = convertSKUsToIDs(skuList);

		// Succeed on empty list
		if (ids.isEmpty()) {
			// With no mappable SKU no request is sent. Success is reported with the full input
			// list, and the getters then return null or UNKNOWN for those SKUs.
			AInAppPurchase.onQueryStoreItemsResponseSuccessful(skuList);

			return;
		}

		// Build the request
		builder.setProducts(ids);
		String jsonStr = builder.build();

		// Send the request off.
		Bundle bundle = mImpl.sendCommandRequest(jsonStr, new QueryStoreItemsCallback(skuList));

		RequestResult result = new RequestResult(bundle);

		// If the request could not be sent, failure is reported right away with the plugin's
		// message.
		if (result.code() != 0) {
			String msg = String.format("queryStoreItems(): %s", result.message());
			LOGGER.warning(msg);

			// Fail
			AInAppPurchase.onQueryStoreItemsResponseFailed(result.message());
		}
	}

	@Override
	public void requestPurchase(String sku, IAPType type, String payload) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.finest(String.format("requestPurchase(sku=\"%s\", type=%s, payload=\"%s\")", sku, type, payload));
		}

		// Subscriptions are not supported.
		if (type == IAPType.SUBSCRIPTION) {
			// Subscriptions are refused before any lookup, with flags 0.
			String msg = "Subscriptions are not supported";
			AInAppPurchase.onPurchaseFailed(msg, sku, type, 0);
			LOGGER.warning(msg);

			return;
		}
		
		// Check if the SKU is already present.
		if (hasItem(sku)) {
			// The owned check comes before the mapping lookup, so an owned but unmapped SKU fails
			// as "Already owned".
			String msg = String.format("Item \"%s\" already owned, If it's unmanaged, it must be confirmed first", sku);
			LOGGER.warning(msg);

			AInAppPurchase.onPurchaseFailed("Already owned", sku, type, 0);

			return;
		}

		// Get mapping
		String id = mSKUToIDMapping.get(sku);

		if (id == null) {
			String msg = String.format("Unknown SKU \"%s\". Check %s property", sku, TSTORE_SKU_MAPPING_KEY);
			LOGGER.warning(msg);

			AInAppPurchase.onPurchaseFailed("Unknown SKU", sku, type, 0);

			return;
		}

		// Despite the variable name this is a query string: appKey "K" and ID "abc" give
		// "appid=K&product_id=abc&api_version=1".
		String jsonStr = String.format(Locale.ENGLISH, "appid=%s&product_id=%s&api_version=%d", mAppKey, id, 1);

		// Send the request off.
		Bundle bundle = mImpl.sendPaymentRequest(jsonStr, new RequestPurchaseCallback(sku, type, 0));

		RequestResult result = new RequestResult(bundle);

		if (result.code() != 0) {
			String msg = String.format("requestPurchase(): %s", result.message());
			LOGGER.warning(msg);

			// Failed to send the request - Just fire event here
			AInAppPurchase.onPurchaseFailed(result.message(), sku, type, 0);
		}
	}

	/** Binding to implementation. */
	private IapPlugin mImpl;
	/** App Key used to connect to billing services. */
	private String mAppKey;
	/** Property helper. */
	private PropertiesHelper mProps;
	/** Used to generate tokens. */
	private int mCurrentToken;
	/** Logger. */
	private final Logger LOGGER = Logger.getLogger(getClass().getName());
	/** SKU to ID mapping. */
	private Map<String, String> mSKUToIDMapping = new HashMap<String, String>();
	/** ID to SKU mapping. */
	private Map<String, String> mIDToSKUMapping = new HashMap<String, String>();
	/** Cached item descriptions. */
	private final Map<String, ItemDescription> mItems = new HashMap<String, ItemDescription>();
	/** Cached purchased SKU. */
	private final Map<String, String> mOwnedItems = new HashMap<String, String>();
	/**
	 * Looper of the T Store thread.
	 */
	private Looper mLooper;
}
