package jp.co.cymevan.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	private static boolean down(GameActivity activity, int code) {
		return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private static boolean up(GameActivity activity, int code) {
		return activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void keysSetThePadMaskAndReleaseClearsTheHeldBit() {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// The activity's key handlers write into this pad's masks.
		activity.pad = new TouchManager(activity, 40);

		// Directions add up in the one-shot mask and in the held mask.
		assertTrue(down(activity, KeyEvent.KEYCODE_DPAD_UP));
		assertTrue(down(activity, KeyEvent.KEYCODE_DPAD_LEFT));
		// Up is 0x00020000 and left is 0x00010000, so both presses show in the mask.
		assertEquals(0x00020000 | 0x00010000, activity.pad.pressedKeys);
		assertTrue(activity.pad.dirty);

		// Back stands alone in the one-shot mask but the held directions stay held.
		assertTrue(down(activity, KeyEvent.KEYCODE_BACK));
		// Back replaces the one-shot mask instead of adding to it.
		assertEquals(0x01000000, activity.pad.pressedKeys);
		assertEquals(0x01000000 | 0x00020000 | 0x00010000, activity.pad.heldKeys);

		assertTrue(up(activity, KeyEvent.KEYCODE_DPAD_UP));
		assertTrue(up(activity, KeyEvent.KEYCODE_BACK));
		// Only up and back were released, so left is still held.
		assertEquals(0x00010000, activity.pad.heldKeys);

		// Menu and Enter are single keys too.
		down(activity, KeyEvent.KEYCODE_MENU);
		assertEquals(0x02000000, activity.pad.pressedKeys);
		down(activity, KeyEvent.KEYCODE_ENTER);
		// Enter replaces Menu in the one-shot mask.
		assertEquals(0x00100000, activity.pad.pressedKeys);

		// A key outside the pad is left to the default handling.
		int before = activity.pad.pressedKeys;
		// The handler returns false and leaves the mask unchanged.
		assertFalse(down(activity, KeyEvent.KEYCODE_A));
		assertEquals(before, activity.pad.pressedKeys);
	}
}
