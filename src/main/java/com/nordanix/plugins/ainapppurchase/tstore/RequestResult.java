/*
 * Reads a request's result code, message and ID from a Bundle's req.* entries; a null Bundle is
 * rejected and a missing code becomes -1.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.os.Bundle;

final class RequestResult {
	private final int code;
	private final String id;
	private final String message;
	public RequestResult(Bundle result) {
		if (result == null) {
			throw new IllegalArgumentException("bundle == null");
		}
		code = result.getInt("req.rescode", -1);
		message = result.getString("req.resmsg");
		id = result.getString("req.id");
	}
	public int code() {
		return code;
	}
	public String id() {
		return id;
	}
	public String message() {
		return message;
	}
}
