/*
 * Unit tests of TouchManager and of engine and script classes that read its touch state: a save
 * and load round trip, the click slop, MapLayer's values before any map is loaded, a scrollbar
 * whose thumb fills the track, wrapText's page breaks, a Walker bar thumb and a ScriptRunner
 * sprite command. Each test builds its own TouchManager over the Robolectric application with 40
 * as its second argument, and feeds touches directly through onTouchDown, moveTouch and onTouchUp
 * rather than MotionEvents.
 */
package jp.co.cymevan.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.cymevan.script.ScriptReader;
import jp.co.cymevan.script.ScriptRunner;
import jp.co.cymevan.script.Walker;

@RunWith(RobolectricTestRunner.class)
public class TouchManagerTest {

	@Test
	public void saveDataComesBackThroughLoadDataAndAMissingFileStartsZeroed() {
		TouchManager manager = new TouchManager(RuntimeEnvironment.getApplication(), 40);
		byte[] data = new byte[3000];
		// The byte cast wraps i*7, giving varied bytes so a shifted or cut-short read fails the
		// compare.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		assertTrue(manager.saveData("game", data));
		byte[] read = new byte[3000];
		assertTrue(manager.loadData("game", read, false));
		assertArrayEquals(data, read);

		byte[] fresh = new byte[16];
		// A nonzero byte, so the zeroing checked below can be seen.
		fresh[3] = 9;
		// A missing file loaded with false reports failure.
		assertFalse(manager.loadData("none", fresh, false));
		// With true the same load succeeds and clears the buffer.
		assertTrue(manager.loadData("none", fresh, true));
		assertArrayEquals(new byte[16], fresh);
		// After that load, the test expects a plain load of the same name to succeed as well.
		assertTrue(manager.loadData("none", fresh, false));
	}

	@Test
	public void aReleaseIsAClickOnlyWithinTheSlop() {
		TouchManager manager = new TouchManager(RuntimeEnvironment.getApplication(), 40);
		manager.onTouchDown(0, 1, 100, 100);
		// A move of 30 by 20 from the down point: the test expects the release to count as both a
		// click and a drag.
		manager.moveTouch(0, 130, 120);
		manager.onTouchUp(0, 130, 120);
		assertTrue(manager.clicked[0]);
		assertTrue(manager.dragged[0]);

		manager.onTouchDown(1, 2, 100, 100);
		// A 100 pixel vertical move: no click, but it counts as a quick swipe.
		manager.moveTouch(1, 100, 200);
		manager.onTouchUp(1, 100, 200);
		assertFalse(manager.clicked[1]);
		assertTrue(manager.quickSwipe[1]);
	}

	@Test
	public void aMapLayerReadsZeroBeforeItsMapIsLoaded() {
		MapLayer layer = new MapLayer(new TouchManager(RuntimeEnvironment.getApplication(), 40));
		assertEquals(0, layer.getSpanA());
		assertEquals(0, layer.readFlag(0));
	}

	@Test
	public void aScrollbarWhoseThumbFillsTheTrackCanBeTouched() {
		TouchManager manager = new TouchManager(RuntimeEnvironment.getApplication(), 40);
		PageScroller list = new PageScroller(3, 1) {
			@Override public void onDrawEnd(int x, int y, int width) { }
			@Override public void onDrawStart(int x, int y, int width, int height) { }
		};
		// Three 40-high rows in a 1 by 1 grid.
		list.cellHeight = 40;
		list.setGrid(1, 1);
		for (int i = 0; i < 3; i++) list.addItem("row");
		list.attached = true;
		// Five pixels to the right of the content, where the scrollbar lies.
		manager.onTouchDown(0, 1, list.contentWidth + 5, 20);
		list.handleTouch(manager);
		// Touching the bar must not move the list.
		assertEquals(0, list.firstRow);
	}

	@Test
	public void aPageBreakGoesAtASentenceEnd() {
		String wrapped = TouchManager.wrapText("One. Two. Three. Four.", new GlCanvas());
		// The first sentence end becomes a page break (%w%c), the later ones line breaks (%r).
		assertEquals("One.%w%cTwo.%rThree.%rFour.", wrapped);
	}

	@Test
	public void aHorizontalBarThumbStaysWhereItWasDraggedOnceReleased() {
		TouchManager manager = new TouchManager(RuntimeEnvironment.getApplication(), 40);
		Walker walker = new Walker(manager, 0, 100, 100, 100, 400, 100, 0.95F);
		walker.enabled = true;
		// The bar is 300 wide, its thumb (50) runs over a length of 200.
		walker.probeW = 300;
		walker.probeH = 200;
		walker.probeBottom = 40;
		walker.stepSize = 50;
		// Pointer 0 goes down at x 10 and moves 60 to the right.
		manager.onTouchDown(0, 1, 10, 10);
		manager.moveTouch(0, 70, 10);
		walker.update();
		// The thumb follows the 60 pixel move.
		assertEquals(60, walker.posX);
		manager.onTouchUp(0, 70, 10);
		walker.update();
		// Releasing leaves the thumb where it was dragged.
		assertEquals(60, walker.posX);
	}

	@Test
	public void aSpriteCommandForALayerNotMadeYetLeavesTheNextCommandInPlace() {
		TouchManager manager = new TouchManager(RuntimeEnvironment.getApplication(), 40);
		ScriptRunner runner = new ScriptRunner(manager, new ScriptReader(new GlCanvas(), null), new int[8], new int[8], null) {
			{
				// Four sprite layers, all null, so layer 1 has not been made yet.
				sprites = new MapLayer[4];
			}
			@Override public boolean handleGameOpcode(int opcode) { return false; }
			@Override public void onCommand(String param1, String param2) { }
		};
		// 519 on layer 1 (none there) at (2, 3), pose 4, static; then 501 waits 7 frames, time 9.
		runner.slotCode[0] = new byte[] { 2, 7, 0, 1, 0, 2, 0, 3, 0, 4, 0, 1, -11, 0, 7, 0, 9, 0, 0 };
		// Marked loaded by hand, since no loadSlot call fills this slot.
		runner.slotLoaded[0] = true;
		assertTrue(runner.runSlot(0));
		// Reaching 501 with 7 and 9 shows the skipped 519 consumed exactly its own operands.
		assertEquals(7, runner.waitFrames);
		assertEquals(9, runner.targetTime);
	}
}
