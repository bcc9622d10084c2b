/*
 * Holds a fixed record of one store item's sku, title, description, purchase type and price, set
 * once in the constructor and read back through same-named accessors.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import com.nordanix.plugins.ainapppurchase.IAPType;

class ItemDescription {
	private final String description;
	private final String price;
	private final String sku;
	private final String title;
	private final IAPType type;
	/**
	 * Argument order differs from field order: description follows title, and type comes before
	 * price.
	 */
	public ItemDescription(
			String sku,
			String title,
			String description,
			IAPType type,
			String price) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.type = type;
		this.price = price;
		
	}
	
	public String description() {
		return description;
	}
	public String price() {
		return price;
	}
	public String sku() {
		return sku;
	}
	public String title() {
		return title;
	}
	public IAPType type() {
		return type;
	}
}
