/*
 * Stand-in for the store billing helper's result: the store's response code (0 is success) and a
 * message.
 */
package jp.co.cymevan.spoonpetatsume.billing;

public final class BillingResult {
	public final int response;
	public final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isFailure() {
		return response != 0;
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response " + response + ": "
				+ BillingService.getResponseDesc(response) + ")";
	}
}
