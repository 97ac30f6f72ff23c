/*
 * Robolectric tests that run a real GameLoopView on its loop thread and check what its frames see.
 * Setup builds a GameActivity, wraps it in a RecordingView, sends surfaceCreated and then a
 * 640x960 surfaceChanged through the fake holder, and waits until more than two frames have run,
 * so every test starts with a live loop. RecordingView's onLogic logs, per frame, whether pointer
 * 0 had a click or drag pending. The tests push touches, sound fades or clip rects and then poll
 * until enough frames have passed. Teardown asks the loop to exit and joins its thread.
 */
package jp.co.cymevan.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GameLoopViewTest {

	/** Records what onLogic sees each frame. */
	static class RecordingView extends GameLoopView {
		/**
		 * Both lists are appended on the loop thread and read on the test thread, so every access
		 * takes the clicks monitor.
		 */
		final List<Boolean> clicks = new ArrayList<Boolean>();
		final List<Boolean> drags = new ArrayList<Boolean>();
		/**
		 * Volatile so the test thread's waitFor sees increments made on the loop thread; only
		 * onLogic writes it.
		 */
		volatile int frames;

		RecordingView(GameActivity activity) {
			super(activity);
		}

		@Override public void onLoad() { }
		@Override public void onUnload() { }
		@Override public void onLogic() {
			synchronized (clicks) {
				clicks.add(gameSystem.clickPending[0]);
				drags.add(gameSystem.dragPending[0]);
			}
			frames++;
		}
		@Override public void onDraw() { }
		@Override public void onPostDraw() { }
		@Override public void onFrameEnd() { }
	}

	private RecordingView view;

	@Before
	public void startLoop() {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		view = new RecordingView(activity);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 960);
		// More than two frames means the loop is running before the test sends any input.
		waitFor(() -> view.frames > 2);
	}

	@After
	public void stopLoop() throws InterruptedException {
		view.requestExit();
		// The join is bounded at 5 seconds, so a loop that never exits cannot hang the suite.
		view.loopThread.join(5000);
	}

	private static void waitFor(BooleanSupplier condition) {
		// A 10 second deadline; once it passes, assertTrue fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs work posted to the main looper while polling, since Robolectric does not run it
			// on its own.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private int count(List<Boolean> seen) {
		// Locks clicks even when counting drags, because both lists are written under that one
		// lock.
		synchronized (view.clicks) {
			int n = 0;
			for (boolean b : seen) if (b) n++;
			return n;
		}
	}

	@Test
	public void aTapIsSeenByExactlyOneFrameInGameCoordinates() {
		touch(MotionEvent.ACTION_DOWN, 200, 300);
		touch(MotionEvent.ACTION_UP, 200, 300);
		// Waits at least four more frames, so a click flag left set would show as a second true.
		int after = view.frames + 3;
		waitFor(() -> view.frames > after);
		assertEquals(1, count(view.clicks));
		assertEquals(0, count(view.drags));
		// With the surface at 640x960 the touch point comes through unchanged as 200, 300.
		assertEquals(200, view.gameSystem.clickX[0]);
		assertEquals(300, view.gameSystem.clickY[0]);

		touch(MotionEvent.ACTION_DOWN, 200, 300);
		// A 20 pixel move makes this press a drag, yet the test expects its release to count as a
		// click too: clicks reach 2 and drags 1.
		touch(MotionEvent.ACTION_MOVE, 220, 300);
		touch(MotionEvent.ACTION_UP, 220, 300);
		int later = view.frames + 3;
		waitFor(() -> view.frames > later);
		assertEquals(2, count(view.clicks));
		assertEquals(1, count(view.drags));
	}

	@Test
	public void aFadeStopsAtItsTargetAndAFadeOutToSilenceStopsTheMusic() {
		SoundPlayer player = view.getAudio();
		player.currentVolume = 0;
		player.fadeTo(50, 3);
		// volumeStep drops back to 0 once the fade is done.
		waitFor(() -> player.volumeStep == 0);
		assertEquals(50f, player.currentVolume, 0f);

		// A player in slot 0 and a current sound give the fade to silence some music to stop.
		player.players[0] = new MediaPlayer();
		player.currentSound = "bgm";
		player.fadeTo(0, 4);
		// The step is already set when fadeTo returns, before any frame runs.
		assertEquals(-25f, player.volumeStep, 0f);
		waitFor(() -> player.players[0] == null);
		assertNull(player.currentSound);
		assertEquals(0f, player.volumeStep, 0f);
	}

	@Test
	public void aNestedClipIsRestoredToTheOuterOne() {
		final int[] viewport = new int[4];
		GlCanvas canvas = new GlCanvas();
		// The proxy GL copies the four glViewport arguments into viewport and returns null for
		// every other call.
		canvas.initialize((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class }, (proxy, method, args) -> {
					if (method.getName().equals("glViewport")) {
						for (int i = 0; i < 4; i++) viewport[i] = (Integer) args[i];
					}
					return null;
				}), null);
		// Scale 1.2 with a letterbox of 53 at the top and bottom; 7 and 15 come back from float
		// pixels just under the whole number.
		canvas.setScreenSize(768, 1280, 640, 960);
		canvas.pushClipRect(10, 7, 15, 30);
		// Cloned because each clip call overwrites viewport.
		int[] outer = viewport.clone();
		canvas.pushClipRect(12, 10, 10, 20);
		canvas.restoreClip();
		// Restoring the inner clip must send exactly the outer viewport again.
		assertArrayEquals(outer, viewport);
	}
}
