package jp.co.cymevan.spoonpetatsume;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import java.util.Locale;

import jp.co.cymevan.engine.GameActivity;
import jp.co.cymevan.spoonpetatsume.billing.BillingService;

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
	volatile boolean paused;
	/** An ad is playing over the game (never, with the ad stand-in) */
	volatile boolean adPlaying;
	volatile boolean switchRequested;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		gameView = new AlbumScene2(this);
		setContentView(gameView);
	}

	@Override
	public void onPause() {
		paused = true;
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
		return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}

	/** Asks the version server in the background; versionCheckState is 1 until it answers. */
	final void checkVersion() {
		if (versionCheckState == 1) return;
		versionCheckState = 1;
		new Thread(new Runnable() {
			public void run() {
				String answer = VersionServer.query(GActivity.this);
				versionInfo = answer == null ? null : answer.split(",");
				versionCheckState = 2;
			}
		}).start();
	}

	final String getVersion() {
		String[] info = versionInfo;
		return info == null ? null : info[0];
	}

	final String[] getVersionInfo() {
		return versionInfo;
	}

	/** Part 0 new wallpapers, 1 new pets, 2 new toys; 0 when the answer has no such part. */
	final int getVersionPart(int part) {
		String[] info = versionInfo;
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
	}

	final void openUrl(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			// No browser: nothing opens.
		}
	}

	final void openMarket() {
		openUrl("market://details?id=" + getPackageName());
	}
}
