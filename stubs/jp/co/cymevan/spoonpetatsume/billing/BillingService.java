/*
 * Stand-in for the store's billing service. It connects at once and answers as the store would
 * for a player who has paid for nothing: it lists the products and their prices, owns nothing,
 * and a purchase does not go through. Only a test's own call to setPurchased() makes it report a
 * purchase (one the store has recorded for this player); consuming that purchase takes it away.
 */
package jp.co.cymevan.spoonpetatsume.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingService {
	/** The store's listing: product id and its price as the store shows it */
	private static final String[][] LISTING = {
		{ "spoonpetatsume_1", "¥120" }, { "spoonpetatsume_2", "¥250" }, { "spoonpetatsume__3", "¥400" },
		{ "spoonpetatsume_4", "¥600" }, { "spoonpetatsume_11", "¥360" }, { "spoonpetatsume_12", "¥360" },
		{ "spoonpetatsume_13", "¥360" },
	};
	/** What the store has recorded as bought by this player, by product id */
	private static final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
	private static int orders;

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface QueryInventoryListener {
		void onQueryFinished(BillingResult result, Inventory inventory);
	}

	public interface ConsumeListener {
		void onConsumeFinished(List<Purchase> purchases, List<BillingResult> results);
	}

	/** The store's side of the connection */
	public static final class InAppService {
		/** The store refuses to sell what the player has not paid for: no buy intent comes back. */
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
				throws RemoteException {
			Bundle bundle = new Bundle();
			// For a product on sale, Play billing answers 0 with a BUY_INTENT; this stub instead
			// answers 3, billing unavailable.
			bundle.putInt("RESPONSE_CODE", isOwned(sku) ? 7 : priceOf(sku) == null ? 4 : 3);
			return bundle;
		}
	}

	public final Context context;
	public InAppService service;
	public boolean subscriptionsSupported;
	public int requestCode;
	public PurchaseListener purchaseListener;
	public String itemType;
	private boolean setupDone;
	private boolean disposed;
	private String operation;

	public BillingService(Context context) {
		this.context = context;
	}

	/** For tests only: the store reports sku as bought by this player until it is consumed. */
	public static void setPurchased(String sku) {
		synchronized (purchases) {
			purchases.put(sku, new Purchase("inapp", "order." + ++orders, sku, "token." + orders));
		}
	}

	/** For tests only: the store forgets every purchase. */
	public static void clearPurchases() {
		synchronized (purchases) {
			purchases.clear();
		}
	}

	static String priceOf(String sku) {
		for (String[] entry : LISTING) {
			if (entry[0].equals(sku)) return entry[1];
		}
		return null;
	}

	static boolean isOwned(String sku) {
		synchronized (purchases) {
			return purchases.containsKey(sku);
		}
	}

	/** The player's purchases of the given products */
	static List<Purchase> purchasesOf(List<String> skus) {
		List<Purchase> owned = new ArrayList<Purchase>();
		synchronized (purchases) {
			for (String sku : skus) {
				Purchase p = purchases.get(sku);
				if (p != null) owned.add(p);
			}
		}
		return owned;
	}

	/** Consumes the purchase the store issued (its token must match); false when there is none. */
	static boolean consume(Purchase p) {
		synchronized (purchases) {
			Purchase owned = purchases.get(p.sku);
			if (owned == null || !owned.token.equals(p.token)) return false;
			purchases.remove(p.sku);
			return true;
		}
	}

	public void startSetup() {
		service = new InAppService();
		setupDone = true;
	}

	public void dispose() {
		disposed = true;
		service = null;
	}

	public void checkNotDisposed() {
		if (disposed) throw new IllegalStateException("The billing service was disposed of.");
	}

	/** The service must be set up before operation */
	public void flagStart(String operation) {
		if (!setupDone) throw new IllegalStateException("Billing is not set up: " + operation + " cannot run.");
	}

	/** Starts an operation that answers later; one at a time */
	public synchronized void flagEnd(String operation) {
		if (this.operation != null) {
			throw new IllegalStateException(operation + " cannot start while " + this.operation + " runs.");
		}
		this.operation = operation;
	}

	/** The operation started by flagEnd is over */
	public synchronized void cancelPending() {
		operation = null;
	}

	public static int getResponseCode(Bundle bundle) {
		Object code = bundle.get("RESPONSE_CODE");
		if (code == null) return 0;
		if (code instanceof Integer) return ((Integer) code).intValue();
		if (code instanceof Long) return (int) ((Long) code).longValue();
		throw new IllegalArgumentException("Unexpected response code type: " + code.getClass().getName());
	}

	public static String getResponseDesc(int code) {
		String[] texts = { "OK", "User canceled", "Unknown", "Billing unavailable", "Item unavailable",
				"Developer error", "Error", "Item already owned", "Item not owned" };
		return code >= 0 && code < texts.length ? texts[code] : code + ": unknown response";
	}
}
