package jp.co.cymevan.spoonpetatsume;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.List;
import java.io.File;
import java.util.Locale;

import jp.co.cymevan.engine.GameActivity;
import jp.co.cymevan.spoonpetatsume.billing.BillingResult;
import jp.co.cymevan.spoonpetatsume.billing.BillingService;
import jp.co.cymevan.spoonpetatsume.billing.Purchase;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The game's activity: it shows the game view and serves the version check, the store and links.
 */
public class GActivity extends GameActivity {
	AlbumScene2 gameView;
	/** 0 not asked, 1 asking the version server, 2 answered */
	volatile int versionCheckState;
	/** The server's answer: the newest version, then the counts of new wallpapers, pets and toys */
	private volatile String[] versionInfo;
	BillingService resultHandler;
	/** The store's answer to a purchase: the pack is granted, or the purchase failed */
	BillingService.PurchaseListener resultListener;
	/** The store's answer to consuming purchases */
	BillingService.ConsumeListener placeholderCallback;
	/** Billing state: -1 asking the store, 0 done, 1 failed, 3 restore done */
	volatile int resultState;
	/** The store has not answered yet */
	volatile boolean pending;
	/** The legal notice page */
	WebViewPanel webViewOverlay;
	volatile boolean paused;
	/** An ad is playing over the game (never, with the ad stand-in) */
	volatile boolean adPlaying;
	volatile boolean switchRequested;
	/** A window of the system (the name input) is up over the game, which waits for its answer */
	volatile boolean busy;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// This must come before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		gameView = new AlbumScene2(this);
		setContentView(gameView);
		// The panel takes the game view, so it is made after that view exists.
		webViewOverlay = new WebViewPanel(this, gameView);
	}

	@Override
	public void onDestroy() {
		if (resultHandler != null) resultHandler.dispose();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		paused = true;
		// The game view is told to pause before the activity passes the pause on, and to resume
		// only after the activity has resumed.
		gameView.paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		gameView.paused = false;
	}

	static boolean isJapanese() {
		// Only the language is compared, so every Japanese locale counts whatever its country.
		return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}

	/** Asks the version server in the background; versionCheckState is 1 until it answers. */
	final void checkVersion() {
		// A call while the server is being asked does nothing, but once the state is 2 a new call
		// asks again.
		if (versionCheckState == 1) return;
		versionCheckState = 1;
		new Thread(new Runnable() {
			public void run() {
				String answer = VersionServer.query(GActivity.this);
				// versionInfo is written before the state becomes 2, so a reader that sees 2 also
				// sees the answer. A null answer still ends in state 2, with versionInfo left
				// null.
				versionInfo = answer == null ? null : answer.split(",");
				versionCheckState = 2;
			}
		}).start();
	}

	final String getVersion() {
		// The volatile field is read once, so it cannot turn null between the check and the index.
		String[] info = versionInfo;
		return info == null ? null : info[0];
	}

	final String[] getVersionInfo() {
		return versionInfo;
	}

	/** Part 0 new wallpapers, 1 new pets, 2 new toys; 0 when the answer has no such part. */
	final int getVersionPart(int part) {
		String[] info = versionInfo;
		// For an answer "1.2,3,0,5", part 0 reads info[1] (3) and part 2 reads info[3] (5). A part
		// past the end gives 0.
		if (info == null || info.length <= part + 1) return 0;
		try {
			return Integer.parseInt(info[part + 1].trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Connects to the store's billing service */
	final void setupBilling() {
		resultHandler = new BillingService(this);
		resultHandler.startSetup();
		resultListener = new BillingService.PurchaseListener() {
			public void onPurchaseFinished(BillingResult result, Purchase purchase) {
				PurchaseManager pm = gameView.audioPlayer;
				// With no purchase manager the store's answer is dropped and no state is set.
				if (pm == null) return;
				if (result.isFailure() || purchase == null) {
					pm.setState(1);
				} else {
					// The pack is granted before the state says done, so code that waits for 0
					// finds it already granted.
					pm.handlePurchase(purchase);
					pm.setState(0);
				}
			}
		};
		// The packs are granted and saved before they are consumed; a consumed pack is saved again
		// as done.
		placeholderCallback = new BillingService.ConsumeListener() {
			public void onConsumeFinished(List<Purchase> purchases, List<BillingResult> results) {
				// One save covers the whole batch as soon as any result succeeds. When every
				// result fails, nothing is saved.
				for (BillingResult result : results) {
					if (!result.isFailure()) {
						gameView.saveGame(false);
						return;
					}
				}
			}
		};
	}

	final boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both count as not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Starts loading the legal notice page: the page is asked for in the background (the answer
	 * goes to the panel) and its view is made ready. 2 when there is no network, else 0.
	 */
	final int startFetch() {
		final WebViewPanel panel = webViewOverlay;
		if (!isNetworkConnected()) {
			panel.markFailed();
			return 2;
		}
		// The flags are reset before the request goes out, so only this request's answer can set
		// them.
		panel.loaded = false;
		panel.failed = false;
		panel.isShowing = true;
		// Views must be made on the UI thread. They are built on the first fetch and reused after
		// that.
		runOnUiThread(new Runnable() {
			public void run() {
				if (panel.container == null) buildPanel(panel);
			}
		});
		// One client is kept on the panel and reused for every fetch.
		if (panel.httpClient == null) panel.httpClient = new OkHttpClient();
		panel.httpClient.newCall(new Request.Builder().url(panel.tokushouUrl).build())
				.enqueue(new WebViewPanelCallback(panel));
		return 0;
	}

	/** The page's view: a WebView filling the screen and a close button at its top right */
	private void buildPanel(WebViewPanel panel) {
		panel.container = new FrameLayout(this);
		panel.webView = new WebView(this);
		panel.webView.setWebViewClient(new WebViewClient());
		panel.container.addView(panel.webView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		panel.closeButton = new Button(this);
		panel.closeButton.setText("×");
		panel.closeButton.setTag("TAG_END");
		panel.closeButton.setOnClickListener(new CloseClickListener(panel));
		panel.container.addView(panel.closeButton, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	/**
	 * Called each frame while the page is asked for: once the page has answered, it is put up over
	 * the game (LoadPageRunnable hides the game's view).
	 */
	final void showLoadedPage() {
		WebViewPanel panel = webViewOverlay;
		if (panel.loaded) {
			// The flag is cleared before posting, so each answer puts the page up only once.
			panel.loaded = false;
			panel.handler.post(new LoadPageRunnable(panel));
		}
	}

	final void openUrl(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			// No browser: nothing opens.
		}
	}

	final void openMarket() {
		// The market: scheme opens the store's page for this app. If nothing handles it, openUrl
		// ignores the failure.
		openUrl("market://details?id=" + getPackageName());
	}

	/** The apps the share buttons send to: 0 Twitter, 1 Facebook, 2 Instagram */
	private static final String[] SHARE_APPS = { "com.twitter.android", "com.facebook.katana", "com.instagram.android" };

	/** Sends text, and the PNG at imagePath when given, to the app of kind; false when it cannot be sent */
	final boolean shareContent(int kind, String text, String imagePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// A kind outside 0 to 2 leaves the package open, so any app that accepts the send may take
		// it.
		if (kind >= 0 && kind < SHARE_APPS.length) intent.setPackage(SHARE_APPS[kind]);
		if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
		if (imagePath != null) {
			// When an image is sent, the text still goes along as extra text.
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		} else {
			intent.setType("text/plain");
		}
		try {
			startActivity(intent);
			return true;
		} catch (Exception e) {
			// The app is not installed.
			return false;
		}
	}

	/** The game's hashtag for posts: its name without spaces */
	final String getHashtag() {
		// Only spaces are removed: an app name of "My Pet Game" gives "#MyPetGame".
		return "#" + getString(R.string.app_name).replace(" ", "");
	}

	/** Opens the photo-sharing app (Instagram) with the hashtag; false when it cannot be started */
	final boolean launchInstagram() {
		return shareContent(2, getHashtag(), null);
	}

	private static final int STORAGE_REQUEST = 1;
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/** The storage permission: 0 not asked, 1 asked and not answered yet, 2 refused */
	private volatile int permissionState;

	/**
	 * True when the game may write pictures to the shared storage, or while the player is being
	 * asked for it (the save waits for the answer); false once it was refused.
	 */
	final boolean requestStoragePermission() {
		// Once the permission is granted the state goes back to 0, so a later loss of it asks
		// again.
		if (checkPermission(STORAGE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
			permissionState = 0;
			return true;
		}
		// While the request is out this returns true, and the caller waits by way of
		// isPermissionPending.
		if (permissionState == 1) return true;
		// A refusal is reported once and then reset, so the next call asks the player again.
		if (permissionState == 2) {
			permissionState = 0;
			return false;
		}
		permissionState = 1;
		// This method may be called off the UI thread, so the request is posted to it.
		runOnUiThread(new Runnable() {
			public void run() {
				android.support.v4.app.ActivityCompat.requestPermissions(GActivity.this, new String[] { STORAGE }, STORAGE_REQUEST);
			}
		});
		return true;
	}

	/** A storage permission request is out and not answered yet */
	final boolean isPermissionPending() {
		return permissionState == 1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != STORAGE_REQUEST) return;
		// An empty result, as when the request is cut short, counts as refused.
		permissionState = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? 0 : 2;
	}
}
