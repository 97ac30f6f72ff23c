/*
 * Plays the options, the safe-mode lock, the credits and the info board through the menu, starting
 * each test in the garden from GameHost.inGarden(). Sliders are found by reflection on
 * OptionMenu's static instance and dragged with down, move and up events, while buttons are tapped
 * as sprites. The first test stops the host and boots a new one to check that volumes, camera,
 * quality and language came back from the save.
 */
package jp.co.cymevan.spoonpetatsume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class SettingsTest {
	private GameHost host;
	/**
	 * Shortcut for host.game; it must be set again whenever a new host is made.
	 */
	private AlbumScene2 g;

	@After
	public void stop() {
		if (host != null) host.stop();
	}

	/** Opens the menu and taps entry id once it shows. */
	private void menuEntry(int id) {
		// The menu button is only tapped while the menu is shut; an open menu goes straight to the
		// entry.
		if (!MainMenu.isOpen(g)) {
			host.tapSprite(0);
			// Sprite 31 in use is taken as the sign the menu's entries are built.
			assertTrue(host.runUntil(() -> MainMenu.isOpen(g) && g.spriteLayer.used[31], 3000, false));
			host.run(500, false);
		}
		host.tapSprite(id);
	}

	private void openOptions() {
		menuEntry(36);
		// The options are ready once sprite 52 is in use.
		assertTrue(host.runUntil(() -> OptionMenu.isActiveFor(g) && g.spriteLayer.used[52], 3000, false));
		host.run(500, false);
	}

	/**
	 * Reads the int[] held in the named field of OptionMenu's static instance; an unknown name
	 * throws NoSuchFieldException.
	 */
	private int[] slider(String name) throws Exception {
		Field instance = OptionMenu.class.getDeclaredField("instance");
		Field field = OptionMenu.class.getDeclaredField(name);
		instance.setAccessible(true);
		field.setAccessible(true);
		return (int[]) field.get(instance.get(null));
	}

	/**
	 * Presses at the knob (slider[0] + slider[4]) on the vertical middle and drags to fraction
	 * percent of the width: left 100, width 400 and fraction 40 end at 100 + 400 * 40 / 100 = 260.
	 */
	private void slide(int[] slider, int fraction) {
		long now = SystemClock.uptimeMillis();
		int y = slider[1] + slider[3] / 2;
		g.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider[0] + slider[4], y, 0));
		host.run(200, false);
		g.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, slider[0] + slider[2] * fraction / 100, y, 0));
		host.run(300, false);
		g.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slider[0] + slider[2] * fraction / 100, y, 0));
		host.run(300, false);
	}

	@Test
	public void theOptionsSetTheVolumesCameraQualityAndLanguageAndSaveThem() throws Exception {
		host = GameHost.inGarden();
		g = host.game;
		openOptions();
		slide(slider("bgmSlider"), 40);
		// The delta of 2 absorbs rounding from pixel to volume.
		assertEquals(40, g.coins[3], 2);
		slide(slider("seSlider"), 70);
		assertEquals(70, g.coins[2], 2);
		// The effect volume reaches the audio at once, not only after a save.
		assertEquals(g.coins[2], g.audio.effectVolume);
		host.tapSprite(54);
		assertTrue(host.runUntil(() -> g.coins[20] == 2, 3000, false));
		// Taken before the tap so the change can be asserted now and after the restart.
		int quality = g.coins[16];
		host.run(300, false);
		host.tapSprite(50);
		assertTrue(host.runUntil(() -> g.coins[16] != quality, 3000, false));
		host.run(300, false);
		host.tapSprite(57);
		assertTrue(host.runUntil(() -> g.languageId == 2, 3000, false));
		assertEquals("Low quality mode", g.localize("低画質モード"));
		host.run(300, false);
		host.tapSprite(1);
		assertTrue(host.runUntil(() -> !OptionMenu.isActiveFor(g), 3000, false));
		// Read after the options close; the new host must boot with the same value.
		int bgm = g.coins[3];
		host.stop();

		// A plain new host, not inGarden(), so that only the boot to the garden runs before the
		// checks.
		host = new GameHost();
		g = host.game;
		assertTrue(host.runUntil(() -> g.currentScene == 300, 30000, false));
		assertEquals(bgm, g.coins[3]);
		assertEquals(2, g.coins[20]);
		assertNotEquals(quality, g.coins[16]);
		assertEquals(2, g.languageId);
	}

	@Test
	public void safeModeLocksTheGameAfterTenMinutesUntilItIsTurnedOff() throws Exception {
		host = GameHost.inGarden();
		g = host.game;
		openOptions();
		int[] dial = slider("dialSlider");
		// Dragging the dial fully right asks a question; a yes sets nekoData[1] above zero and
		// shows a message.
		slide(dial, 100);
		assertTrue(host.runUntil(() -> g.yesNoOpen, 3000, false));
		host.run(500, false);
		host.tapSprite(62);
		assertTrue(host.runUntil(() -> g.nekoData[1] > 0 && g.messageOpen, 3000, false));
		host.tap(320, 480);
		host.run(500, false);
		host.tapSprite(1);
		assertTrue(host.runUntil(() -> !OptionMenu.isActiveFor(g), 3000, false));
		assertTrue(g.currentScene == 300);
		// Moves the start time back 11 minutes, one past the ten-minute limit, so the lock scene
		// 1700 follows within a few frames.
		g.nekoData[1] = AlbumScene2.currentTimeMs() - 11 * 60 * 1000L;
		assertTrue("scene " + g.currentScene + " step " + g.sceneStep + " timer " + OptionMenu.isIdleTimeoutStrict(g), host.runUntil(() -> g.currentScene == 1700 && g.sceneStep == 101, 8000, false));

		// On the lock screen only the settings are open in the menu.
		host.run(500, false);
		host.tapSprite(0);
		assertTrue(host.runUntil(() -> MainMenu.isOpen(g) && g.spriteLayer.used[36], 3000, false));
		// Of the nine entries 30 to 38, only 36, the settings, is active on the lock screen.
		for (int k = 0; k < 9; k++) assertEquals(k == 6, g.spriteLayer.active[30 + k]);
		host.run(500, false);
		host.tapSprite(36);
		assertTrue(host.runUntil(() -> OptionMenu.isActiveFor(g) && g.spriteLayer.used[52], 3000, false));
		host.run(500, false);
		int[] lockDial = slider("dialSlider");
		long now = SystemClock.uptimeMillis();
		int y = lockDial[1] + lockDial[3] / 2;
		g.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, lockDial[0] + lockDial[4], y, 0));
		host.run(200, false);
		// Dragging the dial back to its left edge turns safe mode off, which clears nekoData[1] to
		// 0.
		g.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, lockDial[0], y, 0));
		host.run(300, false);
		g.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, lockDial[0], y, 0));
		assertTrue(host.runUntil(() -> g.nekoData[1] == 0, 3000, false));
		host.run(300, false);
		host.tapSprite(1);
		assertTrue(host.runUntil(() -> g.currentScene == 300, 8000, false));
	}

	@Test
	public void theCreditsOpenFromTheMenuAndClose() {
		host = GameHost.inGarden();
		g = host.game;
		// Entry 35 opens a sub-menu; its sprite 42 starts the credits and sprite 1 closes them.
		menuEntry(35);
		assertTrue(host.runUntil(() -> MainMenu.isSubMenuOpen(g) && g.spriteLayer.used[42], 3000, false));
		host.run(500, false);
		host.tapSprite(42);
		assertTrue(host.runUntil(() -> CreditScreen.isRunning(g), 3000, false));
		host.run(500, false);
		host.tapSprite(1);
		assertTrue(host.runUntil(() -> !CreditScreen.isRunning(g), 3000, false));
	}

	/** Opens the info board from the current scene's menu and taps its area for the given action */
	private void boardArea(int action) {
		menuEntry(49);
		assertTrue(host.runUntil(() -> ResultDialog.isBusy(g) && g.spriteLayer.used[1], 3000, false));
		host.run(500, false);
		ItemSlotTable areas = g.infoAreas;
		int board = 0;
		// Takes the last area whose kind matches action; with no match, area 0 is tapped.
		for (int i = 0; i < areas.size; i++) if (areas.areaKinds[i] == action) board = i;
		// The image is centred on screen, so the tap is its centred left edge plus the area's left
		// plus half its width: image left 40, area left 100 and width 200 give 240.
		int x = g.centeredLeft(g.getInfoImage().imageWidth) + areas.areaLefts[board] + areas.areaWidths[board] / 2;
		int y = g.centeredTop(g.getInfoImage().imageHeight) + areas.areaTops[board] + areas.areaHeights[board] / 2;
		host.tap(x, y);
	}

	@Test
	public void theInfoBoardsAreasLeadToTheirScenes() {
		host = GameHost.inGarden();
		g = host.game;
		// Area kind 1 leads to the shop (700), and kind 5, tapped from the shop's own menu, leads
		// to 1900.
		boardArea(1);
		assertTrue(host.runUntil(() -> g.currentScene == 700 && g.sceneStep == 101, 5000, false));
		host.run(500, false);
		// From another screen's menu, the screen left behind does not undo the move.
		boardArea(5);
		assertTrue(host.runUntil(() -> g.currentScene == 1900, 5000, false));
	}
}
