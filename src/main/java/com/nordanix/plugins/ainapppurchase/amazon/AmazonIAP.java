/*
 * Adapts the Amazon in-app purchasing SDK to the AInAppPurchase.IAP interface. init registers an
 * inner observer with PurchasingManager, and the SDK then calls onSdkAvailable, which records
 * sandbox mode, reports billing as supported and starts a user-id request; that response reports
 * subscription support and the connection status. queryStoreItems, queryOwnedItems and
 * requestPurchase only start asynchronous SDK requests, and their results come back through the
 * observer callbacks, which forward them to static AInAppPurchase methods. Item details from
 * item-data responses are cached by SKU in store_items, where the title, price, description and
 * type lookups read them.
 */
package com.nordanix.plugins.ainapppurchase.amazon;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.IAPType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

public class AmazonIAP implements AInAppPurchase.IAP {
	/**
	 * Static and false until onSdkAvailable sets it; handleReceipt and onPurchaseResponse read it
	 * to set bit 2 of the flags they report.
	 */
	private static boolean sandbox = false;

	private AmazonPurchaseObserver mAmazonPurchaseObserver;

	/**
	 * Filled only by successful item-data responses; entries are added or overwritten by SKU and
	 * never removed.
	 */
	private Hashtable<String, Item> store_items = new Hashtable<String, Item>();

	private class AmazonPurchaseObserver extends BasePurchasingObserver {
		public AmazonPurchaseObserver(Context context) {
			super(context);
		}

		/**
		 * Serializes the whole receipt with Gson; a null receipt yields "{}".
		 */
		private String genJSON(Receipt r) {
			String result = "{}";
			if (r != null) {
				Gson g = new Gson();
				result = g.toJson(r);
			}

			return result;
		}

		private void handleReceipt(Receipt r, boolean restored) {
			// bit 1: restored purchase, bit 2: sandbox mode
			int extra = 0;
			// For example, a restored receipt in sandbox mode gives extra = 1 | 2 = 3, and a new
			// purchase in production gives 0.
			if (restored) {
				extra |= 1;
			}
			if (sandbox) {
				extra |= 2;
			}
			if (r == null) {
				AInAppPurchase.onPurchaseFailed("No receipt", null,
						IAPType.UNKNOWN, extra);
			} else {
				final IAPType iapType = getIapType(r.getItemType());
				// Forwards the purchase token, the SKU and the receipt JSON, with empty strings
				// for the two other fields.
				AInAppPurchase.onReceiptPending(r.getPurchaseToken(),
						r.getSku(), "", genJSON(r), "", iapType, extra);
			}
		}

		@Override
		public void onGetUserIdResponse(GetUserIdResponse response) {
			log("onGetUserIdResponse recieved: Response -" + response);
			log("RequestId:" + response.getRequestId());
			log("IdRequestStatus:" + response.getUserIdRequestStatus());
			String status = "success";
			String message = null;
			// The user id is forwarded even when it is null, but subscriptions are marked
			// supported only for a non-null id.
			if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				String userId = response.getUserId();
				if (userId != null) {
					AInAppPurchase.onSubscriptionSupported(true);
				}
				AInAppPurchase.onGetUserIdResponse(userId);
			} else {
				status = "error";
				message = String.format("Status %s", response.getUserIdRequestStatus());
			}
			// Runs on both paths, so the caller always learns the connection result, with message null
			// on success.
			AInAppPurchase.onConnectionStatusChanged(status, true, message);
		}

		@Override
		public void onItemDataResponse(ItemDataResponse itemDataResponse) {
			log("onItemDataResponse recieved");
			log("ItemDataRequestStatus"
					+ itemDataResponse.getItemDataRequestStatus());
			log("ItemDataRequestId" + itemDataResponse.getRequestId());
			ArrayList<String> items = new ArrayList<String>();
			switch (itemDataResponse.getItemDataRequestStatus()) {
			// After the unavailable SKUs are logged, control falls into the SUCCESSFUL case, so
			// both statuses cache and report items the same way.
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				// Skus that can not be purchased through this account
				for (String s : itemDataResponse.getUnavailableSkus()) {
					log("Unavailable SKU:" + s);
				}
				// fall through
			case SUCCESSFUL:
				final Map<String, Item> itemData = itemDataResponse
						.getItemData();
				for (String key : itemData.keySet()) {
					Item item = itemData.get(key);
					store_items.put(item.getSku(), item);
				}
				// The reported list holds the SKUs that have data plus any unavailable SKUs, so
				// the caller gets both kinds in one list.
				items.addAll(itemData.keySet());
				if (itemDataResponse.getUnavailableSkus() != null) {
					items.addAll(itemDataResponse.getUnavailableSkus());
				}

				AInAppPurchase.onQueryStoreItemsResponseSuccessful(items);

				break;
			case FAILED:
				AInAppPurchase.onQueryStoreItemsResponseFailed("Failed");
				break;
			}
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			log("onPurchaseResponse recieved");
			log("PurchaseRequestStatus:"
					+ purchaseResponse.getPurchaseRequestStatus());
			if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
				handleReceipt(purchaseResponse.getReceipt(), false);
			} else {
				// The failure flags carry only the sandbox bit, because a direct purchase is never
				// a restore.
				int flags = sandbox ? 2 : 0;
				AInAppPurchase.onPurchaseFailed("Request failed", "",
						IAPType.UNKNOWN, flags);
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(
				PurchaseUpdatesResponse purchaseUpdatesResponse) {
			log("onPurchaseUpdatesRecived recieved: Response -"
					+ purchaseUpdatesResponse);
			log("PurchaseUpdatesRequestStatus:"
					+ purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
			log("RequestID:" + purchaseUpdatesResponse.getRequestId());

			if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
				// Each receipt from an updates response is marked as restored, which sets bit 1.
				for (final Receipt r : purchaseUpdatesResponse.getReceipts()) {
					handleReceipt(r, true);
				}

				final Offset offset = purchaseUpdatesResponse.getOffset();
				// Results are paged: when more remain, a new request starts from the returned
				// offset, and its answer comes back to this same callback, so restored receipts
				// can arrive over several calls.
				if (purchaseUpdatesResponse.isMore()) {
					log("Initiating Another Purchase Updates with offset: "
							+ offset.toString());
					PurchasingManager.initiatePurchaseUpdatesRequest(offset);
				}
			} else {
				// On a failed status nothing is forwarded to AInAppPurchase; it is only logged.
				logE("Request failed");
			}
		}

		@Override
		public void onSdkAvailable(boolean isSandboxMode) {
			log("onSdkAvailable recieved: Response -" + isSandboxMode);
			sandbox = isSandboxMode;
			AInAppPurchase.onBillingSupported(true);
			// Chains straight into the user-id request, whose callback reports the connection
			// status.
			PurchasingManager.initiateGetUserIdRequest();
		}
	}

