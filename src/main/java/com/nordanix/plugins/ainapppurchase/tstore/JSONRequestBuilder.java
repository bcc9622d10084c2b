/*
 * Builds a JSON request string from settable fields: callers set the required method and app ID
 * plus an optional action and product list, then call build, which validates them and nests all
 * but the method under a param object.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

final class JSONRequestBuilder {

	private String action;
	private String appID;
	private final Logger log;
	private String method;
	private List<String> products;
	
	public JSONRequestBuilder() {
		log = Logger.getLogger(getClass().getName());
	}
	
	/**
	 * Only method and appID are required; a null action or product list is simply left out of the
	 * output.
	 */
	private void validate() throws IllegalStateException {
		if (method == null) {
			throw new IllegalStateException("method == null");
		}
		if (appID == null) {
			throw new IllegalStateException("appID == null");
		}
	}
	
	public String action() {
		return action;
	}
	
	public String appID() {
		return appID;
	}
	
	/**
	 * Throws IllegalStateException before building if method or appID is unset, and returns null
	 * after logging when the stringer raises JSONException; e.g. method m, appID a, products [x]
	 * gives {"method":"m","param":{"appid":"a","product_id":["x"]}}.
	 */
	public String build() throws IllegalStateException {
		validate();
		String buildOutput = null;
		try {
			JSONStringer stringer = new JSONStringer().object()
					.key("method").value(method)
					.key("param").object()
						.key("appid").value(appID);
			if (action != null) {
				stringer = stringer.key("action").value(action);
			}			
			if (products != null) {
				stringer = stringer.key("product_id").array();
				for (String id: products) {
					stringer = stringer.value(id);
				}
				stringer = stringer.endArray();
			}
			// The first endObject closes param, the second closes the outer object.
			stringer.endObject().endObject();
			buildOutput = stringer.toString();
		} catch (JSONException e) {
			String errmsg = String.format(
					Locale.ENGLISH, 
					"Failed to build JSON:\n%s", 
					e.toString());
			log.severe(errmsg);
		}
		return buildOutput;
	}
	
	public String method() {
		return method;
	}
	
	public List<String> products() {
		return products;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public void setAppID(String id) {
		appID = id;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public void setProducts(List<String> products) {
		this.products = products;
	}
}
