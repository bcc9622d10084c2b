/*
 * Models a parsed store response as private fields with nested Result, Product and Status types,
 * and checks it top-down: validate on the response requires its header fields and result, then
 * passes the method name and a dotted path prefix down so each nested validate picks the fields
 * that method needs. The first missing field raises InvalidDataException naming its path, such as
 * result.product[0].status.code == null.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import java.util.Locale;

class JSONResponse {
	public static class InvalidDataException extends Exception {
		private static final long serialVersionUID = 313459386464264321L;
		public InvalidDataException() {
			super();
		}
		public InvalidDataException(String msg) {
			super(msg);
		}
	}
	public static class Result {
		private String code;
		private String message;
		private Product[] product;
		private String receipt;
		private String txid;

		/**
		 * Parses the string code on each call; a null or non-numeric code yields
		 * INVALID_DATA_CODE, so "abc" gives -1 and "0" gives 0.
		 */
		public int code() {
			int result = INVALID_DATA_CODE;
			if (code != null) {
				try {
					result = Integer.parseInt(code);
				} catch (NumberFormatException e) {
					// catch exception and fall-thru to return invalid data code
				}
			}
			return result;
		}

		public String message() {
			return message;
		}

		public Product[] products() {
			return product;
		}

		public String receipt() {
			return receipt;
		}

		public String txID() {
			return txid;
		}

		/**
		 * A non-zero code passes with only the code present; with code 0, purchase results also
		 * need receipt and txid, and every method needs a product array.
		 */
		public void validate(String method, String prefix) throws InvalidDataException {
			notNull(code, prefix, "code");
			// only successful results carry further fields to check
			if (code() == 0) {
				if (method.equals("purchase")) {
					notNull(receipt, prefix, "receipt");
					notNull(txid, prefix, "txid");
				}
				notNull(product, prefix, "product");
				// validate each product
				for (int i = 0, n = product.length; i < n; i++) {
					Product entry = product[i];
					String newPrefix = String.format(
							Locale.ENGLISH,
							"%s[%d]",
							concat(prefix, "product"),
							i); // offset in array
					// The prefix is null here so the message reads result.product[2] == null
					// without repeating the path.
					notNull(entry, null, newPrefix);
					entry.validate(method, newPrefix);
				}
			}
		}
	}
	public static class Status {
		private String code;
		private String message;

		public String code() {
			return code;
		}

		public String message() {
			return message;
		}

		public void validate(String method, String prefix) throws InvalidDataException {
			notNull(code, prefix, "code");
			notNull(message, prefix, "message");
		}
	}

	public static class Product {
		private String id;
		private String kind;
		private String name;
		private String price;
		private Status status;
		private int validity;
		public String id() {
			return id;
		}
		public String kind() {
			return kind;
		}
		public String name() {
			return name;
		}
		public String price() {
			return price;
		}

		public Status status() {
			return status;
		}

		/**
		 * id is checked for every method; request_product_info also needs name, price and kind,
		 * request_purchase_history needs status and kind, and change_product_properties needs
		 * status.
		 */
		public void validate(String method, String prefix) throws InvalidDataException {
			notNull(id, prefix, "id");
			boolean productInfoCall = method.equals("request_product_info");
			boolean purchaseHistoryCall = method.equals("request_purchase_history");
			boolean changePropertiesCall = method.equals("change_product_properties");
			// product info exclusive fields
			if (productInfoCall) {
				notNull(name, prefix, "name");
				notNull(price, prefix, "price");
			}
			// purchase history and property change fields
			if (purchaseHistoryCall || changePropertiesCall) {
				// Status is null-checked first so its own validate is never called on null.
				notNull(status, prefix, "status");
				status.validate(method, concat(prefix, "status"));
			}
			// fields shared by product info and purchase history
			if (productInfoCall || purchaseHistoryCall) {
				notNull(kind, prefix, "kind");
			}
		}

		public int validity() {
			return validity;
		}
	}
	// result code for a missing or unparseable code
	public static final int INVALID_DATA_CODE = -1;
	/**
	 * Joins path parts with a dot, or returns the key alone when there is no prefix.
	 */
	private static String concat(String prefix, String key) {
		return prefix != null ? prefix + "." + key : key;
	}
	private static void notNull(Object target, String prefix, String key) throws InvalidDataException {
		if (target == null) {
			String errmsg = String.format("%s == null", concat(prefix, key));
			throw new InvalidDataException(errmsg);
		}
	}
	private String api_version;
	private String identifier;
	private String method;

	private Result result;

	public String apiVersion() {
		return api_version;
	}

	public String method() {
		return method;
	}

	public String requestID() {
		return identifier;
	}
	
	public Result result() {
		return result;
	}

	/**
	 * method is null-checked before result.validate uses it in string comparisons.
	 */
	public void validate() throws InvalidDataException {
		notNull(api_version, null, "api_version");
		notNull(identifier, null, "identifier");
		notNull(method, null, "method");
		notNull(result, null, "result");
		result.validate(method, "result");
	}
}
