/*
 * Drives the room list (1400), the special rooms (2100), the gold spoon packs (4000) and the legal
 * notice page through taps and list presses, then checks spoons, cleared stages, the background
 * and what survives a restart. Each test boots its own GameHost to the idle garden and waits on
 * scene, step or state with runUntil, so every wait is bounded by run time.
 * BillingService.setPurchased makes the store report a product as bought, and @After clears it
 * along with the host and any local HTTP server, so nothing carries into the next test.
 */
package jp.co.cymevan.spoonpetatsume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.cymevan.spoonpetatsume.billing.BillingService;

/** Rooms (1400), special rooms (2100), gold spoons (4000) and the legal notice page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class PurchasesTest {
	private GameHost host;
	/**
	 * Only the legal notice test starts it, so it stays null elsewhere.
	 */
	private HttpServer server;

	@After
	public void stop() {
		if (host != null) host.stop();
		if (server != null) server.stop(0);
		// Without this, a product marked bought in one test would still be bought in the next.
		BillingService.clearPurchases();
	}

	/**
	 * Returns the host rather than setting the field, so a test that restarts does host.stop()
	 * then host = boot() itself.
	 */
	private GameHost boot() {
		GameHost h = new GameHost();
		// The condition uses the local h: on a restart the field still holds the stopped host
		// until this returns.
		assertTrue(h.runUntil(() -> h.game.currentScene == 300 && h.game.isIdle(), 30000, false));
		// The first-play guide (flags 1 and 2) is over (flag 10), so the whole menu is there.
		h.game.dataStore.clear(1);
		h.game.dataStore.clear(2);
		h.game.dataStore.set(10);
		return h;
	}

	private void inGarden() {
		// The extra 500 ms lets the garden's new buttons start taking taps.
		assertTrue(host.runUntil(() -> host.game.currentScene == 300 && host.game.isIdle(), 20000, false));
		host.run(500, false);
	}

	private void idleAt(int scene, int step) {
		assertTrue("scene " + scene + " step " + step, host.runUntil(
				() -> host.game.currentScene == scene && host.game.sceneStep == step && !host.game.isBusy(), 20000, false));
		// A new button fires only after a few frames.
		host.run(500, false);
	}

	/** A press held for a few frames, as a list needs to see the finger before it is lifted */
	private void press(int x, int y) {
		// Down and up share the same down time, and the up's event time of now + 150 matches the
		// 150 ms run between them.
		long now = SystemClock.uptimeMillis();
		host.game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		host.run(150, false);
		host.game.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void pressListEntry(int i) {
		// The entry's rect comes from the list returned by loadStage(0, 0), and the press lands at
		// its centre.
		Rect r = host.game.loadStage(0, 0).getItemRect(i, true);
		press(r.centerX(), r.centerY());
	}

	private void answerYes() {
		assertTrue(host.runUntil(() -> host.game.yesNoOpen, 5000, false));
		// The dialog's buttons need a few frames before sprite 62 reacts.
		host.run(300, false);
		host.tapSprite(62);
		assertTrue(host.runUntil(() -> !host.game.yesNoOpen, 5000, false));
	}

	private void closeMessage() {
		assertTrue(host.runUntil(() -> host.game.messageOpen, 5000, false));
		host.run(300, false);
		// Any tap closes the message; (320, 480) is simply a point on the screen.
		host.tap(320, 480);
		assertTrue(host.runUntil(() -> !host.game.messageOpen, 5000, false));
	}

	/** The menu's room entry (action 580, sprite 34) from the garden */
	private void openRooms() {
		inGarden();
		host.tapSprite(0);
		assertTrue(host.runUntil(() -> MainMenu.isOpen(host.game), 5000, false));
		host.run(500, false);
		host.tapSprite(34);
		idleAt(1400, 101);
	}

	@Test
	public void theHouseIsExpandedAndAnOwnedRoomBecomesTheGardenWithGoldSpoonsTheCouponHalvingTheRoom() {
		host = boot();
		// Sets gold to exactly 100 whatever the boot left, so the costs below can be checked as
		// plain subtractions.
		host.game.addPoints(100 - host.game.getGold());
		host.game.coins[15] = 1;
		openRooms();
		// Before the expansion the first entry (the expansion, 30 gold) is the only one that reacts.
		pressListEntry(0);
		answerYes();
		// rollChance() turning true is what this test takes as the expansion being done: 100 - 30
		// = 70 gold, with the coupon in coins[15] left unused.
		assertTrue(host.runUntil(() -> host.game.rollChance(), 3000, false));
		assertEquals(70, host.game.getGold());
		assertEquals(1, host.game.coins[15]);
		closeMessage();

		openRooms();
		// Room 1 costs 20; the coupon halves it and is used up.
		pressListEntry(1);
		answerYes();
		assertTrue(host.runUntil(() -> host.game.isStageCleared(1), 3000, false));
		assertEquals(60, host.game.getGold());
		assertEquals(0, host.game.coins[15]);
		closeMessage();
		// After the bought message, the second question moves into the room, which becomes
		// background 1 of the garden.
		answerYes();
		assertTrue(host.runUntil(() -> host.game.currentScene == 300, 10000, false));
		assertEquals(1, host.game.getCurrentBg());

		host.stop();
		// A fresh host: the room, the expansion and the 60 gold must come back from the save.
		host = boot();
		assertEquals(1, host.game.getCurrentBg());
		assertTrue(host.game.isStageCleared(1));
		assertTrue(host.game.rollChance());
		assertEquals(60, host.game.getGold());
	}

	@Test
	public void specialRoomsStayLockedWhileUnpaidRestoreFindsNothingAndAPurchaseOpensTheRoom() {
		host = boot();
		host.game.dataStore.set(50);
		// A store room the save says is had, but the store has no purchase of: it is taken back.
		host.game.dataStore.set(55);
		host.tapSprite(0);
		assertTrue(host.runUntil(() -> MainMenu.isOpen(host.game), 5000, false));
		host.run(500, false);
		host.tapSprite(48);
		idleAt(2100, 101);
		assertFalse(host.game.isStageCleared(5));
		assertEquals(0, host.game.loadStage(0, 0).itemCount);

		// Sprite 11 with a yes asks the store again; it still finds nothing, so the room stays
		// locked.
		host.tapSprite(11);
		answerYes();
		idleAt(2100, 101);
		assertFalse(host.game.isStageCleared(5));
		assertEquals(0, host.game.loadStage(0, 0).itemCount);

		// Once the store reports spoonpetatsume_11 as bought, the same request unlocks stage 5 and
		// gives the list its one entry.
		BillingService.setPurchased("spoonpetatsume_11");
		host.tapSprite(11);
		answerYes();
		idleAt(2100, 101);
		assertTrue(host.game.isStageCleared(5));
		assertEquals(1, host.game.loadStage(0, 0).itemCount);
		pressListEntry(0);
		answerYes();
		assertTrue(host.runUntil(() -> host.game.currentScene == 300, 10000, false));
		assertEquals(5, host.game.getCurrentBg());
	}

	private void enterGoldSpoons() {
		// Enters the gold spoon scene directly, without the menu; each entry is when the store's
		// purchases are granted.
		host.game.startPendingMove(4000, 0, 4);
		idleAt(4000, 101);
	}

	@Test
	public void goldSpoonPacksAreNotGrantedUnpaidAndAPurchaseSetByATestIsGrantedOnceAndConsumed() {
		host = boot();
		int gold = host.game.getGold();
		enterGoldSpoons();
		for (int i = 0; i < 4; i++) assertTrue(host.game.spriteLayer.used[20 + i]);
		assertEquals("¥120", host.game.audioPlayer.getPrice("spoonpetatsume_1"));

		// The store refuses the unpaid purchase: the message of a failed purchase (step 103) shows.
		host.tapSprite(20);
		assertTrue(host.runUntil(() -> host.game.sceneStep == 103 && host.game.messageOpen, 5000, false));
		// Result 1 follows the refused purchase, together with step 103 and its message.
		assertEquals(1, host.game.audioPlayer.getResult());
		closeMessage();
		assertEquals(gold, host.game.getGold());

		BillingService.setPurchased("spoonpetatsume_2");
		enterGoldSpoons();
		// spoonpetatsume_2 adds 120 gold on entry; entering again adds nothing, because the
		// purchase was consumed the first time.
		assertEquals(gold + 120, host.game.getGold());
		enterGoldSpoons();
		assertEquals(gold + 120, host.game.getGold());
	}

	@Test
	public void theLegalNoticeOpensInAWebViewOverTheGameAndClosesAndAPageThatCannotBeHadShowsTheFailure()
			throws Exception {
		// Port 0 lets the system pick a free loopback port; every path answers with the same small
		// page.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html><body>notice</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		host = boot();
		WebViewPanel panel = host.activity.webViewOverlay;
		ViewGroup content = host.activity.findViewById(android.R.id.content);
		// Closed before its view was ever built, the panel leaves the game up.
		panel.close();
		assertSame(host.game, content.getChildAt(0));
		panel.tokushouUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/tokushou.html";
		enterGoldSpoons();
		host.tapSprite(10);
		// While the page shows, the panel's container takes the game's place in the content view.
		assertTrue(host.runUntil(() -> panel.pageReady, 10000, false));
		assertSame(panel.container, content.getChildAt(0));
		assertEquals(panel.tokushouUrl, shadowOf(panel.webView).getLastLoadedUrl());

		// Closing puts the game back and returns to step 101 of 4000 with no message open.
		panel.closeButton.performClick();
		assertSame(host.game, content.getChildAt(0));
		idleAt(4000, 101);
		assertFalse(host.game.messageOpen);

		// The port is taken and then released at the end of the block, so nothing listens there
		// and the page load fails, which leads to step 210 with a message.
		try (ServerSocket closed = new ServerSocket(0)) {
			panel.tokushouUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/tokushou.html";
		}
		host.tapSprite(10);
		assertTrue(host.runUntil(() -> host.game.sceneStep == 210, 10000, false));
		assertTrue(panel.failed);
		assertTrue(host.game.messageOpen);
		assertSame(host.game, content.getChildAt(0));
	}

	@Test
	public void tooFewGoldSpoonsRefuseTheExpansionAndTheCouponHalvesRoomsButNotTheExpansion() {
		host = boot();
		host.game.addPoints(20 - host.game.getGold());
		openRooms();
		// 20 gold is below the expansion's 30, so the message shows at step 101, nothing is bought
		// and the gold stays 20.
		pressListEntry(0);
		answerYes();
		assertTrue(host.runUntil(() -> host.game.messageOpen, 5000, false));
		assertEquals(101, host.game.sceneStep);
		assertFalse(host.game.rollChance());
		assertEquals(20, host.game.getGold());

		// With 10 gold and the coupon, room 1 (20 halved to 10) can be paid but the expansion (30,
		// never halved) cannot.
		host.game.addPoints(10 - host.game.getGold());
		host.game.coins[15] = 1;
		assertTrue(host.game.canPlayStage(1));
		assertFalse(host.game.canPlayStage(0));
	}

	@Test
	public void eachRoomKeepsItsGoodsAcrossAChangeAndARestartWhileTheBowlsKeepTheirFood() {
		host = boot();
		host.game.dataStore.set(50);
		host.game.clearStageRecords(1);
		// Food 1 in bowl 0 and good 8 on table 3, both set in room 0.
		host.game.placedItems[0] = 1;
		host.game.placedItems[3] = 8;
		openRooms();
		pressListEntry(1);
		answerYes();
		assertTrue(host.runUntil(() -> host.game.currentScene == 300, 10000, false));
		assertEquals(1, host.game.getCurrentBg());
		// In room 1, table 3 starts empty while bowl 0 keeps its food.
		assertEquals(-1, host.game.placedItems[3]);
		assertEquals(1, host.game.placedItems[0]);

		host.stop();
		host = boot();
		assertEquals(1, host.game.getCurrentBg());
		// After a restart, row 0 of rankTable still holds room 0's good 8 on table 3.
		assertEquals(8, host.game.rankTable[0][3]);
		openRooms();
		pressListEntry(0);
		answerYes();
		assertTrue(host.runUntil(() -> host.game.currentScene == 300, 10000, false));
		assertEquals(0, host.game.getCurrentBg());
		// Back in room 0, table 3 gets its good 8 again.
		assertEquals(8, host.game.placedItems[3]);
		assertEquals(1, host.game.placedItems[0]);
	}
}
