/*
 * Carries the outcome of a store item query as either an exception or a table of JSON objects
 * keyed by string; each constructor sets one and leaves the other null.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import java.util.Hashtable;

import org.json.JSONObject;

public class StoreItemsResult {
	private final Exception exception;
	private final Hashtable<String, JSONObject> items;
	public StoreItemsResult(Exception reason) {
		exception = reason;
		items = null;
	}
	public StoreItemsResult(Hashtable<String, JSONObject> list) {
		exception = null;
		items = list;
	}
	public Exception getException() {
		return exception;
	}
	public Hashtable<String, JSONObject> getItems() {
		return items;
	}
}
