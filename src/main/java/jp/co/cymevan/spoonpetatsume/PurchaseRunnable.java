/*
 * Runs on the UI thread to start buying one product. It asks the billing service for a buy intent
 * and launches it, and reports each failure to the activity's purchase listener. Nothing is
 * launched unless the manager's state field is 8. A value of 10 reports failure through
 * setState(1), and other values do nothing.
 */
package jp.co.cymevan.spoonpetatsume;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.spoonpetatsume.billing.BillingResult;
import jp.co.cymevan.spoonpetatsume.billing.BillingService;

final class PurchaseRunnable implements Runnable {
	final String productId;
	final PurchaseManager purchaseManager;

	PurchaseRunnable(PurchaseManager pm, String id) {
		this.purchaseManager = pm;
		this.productId = id;
	}

    @Override public final void run() {
        switch(purchaseManager.state) {
        case 8:
			GActivity activity = purchaseManager.game.activity;
			final String sku = productId;
			if(!CommonUtils.isEmpty(sku)) {
				BillingService svc = activity.gameView.activity.resultHandler;
				BillingService.PurchaseListener listener = activity.resultListener;
				svc.checkNotDisposed();
				svc.flagStart("launchPurchaseFlow");
				svc.flagEnd("launchPurchaseFlow");
				if("inapp".equals("subs")) {
					if(!svc.subscriptionsSupported) {
						BillingResult result = new BillingResult(
							-1009,
							"Subscriptions are not available.");
						svc.cancelPending();
						if(listener != null) {
							listener.onPurchaseFinished(result, null);
						}
						return;
					}
				}

				try {
					new StringBuilder().append("Constructing buy intent for ").append(sku).append(", item type: ").append("inapp");
					// Requests an "inapp" buy intent with billing API version 3, this app's
					// package name and an empty developer payload.
					Bundle buyIntentBundle = svc.service.getBuyIntent(3, svc.context.getPackageName(), sku, "inapp", "");
					int response = BillingService.getResponseCode(buyIntentBundle);
					// Any non-zero code is a failure: the pending operation is cancelled and the
					// listener receives that code.
					if(response != 0) {
						new StringBuilder().append("Unable to buy item, Error response: ").append(BillingService.getResponseDesc(response));
						svc.cancelPending();
						BillingResult result = new BillingResult(response, "Unable to buy item");
						if(listener != null) {
							listener.onPurchaseFinished(result, null);
						}
						return;
					}

					PendingIntent pendingIntent = (PendingIntent)buyIntentBundle.getParcelable("BUY_INTENT");
					new StringBuilder().append("Launching buy intent for ").append(sku).append(". Request code: ").append(10001);
					// Stored on the service before launching, since the outcome comes back later
					// through the activity under request code 10001.
					svc.requestCode = 10001;
					svc.purchaseListener = listener;
					svc.itemType = "inapp";
					// The three zero ints are the flags mask, flag values and extra flags, so no
					// intent flags are changed.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
						10001, new Intent(),
						Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue());
				} catch(IntentSender.SendIntentException sendIntentException) {
					// A send failure reports -1004 and a remote call failure -1001, each after the
					// pending operation is cancelled.
					sendIntentException.printStackTrace();
					svc.cancelPending();
					BillingResult result = new BillingResult(-1004, "Failed to send intent.");
					if(listener != null) {
						listener.onPurchaseFinished(result, null);
					}
				} catch(RemoteException remoteException) {
					remoteException.printStackTrace();
					svc.cancelPending();
					BillingResult result = new BillingResult(-1001, "Remote exception while starting purchase flow");
					if(listener != null) {
						listener.onPurchaseFinished(result, null);
					}
				}
			}
            return;
		case 10:
			purchaseManager.setState(1);
			break;
		}
	}
}
