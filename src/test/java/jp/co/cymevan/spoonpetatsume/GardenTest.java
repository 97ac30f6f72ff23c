package jp.co.cymevan.spoonpetatsume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Method;

import jp.co.cymevan.engine.GlCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class GardenTest {
	private GameHost host;
	private AlbumScene2 g;

	@After
	public void stop() {
		// The host is null when a test failed before creating one.
		if (host != null) host.stop();
	}

	/**
	 * Sends a single event, unlike GameHost.tap, so down, moves and up can be spaced apart.
	 */
	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		g.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The pet's visit begins at the garden's first drop point; the game's own thread seats it */
	private void onPoint(int pet) {
		g.nekoPositions[pet][0] = -1;
		g.nekoPositions[pet][1] = 0;
		g.startNeko(pet);
	}

	@Test
	public void feedingPutsAFoodThePlayerHasIntoTheBowl() {
		host = GameHost.inGarden();
		g = host.game;
		g.setBowlItem(0, 0, false);
		// The count at index 2 starts at 3; placing food 2 must leave it at 2.
		g.flagBytes[2] = 3;
		host.rebuildGarden();
		host.tapSprite(10);
		assertTrue(host.runUntil(() -> g.sceneStep == 201 && g.yesNoOpen, 3000, false));
		// A new button takes a few frames before it fires, so each window gets a wait before it is
		// tapped.
		host.run(500, false);
		host.tapSprite(3);
		// The wait lets the second tap on sprite 3 register as a separate tap.
		host.run(400, false);
		host.tapSprite(3);
		assertTrue(host.runUntil(() -> g.foodWindowItem == 2, 3000, false));
		host.tapSprite(62);
		assertTrue(host.runUntil(() -> g.placedItems[0] == 2, 5000, false));
		assertEquals(2, g.flagBytes[2]);

		// A food the player does not have: the message, then the shop.
		host.rebuildGarden();
		host.tapSprite(10);
		assertTrue(host.runUntil(() -> g.sceneStep == 201 && g.yesNoOpen, 3000, false));
		host.run(500, false);
		host.tapSprite(3);
		assertTrue(host.runUntil(() -> g.foodWindowItem == 3, 3000, false));
		host.tapSprite(62);
		assertTrue(host.runUntil(() -> g.messageOpen, 3000, false));
		assertTrue(host.runUntil(() -> g.currentScene == 700, 5000, false));
		// The bowl still holds food 2 from the first part, since the failed choice placed nothing.
		assertEquals(2, g.placedItems[0]);
	}

	@Test
	public void petsVisitWhileTheAppIsClosedEatTheFoodAndLeaveGifts() {
		host = GameHost.inGarden();
		g = host.game;
		g.setBowlItem(0, 3, false);
		g.placedItems[3] = 8;
		// Three hours before now: 3 * 3600 * 1000 = 10,800,000 ms of absence for visits to fill.
		g.nekoData[0] = AlbumScene2.currentTimeMs() - 3 * 3600 * 1000L;
		// Saved before stopping, because the next host starts from what was stored.
		g.saveGame(false);
		host.stop();

		host = new GameHost();
		g = host.game;
		assertTrue(host.runUntil(() -> g.currentScene == 300 && g.sceneStep == 101, 30000, false));
		int visits = 0;
		for (int p = 0; p < g.visitCounts.length; p++) visits += g.visitCounts[p];
		assertTrue("visits " + visits, visits > 0);
		// Either coins[9] grew or bowl 0 was emptied, shown as a negative entry.
		assertTrue(g.coins[9] > 0 || g.placedItems[0] < 0);
		assertTrue("gifts", g.giftCount > 0);
		int silver = g.getSilver();
		int gold = g.getGold();
		int giftSilver = g.giftEntries[0][2];
		int giftGold = g.giftEntries[0][3];
		// Receiving a gift adds exactly its silver and gold entries.
		g.receiveGift(0);
		assertEquals(silver + giftSilver, g.getSilver());
		assertEquals(gold + giftGold, g.getGold());
	}

	@Test
	public void theSpoonCarriesAPetToATable() {
		host = GameHost.inGarden();
		g = host.game;
		g.placedItems[3] = 8;
		onPoint(0);
		assertTrue(host.runUntil(() -> g.isNekoPresent(0), 5000, false));
		int slot = g.findNeko(0);
		host.rebuildGarden();
		ObjectLayer layer = g.spriteLayer;
		int bx = layer.drawX[6] + layer.drawW[6] / 2;
		int by = layer.drawY[6] + layer.drawH[6] / 2;
		touch(MotionEvent.ACTION_DOWN, bx, by);
		assertTrue(host.runUntil(() -> g.sceneStep == 301, 3000, false));
		touch(MotionEvent.ACTION_MOVE, bx - 10, by);
		host.run(300, false);
		// The offset from the spoon to its bowl point; moving by target minus offset puts the
		// bowl, not the spoon, on the target.
		int dx = g.getSpoonBowlX() - g.spoon.getX();
		int dy = g.getSpoonBowlY() - g.spoon.getY();
		int px = g.toScreenX(g.nekos[slot].getX());
		// The point aimed at is 20 px above the pet's screen position.
		int py = g.toScreenY(g.nekos[slot].getY()) - 20;
		touch(MotionEvent.ACTION_MOVE, px - dx, py - dy);
		assertTrue(host.runUntil(() -> g.spoonQueue.count == 1, 3000, false));
		int target = -1;
		// Searches ids 20 to 34 for the first used item of value 3; the pet must end at position 3
		// below.
		for (int id = 20; id < 35 && target < 0; id++) {
			if (layer.used[id] && layer.getValue(id) == 3) target = id;
		}
		assertTrue(target >= 0);
		// Only x has the garden's scroll taken off; y is used as it is.
		int tx = layer.originX[target] + layer.width[target] / 2 - g.scrollX;
		int ty = layer.originY[target] + layer.height[target] / 2;
		touch(MotionEvent.ACTION_MOVE, tx - dx, ty - dy);
		host.run(300, false);
		touch(MotionEvent.ACTION_UP, tx - dx, ty - dy);
		assertTrue(host.runUntil(() -> g.nekoPositions[0][0] == 3, 8000, false));
		assertTrue(host.runUntil(() -> g.sceneStep == 101, 8000, false));
	}

	@Test
	public void theMenuOpensItsEntriesAndSubmenusAndCloses() {
		host = GameHost.inGarden();
		g = host.game;
		host.tapSprite(0);
		assertTrue(host.runUntil(() -> MainMenu.isOpen(g) && g.spriteLayer.used[31], 3000, false));
		host.run(500, false);
		host.tapSprite(30);
		assertTrue(host.runUntil(() -> MainMenu.isSubMenuOpen(g) && g.spriteLayer.used[40], 3000, false));
		host.run(500, false);
		host.tapSprite(1);
		assertTrue(host.runUntil(() -> !MainMenu.isSubMenuOpen(g), 3000, false));
		host.run(500, false);
		host.tapSprite(1);
		assertTrue(host.runUntil(() -> !MainMenu.isOpen(g) && g.sceneStep == 101, 3000, false));
		host.run(500, false);
		host.tapSprite(0);
		assertTrue(host.runUntil(() -> MainMenu.isOpen(g) && g.spriteLayer.used[31], 3000, false));
		host.run(500, false);
		host.tapSprite(31);
		assertTrue(host.runUntil(() -> g.currentScene == 700, 5000, false));
	}

	@Test
	public void duringTheGuideTheMenuOffersOnlyItsStep() {
		host = GameHost.inGarden();
		g = host.game;
		g.dataStore.set(3);
		MainMenu.showMenu(g, 90);
		// During this guide step only entries 32 and 36 of 30 to 38 may be active.
		for (int k = 0; k < 9; k++) assertEquals(k == 2 || k == 6, g.spriteLayer.active[30 + k]);
		assertFalse(g.spriteLayer.used[5]);
		MainMenu.reset(g);
		// Clearing 3 and 10 and setting 1 puts the guide back at the step where the menu is to be
		// opened.
		g.dataStore.clear(3);
		g.dataStore.clear(10);
		g.dataStore.set(1);
		host.rebuildGarden();
		// The guide's "menu opened" step is saved at once, like its other steps.
		host.tapSprite(0);
		assertTrue(host.runUntil(() -> g.dataStore.isSet(2), 3000, false));
		// A fresh host shows that flag 2 reached storage, not just memory.
		host.stop();
		host = new GameHost();
		g = host.game;
		assertTrue(host.runUntil(() -> g.currentScene == 300, 30000, false));
		assertTrue(g.dataStore.isSet(2) && !g.dataStore.isSet(1));
	}

	@Test
	public void aTicketBubbleWithNoAdGivesTheHouseLinkAndTheSpoon() throws Exception {
		host = GameHost.inGarden();
		g = host.game;
		g.nekoData[5] = 0;
		host.rebuildGarden();
		// The bubble's position comes from private methods, so reflection is used; the extra 10 px
		// lands the tap inside it.
		Method slotX = PetScene.class.getDeclaredMethod("getSlotX", int.class);
		Method slotY = PetScene.class.getDeclaredMethod("getSlotY", int.class);
		slotX.setAccessible(true);
		slotY.setAccessible(true);
		PetScene scene = PetScene.getInstance(g);
		assertTrue(scene.advertSlotVisible[0]);
		int silver = g.getSilver();
		host.tap((Integer) slotX.invoke(scene, 0) + 10, (Integer) slotY.invoke(scene, 0) + 10);
		assertTrue(host.runUntil(() -> g.yesNoOpen, 3000, false));
		host.run(500, false);
		host.tapSprite(62);
		assertTrue(host.runUntil(() -> g.spriteLayer.used[59], 3000, false));
		host.run(500, false);
		host.tapSprite(59);
		assertTrue(host.runUntil(() -> g.sceneStep == 605, 3000, false));
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.studio.example", intent.getDataString());
		host.run(500, false);
		host.tapSprite(14);
		assertTrue(host.runUntil(() -> g.sceneStep == 101, 3000, false));
		// Taking the spoon adds exactly one silver.
		assertEquals(silver + 1, g.getSilver());
		assertFalse(scene.advertSlotVisible[0]);
	}

	@Test
	public void thePetsFlyerInTheMenuFallsBackToTheHouseLink() {
		host = GameHost.inGarden();
		g = host.game;
		// The menu does not always hold sprite 46, so it is opened again, up to 30 times, until it
		// does.
		for (int i = 0; i < 30 && !g.spriteLayer.used[46]; i++) {
			MainMenu.reset(g);
			MainMenu.showMenu(g, 90);
		}
		assertTrue(g.spriteLayer.used[46]);
		g.sceneStep = 1000;
		host.run(500, false);
		host.tapSprite(46);
		assertTrue(host.runUntil(() -> g.yesNoOpen, 3000, false));
		host.run(500, false);
		host.tapSprite(62);
		assertTrue(host.runUntil(() -> g.spriteLayer.used[59], 3000, false));
		host.run(500, false);
		host.tapSprite(59);
		assertTrue(host.runUntil(() -> !g.spriteLayer.used[59], 3000, false));
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals("http://www.game-studio.example", intent.getDataString());
	}

	@Test
	public void backInTheGardenAsksToQuitAndYesEndsTheApp() {
		host = GameHost.inGarden();
		g = host.game;
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.runUntil(() -> g.yesNoOpen, 3000, false));
		host.run(500, false);
		host.tapSprite(62);
		assertTrue(host.runUntil(() -> host.activity.isFinishing(), 5000, false));
	}

	@Test
	public void theMenuKeyOpensTheMenuThroughThePadMask() {
		host = GameHost.inGarden();
		g = host.game;
		host.key(KeyEvent.KEYCODE_MENU);
		assertTrue(host.runUntil(() -> MainMenu.isOpen(g), 3000, false));
		host.run(500, false);
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.runUntil(() -> !MainMenu.isOpen(g), 3000, false));
	}

	@Test
	public void theGardenComesBackAfterARestart() {
		host = GameHost.inGarden();
		g = host.game;
		g.setBowlItem(7, 2, false);
		g.placedItems[3] = 9;
		onPoint(1);
		g.coins[12] = 3;
		g.setSilver(77);
		g.addPoints(5);
		g.saveGame(false);
		host.stop();

		host = new GameHost();
		g = host.game;
		assertTrue(host.runUntil(() -> g.currentScene == 300, 30000, false));
		assertEquals(2, g.placedItems[7]);
		assertEquals(9, g.placedItems[3]);
		assertTrue(g.nekoExists[1]);
		assertEquals(3, g.coins[12]);
		assertEquals(77, g.getSilver());
		assertEquals(5, g.getGold());
	}

	@Test
	public void theSpriteLayerLeavesOutAHiddenButtonAndDrawsOneWithNoImage() {
		host = new GameHost();
		g = host.game;
		assertTrue(host.runUntil(() -> g.currentScene == 300, 30000, false));
		// The game's own thread draws no more while the layer is drawn here.
		g.paused = true;
		// The layer is drawn here only after the game's thread reports it has stopped.
		assertTrue(host.runUntil(() -> !g.started, 5000, false));
		ObjectLayer layer = g.spriteLayer;
		GlCanvas canvas = layer.canvas;
		// After the reset only the two objects set up below are drawn.
		layer.reset();
		// Touch image 1001 hides the button; its label would set the paint's colour if drawn.
		layer.setObject(1, 192, 1001, 10, 10, 0, 0, 0, 0);
		layer.labels[1] = "x";
		layer.textColors[1] = 0xff102030;
		// A button whose image number is none: no image to draw.
		layer.setObject(2, 192, -1, 10, 100, 0, 0, 0, 0);
		g.setButtonImage(2, -1);
		canvas.paint.setColor(0xff000000);
		layer.drawLayerItems(layer.getLayer());
		// The paint keeps its colour, so neither the hidden label nor the imageless button changed
		// it.
		assertEquals(0xff000000, canvas.paint.getColor());
	}
}
