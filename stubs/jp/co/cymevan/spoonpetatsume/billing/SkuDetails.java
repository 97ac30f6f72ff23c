/*
 * Stand-in for the store's listing of one product: its id and its price as the store shows it.
 */
package jp.co.cymevan.spoonpetatsume.billing;

public final class SkuDetails {
	public final String sku;
	public final String price;

	public SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}
}
