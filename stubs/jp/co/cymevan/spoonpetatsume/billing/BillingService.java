/*
 * Stand-in for the store's billing service. It connects at once and answers as a store would
 * for a player who has paid for nothing.
 */
package jp.co.cymevan.spoonpetatsume.billing;

import android.content.Context;

public class BillingService {
	private final Context context;
	private boolean setupDone;

	public BillingService(Context context) {
		this.context = context;
	}

	public void startSetup() {
		setupDone = true;
	}
}
