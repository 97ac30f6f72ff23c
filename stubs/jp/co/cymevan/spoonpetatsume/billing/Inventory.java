/*
 * Stand-in for the store's answer to an inventory query: the listed products (skuMap) and the
 * player's purchases (purchaseMap), both by product id.
 */
package jp.co.cymevan.spoonpetatsume.billing;

import java.util.HashMap;
import java.util.Map;

public final class Inventory {
	public final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	public final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
}
