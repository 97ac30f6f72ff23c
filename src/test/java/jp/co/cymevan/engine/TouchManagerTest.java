package jp.co.cymevan.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchManagerTest {

	@Test
	public void saveDataComesBackThroughLoadDataAndAMissingFileStartsZeroed() {
		TouchManager manager = new TouchManager(RuntimeEnvironment.getApplication(), 40);
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		assertTrue(manager.saveData("game", data));
		byte[] read = new byte[3000];
		assertTrue(manager.loadData("game", read, false));
		assertArrayEquals(data, read);

		byte[] fresh = new byte[16];
		fresh[3] = 9;
		assertFalse(manager.loadData("none", fresh, false));
		assertTrue(manager.loadData("none", fresh, true));
		assertArrayEquals(new byte[16], fresh);
		assertTrue(manager.loadData("none", fresh, false));
	}

	@Test
	public void aReleaseIsAClickOnlyWithinTheSlop() {
		TouchManager manager = new TouchManager(RuntimeEnvironment.getApplication(), 40);
		manager.onTouchDown(0, 1, 100, 100);
		manager.moveTouch(0, 130, 120);
		manager.onTouchUp(0, 130, 120);
		assertTrue(manager.clicked[0]);
		assertTrue(manager.dragged[0]);

		manager.onTouchDown(1, 2, 100, 100);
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
			@Override public void onItemChanged(int x, int y, int width) { }
			@Override public void onItemPlaced(int x, int y, int width, int height) { }
		};
		list.cellHeight = 40;
		list.setGrid(1, 1);
		for (int i = 0; i < 3; i++) list.addItem("row");
		list.attached = true;
		manager.onTouchDown(0, 1, list.contentWidth + 5, 20);
		list.handleTouch(manager);
		assertEquals(0, list.firstRow);
	}

	@Test
	public void aPageBreakGoesAtASentenceEnd() {
		String wrapped = TouchManager.wrapText("One. Two. Three. Four.", new GlCanvas());
		assertEquals("One.%w%cTwo.%rThree.%rFour.", wrapped);
	}
}
