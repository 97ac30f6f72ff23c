/*
 * Stand-in for the billing helper's consume call, run on its own thread: the store stand-in
 * takes each purchase away, and the listener (if any) hears the results on the handler's thread.
 */
package jp.co.cymevan.spoonpetatsume.billing;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public final class ConsumeRunnable implements Runnable {
	private final BillingService service;
	private final List<Purchase> purchases;
	private final BillingService.ConsumeListener listener;
	private final Handler handler;

	public ConsumeRunnable(BillingService service, List<Purchase> purchases,
			BillingService.ConsumeListener listener, Handler handler) {
		this.service = service;
		this.purchases = purchases;
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	public void run() {
		final List<BillingResult> results = new ArrayList<BillingResult>();
		for (Purchase p : purchases) {
			results.add(BillingService.consume(p) ? new BillingResult(0, "Consumed " + p.sku)
					: new BillingResult(8, "Not owned: " + p.sku));
		}
		service.cancelPending();
		if (listener == null) return;
		handler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchases, results);
			}
		});
	}
}
