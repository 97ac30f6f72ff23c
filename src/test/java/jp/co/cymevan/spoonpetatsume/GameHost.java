package jp.co.cymevan.spoonpetatsume;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a run under Robolectric: it starts GActivity, reports its surface (640x960,
 * so taps are in the game's own coordinates), delivers taps and keys, and keeps the main looper
 * running while the game's own thread plays.
 */
final class GameHost {
	final ActivityController<GActivity> controller;
	final GActivity activity;
	final AlbumScene2 game;
	/**
	 * -1 makes the first pass print whatever scene the game starts in, as long as that scene is
	 * not -1.
	 */
	private int lastScene = -1;

	GameHost() {
		controller = Robolectric.buildActivity(GActivity.class).setup();
		activity = controller.get();
		game = activity.gameView;
		// Robolectric gives the view a fake holder, so the test has to announce the surface
		// itself.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(game).getFakeSurfaceHolder();
		// The size comes first, so the game's first frame already knows it.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 960);
		// Every callback the game registered hears of the surface, in the order they were added.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
	}

	/** Runs for ms milliseconds, printing each scene the game enters when print is set. */
	void run(long ms, boolean print) {
		runUntil(() -> false, ms, print);
	}

	/** Runs until the condition holds or ms pass; true when it held. */
	boolean runUntil(BooleanSupplier condition, long ms, boolean print) {
		long end = System.currentTimeMillis() + ms;
		long last = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			// Main-looper work runs before the condition is checked, so a state set by a posted
			// message counts in the same pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (print && game.currentScene != lastScene) {
				lastScene = game.currentScene;
				System.out.println("scene " + lastScene);
			}
			if (condition.getAsBoolean()) return true;
			try {
				// The short sleep gives the game's own thread time to run instead of this loop
				// spinning.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The game reads the clock that Robolectric keeps; it follows the real time here.
			long now = System.currentTimeMillis();
			// The clock advances by the real time since the last advance, sleep and idle included:
			// 5 ms of sleep plus 2 ms of work moves it 7 ms.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
			last = now;
		}
		// One last check, so a condition reached during the final step still counts.
		return condition.getAsBoolean();
	}

	/** Starts the game and runs it to the garden's idle step, with the first-play guide done and no info popup */
	static GameHost inGarden() {
		GameHost host = new GameHost();
		AlbumScene2 g = host.game;
		if (!host.runUntil(() -> g.currentScene == 300 && g.sceneStep == 101, 30000, false)) {
			throw new AssertionError("no garden: scene " + g.currentScene + " step " + g.sceneStep);
		}
		// These settings only take effect once the garden's buttons are built again below.
		g.dataStore.set(10);
		g.adWatched = true;
		PetScene.getInstance(g).advertReady = false;
		host.rebuildGarden();
		return host;
	}

	/** Builds the garden's buttons again (after its state was set up by hand) */
	void rebuildGarden() {
		// Step 100 makes the game build the garden again, and it ends at 101.
		game.sceneStep = 100;
		runUntil(() -> game.sceneStep == 101, 5000, false);
		// A new button takes a few frames before it fires.
		run(500, false);
	}

	void tapSprite(int id) {
		ObjectLayer layer = game.spriteLayer;
		// The tap lands at the centre of the drawn rectangle, with integer halves: x 100 and width
		// 51 give 125.
		tap(layer.drawX[id] + layer.drawW[id] / 2, layer.drawY[id] + layer.drawH[id] / 2);
	}

	void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one time and point, and both go straight to the view rather than
		// through the activity.
		game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	void key(int code) {
		// Keys go through the activity, so its own key handling sees them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Answers the game's last permission request: allowed (the permissions are granted) or refused */
	void answerPermission(boolean allow) {
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null) return;
		// A new array is all 0, which is PERMISSION_GRANTED, so an allowed request leaves it as it
		// is.
		int[] results = new int[request.requestedPermissions.length];
		// Granted in the shadow application as well, so later permission checks agree with the
		// answer.
		if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		else java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** Ends the run; the screens are singletons, so their open windows are closed for the next run. */
	void stop() {
		// Without a sprite layer the menus had nothing built to close.
		if (game.spriteLayer != null) {
			OptionMenu.reset(game);
			MainMenu.reset(game);
		}
		CreditScreen.instanceFor(game).step = 0;
		ResultDialog.instance(game).clearState();
		SpoonPickState.getInstance(game).pickPhase = 0;
		game.requestExit();
		try {
			// The wait is capped at 5 s; if the thread is still running, stop returns anyway.
			if (game.loopThread != null) game.loopThread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