	/**
	 * Maps Amazon item types to IAPType: ENTITLED becomes managed, CONSUMABLE becomes unmanaged
	 * and SUBSCRIPTION becomes SUBSCRIPTION; any other type is logged and gives UNKNOWN.
	 */
	private static IAPType getIapType(Item.ItemType itemType) {
		IAPType result = IAPType.UNKNOWN;
		switch (itemType) {
		case ENTITLED:
			result = IAPType.INAPPPURCHASE_MANAGED;
			break;
		case CONSUMABLE:
			result = IAPType.INAPPPURCHASE_UNMANAGED;
			break;
		case SUBSCRIPTION:
			result = IAPType.SUBSCRIPTION;
			break;
		default:
			logE(String.format("Unknown item type %s", itemType));
		}
		return result;
	}

	private static void log(String msg) {
		// Debug and error output appear only when AInAppPurchase.DEBUG is set.
		if (AInAppPurchase.DEBUG) {
			Log.d("AInAppPurchase.AmazonIAP", msg);
		}
	}

	private static void logE(String msg) {
		if (AInAppPurchase.DEBUG) {
			Log.e("AInAppPurchase.AmazonIAP", msg);
		}
	}

	@Override
	public void confirm(String token, String sku, IAPType type) {
		// Nothing is sent to the SDK here; confirm only writes a debug log entry.
		log(String.format("Confirm(sku=%s, token=%s, type=%s)", token, sku,
				type));
	}

	@Override
	public void destroy() {
		mAmazonPurchaseObserver = null;
	}

	@Override
	public String getDescription(String sku) {
		String result = "";
		// Returns "" when the SKU is not cached, for example before the item-data response arrives
		// or for an unavailable SKU; any exception is swallowed and its stack trace is printed
		// only in debug mode.
		try {
			if (store_items != null && store_items.containsKey(sku)) {
				Item item = store_items.get(sku);
				result = item.getDescription();
			} else {
				logE("Item details not available for " + sku);
			}
		} catch (Exception e) {
			if (AInAppPurchase.DEBUG) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public String getPrice(String sku) {
		String result = "";
		try {
			if (store_items != null && store_items.containsKey(sku)) {
				Item item = store_items.get(sku);
				result = item.getPrice();
			} else {
				logE("Item details not available for " + sku);
			}
		} catch (Exception e) {
			if (AInAppPurchase.DEBUG) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public String getTitle(String sku) {
		String result = "";
		try {
			if (store_items != null && store_items.containsKey(sku)) {
				Item item = store_items.get(sku);
				result = item.getTitle();
			} else {
				logE("Item details not available for " + sku);
			}
		} catch (Exception e) {
			if (AInAppPurchase.DEBUG) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public IAPType getType(String sku) {
		// An uncached SKU, or an item type the mapping does not know, gives UNKNOWN.
		IAPType result = IAPType.UNKNOWN;
		if (store_items != null && store_items.containsKey(sku)) {
			Item.ItemType type = store_items.get(sku).getItemType();
			result = getIapType(type);
			if (result == IAPType.UNKNOWN) {
				logE(String.format("Unknown type %s", type));
			}
		} else {
			logE("Item details not available for " + sku);
		}
		return result;
	}

	@Override
	public void init(Context context, String extra1, String extra2) {
		// Both flags start false and become true only later, through onSdkAvailable and a user-id
		// response with a non-null id.
		AInAppPurchase.onBillingSupported(false);
		AInAppPurchase.onSubscriptionSupported(false);

		// First, register for purchasing events
		mAmazonPurchaseObserver = new AmazonPurchaseObserver(context);
		PurchasingManager.registerObserver(mAmazonPurchaseObserver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void queryOwnedItems() {
		// Offset.BEGINNING asks for the full purchase history; the receipts come back through
		// onPurchaseUpdatesResponse marked as restored.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	@Override
	public void queryStoreItems(String[] items) {
		if (store_items == null) {
			store_items = new Hashtable<String, Item>();
		}

		// The HashSet drops duplicate SKUs before the request; the results arrive in
		// onItemDataResponse.
		PurchasingManager.initiateItemDataRequest(new HashSet<String>(Arrays
				.asList(items)));

	}

	@Override
	public void requestPurchase(String sku, IAPType type,
			String developerPayload) {

		// Only the SKU goes to the SDK; the outcome arrives in onPurchaseResponse.
		PurchasingManager.initiatePurchaseRequest(sku);
	}
}
