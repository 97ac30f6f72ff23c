package jp.co.cymevan.spoonpetatsume;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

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

	// ================================================================ fortune, playground: sharing, saving, input

	private static final String WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/** A storage permission request is out and the system has not answered it yet */
	private volatile boolean permissionPending;
	/** The text input window is open (openInput); inputText holds its text once it is answered */
	volatile boolean pending;
	volatile String inputText;

	/**
	 * Shares text (kind 0, a post with the hashtag) or a link (kind 1) through the apps that take
	 * it, with the picture at imagePath when one is given; false when nothing could be started.
	 */
	final boolean shareContent(int kind, String text, String imagePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(imagePath != null ? "image/png" : "text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (kind == 1) intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		if (imagePath != null) intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
		try {
			startActivity(Intent.createChooser(intent, null));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The game's hashtag for posts: its name without spaces */
	final String getHashtag() {
		return "#" + getString(R.string.app_name).replace(" ", "");
	}

	/** Opens the photo-sharing app (Instagram) with the hashtag; false when it cannot be started */
	final boolean launchInstagram() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage("com.instagram.android");
		intent.putExtra(Intent.EXTRA_TEXT, getHashtag());
		try {
			startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True when the game may write pictures to the shared storage; otherwise asks the player for
	 * it (isPermissionPending until the answer) and gives false.
	 */
	final boolean requestStoragePermission() {
		if (checkPermission(WRITE_STORAGE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		if (!permissionPending) {
			permissionPending = true;
			requestPermissions(new String[] { WRITE_STORAGE }, 1);
		}
		return false;
	}

	final boolean isPermissionPending() {
		return permissionPending;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		permissionPending = false;
	}

	/**
	 * Opens a text input window holding text; pending stays set until it is answered, then
	 * inputText is the text entered (OK) or the text given (cancel).
	 */
	final void openInput(final String text) {
		inputText = text;
		pending = true;
		runOnUiThread(new Runnable() {
			public void run() {
				final EditText edit = new EditText(GActivity.this);
				edit.setText(text);
				new AlertDialog.Builder(GActivity.this).setView(edit)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								inputText = edit.getText().toString();
								pending = false;
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								gameView.inputClosed = true;
								pending = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								gameView.inputClosed = true;
								pending = false;
							}
						}).show();
			}
		});
	}
}
