/*
 * Stand-in for the ad service (interstitial video ads and banners). It has no ad to show: an
 * interstitial is never loading (1) nor ready (2), so the game takes its own fallback, and a
 * banner or an interstitial shows nothing.
 */
package jp.co.cymevan.spoonpetatsume;

final class AdService {
	static int interstitialState() {
		return 0;
	}

	static void showBanner(int slot) {
	}

	static boolean showInterstitial() {
		return false;
	}

	/** A banner view; none is ever made, since there is no ad. */
	static final class Banner {
		void hide() {
		}

		void release() {
		}
	}
}
