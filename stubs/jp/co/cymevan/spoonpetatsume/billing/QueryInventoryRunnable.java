/*
 * Stand-in for the billing helper's inventory query, run on its own thread: it asks the store
 * stand-in for the listing and the purchases of the given products and hands the answer to the
 * listener on the handler's thread.
 */
package jp.co.cymevan.spoonpetatsume.billing;

import android.os.Handler;

import java.util.List;

public final class QueryInventoryRunnable implements Runnable {
	private final BillingService service;
	private final List<String> skus;
	private final BillingService.QueryInventoryListener listener;
	private final Handler handler;

	public QueryInventoryRunnable(BillingService service, List<String> skus,
			BillingService.QueryInventoryListener listener, Handler handler) {
		this.service = service;
		this.skus = skus;
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	public void run() {
		final Inventory inventory = new Inventory();
		for (String sku : skus) {
			String price = BillingService.priceOf(sku);
			if (price != null) inventory.skuMap.put(sku, new SkuDetails(sku, price));
		}
		for (Purchase p : BillingService.purchasesOf(skus)) inventory.purchaseMap.put(p.sku, p);
		service.cancelPending();
		final BillingResult result = new BillingResult(0, "Inventory refresh successful.");
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryFinished(result, inventory);
			}
		});
	}
}
