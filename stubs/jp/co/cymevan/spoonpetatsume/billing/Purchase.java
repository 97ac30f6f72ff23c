/*
 * Stand-in for the store's record of one purchase: the product bought, its order and the token
 * the store consumes it by.
 */
package jp.co.cymevan.spoonpetatsume.billing;

public final class Purchase {
	public final String itemType;
	public final String orderId;
	public final String sku;
	public final String token;

	public Purchase(String itemType, String orderId, String sku, String token) {
		this.itemType = itemType;
		this.orderId = orderId;
		this.sku = sku;
		this.token = token;
	}
}
