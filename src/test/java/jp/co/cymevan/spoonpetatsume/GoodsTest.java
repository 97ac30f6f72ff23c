package jp.co.cymevan.spoonpetatsume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The goods: the shop (700), the goods shelf (800), placing goods (900) and the gifts (1100),
 * each run through GActivity from the garden or the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class GoodsTest {
	/**
	 * Stopped after every test in stop(); boot() replaces it at the start of each one.
	 */
	private GameHost host;

	@After
	public void stop() {
		if (host != null) host.stop();
	}

	/** Boots to the garden, past the lessons, with the given spoons. */
	private AlbumScene2 boot(int silver, int gold) {
		host = new GameHost();
		// Scene 300 at step 101 is the garden waiting for input; everything below changes state
		// only once it is there.
		assertTrue(host.runUntil(() -> host.game.currentScene == 300 && host.game.sceneStep == 101, 30000, false));
		AlbumScene2 game = host.game;
		// Flags 1 to 8 cleared and 10 set: the lessons are over, so no lesson takes over a scene
		// these tests open.
		for (int flag = 1; flag <= 8; flag++) game.dataStore.clear(flag);
		game.dataStore.set(10);
		// No info window when the garden builds its buttons again.
		game.adWatched = true;
		PetScene.getInstance(game).advertReady = false;
		game.setSilver(silver);
		game.coins[1] = gold;
		return game;
	}

	/** Taps sprite id once its button takes taps (a new button fires only after a few frames). */
	private void tapSprite(int id) {
		// The 500 ms let a button that was just built start taking taps.
		host.run(500, false);
		ObjectLayer layer = host.game.spriteLayer;
		assertTrue("sprite " + id, layer.used[id]);
		// Taps the centre of the sprite's drawn rectangle.
		host.tap(layer.drawX[id] + layer.drawW[id] / 2, layer.drawY[id] + layer.drawH[id] / 2);
	}

	/** The menu's entry firing action, opened from the menu button. */
	private void openFromMenu(int action, int scene) {
		tapSprite(0);
		assertTrue(host.runUntil(() -> MainMenu.isOpen(host.game), 5000, false));
		int id = -1;
		// The last of menu sprites 30 to 38 whose code matches wins; with no match, id stays -1
		// and tapSprite(-1) throws on used[-1].
		for (int i = 30; i <= 38; i++) if (host.game.spriteLayer.used[i] && host.game.spriteLayer.code[i] == action) id = i;
		tapSprite(id);
		assertTrue(host.runUntil(() -> host.game.currentScene == scene && host.game.sceneStep == 101, 10000, false));
	}

	/** Taps a page card twice (choose, then take) */
	private void takeCard(int slot) {
		// The first tap only chooses the card; the second takes it.
		tapSprite(20 + slot);
		tapSprite(20 + slot);
	}

	private void answerYes() {
		assertTrue(host.runUntil(() -> host.game.yesNoOpen, 5000, false));
		// Sprite 62 is the yes button of the yes/no window.
		tapSprite(62);
		assertTrue(host.runUntil(() -> !host.game.yesNoOpen, 5000, false));
	}

	/** The save read back into the game, once the frame that saved it is over */
	private void reload() {
		host.run(300, false);
		// loadSaveData must report success, or the fields below would still hold the test's own
		// values.
		assertTrue(host.game.loadSaveData(false));
	}

	/** From the shop's first page back to its last: the tea cup (item 8, 30 silver) is its 2nd card, the jug (item 12, 5 gold) its 4th. */
	private void toLastShopPage() {
		// Sprite 2 pages backwards, so from page 0 it wraps to the last page, row 2. scrollOffset
		// 0 means the slide is over.
		tapSprite(2);
		assertTrue(host.runUntil(() -> host.game.currentRow == 2 && host.game.scrollOffset == 0, 5000, false));
		// Pages hold four cards, so card 1 of row 2 is index 2*4+1 = 9 and card 3 is 2*4+3 = 11.
		// cellOffsetY holds the item number.
		assertEquals(8, host.game.cellOffsetY[host.game.shopIndices[9]]);
		assertEquals(12, host.game.cellOffsetY[host.game.shopIndices[11]]);
	}

	/** The purchase's stamp comes down, then its message, which a tap closes. */
	private void closePurchaseMessage() {
		assertTrue(host.runUntil(() -> host.game.messageOpen, 5000, false));
		// Any tap closes the message; step 101 is the shop taking input again.
		host.tap(320, 480);
		assertTrue(host.runUntil(() -> host.game.sceneStep == 101, 5000, false));
	}

	@Test
	public void theShopSellsGoodsAndFoodsForSpoonsAndTheyAreKept() {
		AlbumScene2 game = boot(100, 10);
		openFromMenu(30, 700);
		// The first card: the cat food (item 1), 5 for 10 silver spoons.
		assertEquals(0, game.currentRow);
		assertEquals(1, game.cellOffsetY[game.shopIndices[0]]);
		takeCard(0);
		answerYes();
		// flagBytes holds each food's stock: the pack brings item 1 from 0 to 5.
		assertTrue(host.runUntil(() -> game.flagBytes[1] == 5, 5000, false));
		// 100 - 10 = 90 silver.
		assertEquals(90, game.getSilver());
		assertTrue(host.runUntil(() -> game.sceneStep == 101, 5000, false));

		toLastShopPage();
		takeCard(1);
		answerYes();
		// A good reads 100 once owned. 90 - 30 = 60 silver.
		assertTrue(host.runUntil(() -> game.flagBytes[8] == 100, 5000, false));
		assertEquals(60, game.getSilver());
		closePurchaseMessage();
		takeCard(3);
		answerYes();
		assertTrue(host.runUntil(() -> game.flagBytes[12] == 100, 5000, false));
		// 10 - 5 = 5 gold.
		assertEquals(5, game.getGold());
		closePurchaseMessage();

		// Bought and saved.
		game.flagBytes[8] = 0;
		game.flagBytes[1] = 0;
		game.setSilver(0);
		reload();
		assertEquals(100, game.flagBytes[8]);
		assertEquals(100, game.flagBytes[12]);
		assertEquals(5, game.flagBytes[1]);
		assertEquals(60, game.getSilver());
		assertEquals(5, game.getGold());
	}

	@Test
	public void withoutEnoughSpoonsTheShopSaysSoAndSellsNothing() {
		// 20 silver is under the cup's 30, and 0 gold is under the jug's 5.
		AlbumScene2 game = boot(20, 0);
		openFromMenu(30, 700);
		toLastShopPage();
		takeCard(1); // the tea cup, 30 silver
		answerYes();
		assertTrue(host.runUntil(() -> game.messageOpen, 5000, false));
		assertEquals(0, game.flagBytes[8]);
		assertEquals(20, game.getSilver());
		host.tap(320, 480);
		assertTrue(host.runUntil(() -> game.sceneStep == 101, 5000, false));
		takeCard(3); // the jug, 5 gold
		answerYes();
		assertTrue(host.runUntil(() -> game.messageOpen, 5000, false));
		assertEquals(0, game.flagBytes[12]);
		assertEquals(0, game.getGold());
	}

	@Test
	public void aGoodOwnedIsNotSoldAgainAndThePurchaseButtonLeadsToBuyingGoldSpoons() {
		AlbumScene2 game = boot(100, 0);
		// Item 8 is owned before the shop opens, so its card must raise no yes/no and take no
		// silver.
		game.setItem(8);
		openFromMenu(30, 700);
		toLastShopPage();
		takeCard(1);
		host.run(500, false);
		assertFalse(game.yesNoOpen);
		assertEquals(101, game.sceneStep);
		assertEquals(100, game.getSilver());
		// Sprite 10 is the purchase button; 4000 is the gold spoon scene.
		tapSprite(10);
		assertTrue(host.runUntil(() -> game.currentScene == 4000, 5000, false));
	}

	@Test
	public void theGoodsShelfShowsWhatIsOwnedByPagesAndPutsAPlacedGoodAway() {
		AlbumScene2 game = boot(0, 0);
		game.setItem(8);
		game.setItem(9);
		game.placedItems[3] = 9;
		// Saved so the save already matches the shelf's starting state.
		game.saveGame(false);
		openFromMenu(50, 800);
		// The foods (0 to 7) and the two goods: three pages of four.
		assertEquals(3, game.rowCount);
		assertTrue(game.placedInGarden[9]);
		assertFalse(game.placedInGarden[8]);
		// Back from the first page to the last, where the goods are.
		tapSprite(2);
		assertTrue(host.runUntil(() -> game.currentRow == 2 && game.scrollOffset == 0, 5000, false));
		takeCard(1); // the mug (item 9), placed on table 3
		answerYes();
		assertTrue(host.runUntil(() -> !game.placedInGarden[9], 5000, false));
		assertEquals(-1, game.placedItems[3]);
		// The slot is put back in memory only; the reload must bring back -1, which proves the
		// removal was saved while the mug stayed owned.
		host.run(300, false);
		game.placedItems[3] = 9;
		reload();
		assertEquals(-1, game.placedItems[3]);
		assertEquals(100, game.flagBytes[9]);

		// The other good goes to be placed.
		takeCard(0);
		assertTrue(host.runUntil(() -> game.currentScene == 900, 5000, false));
		assertEquals(8, game.pendingItem);
	}

	@Test
	public void aPlacedGoodStandsOnAFreeSpotOfTheGardenAndPetsComeToIt() {
		AlbumScene2 game = boot(0, 0);
		game.setItem(8);
		game.placedItems[0] = 0; // kibble in the first bowl
		game.saveGame(false);
		openFromMenu(50, 800);
		tapSprite(2);
		assertTrue(host.runUntil(() -> game.currentRow == 2 && game.scrollOffset == 0, 5000, false));
		takeCard(0); // the tea cup
		assertTrue(host.runUntil(() -> game.currentScene == 900 && game.sceneStep == 101, 5000, false));
		// A button on each free spot of the house's part, none on the bowls.
		assertEquals(List.of(1, 2, 3, 4, 5, 6), placementSpots(game));
		tapSprite(placementButton(game, 6));
		assertTrue(host.runUntil(() -> game.currentScene == 800, 5000, false));
		assertEquals(8, game.placedItems[6]);
		assertTrue(game.placedInGarden[8]);
		host.run(300, false);
		// Cleared in memory only, so a value of 8 after the reload comes from the save.
		game.placedItems[6] = -1;
		reload();
		assertEquals(8, game.placedItems[6]);
		assertTrue(game.getTableAnime(6) != null);

		// Pets come to it: an hour of the garden, caught up.
		game.nekoData[0] = AlbumScene2.currentTimeMs() - 60L * 60 * 1000;
		game.updateActivePets();
		boolean used = false;
		// Either a gift that names item 8 or a pet standing at table 6 counts as the good having
		// been used.
		for (int i = 0; i < game.giftCount; i++) used |= game.giftEntries[i][1] == 8;
		for (int p = 0; p < AlbumScene2.PET_MAX; p++) used |= game.nekoExists[p] && game.nekoPositions[p][0] == 6;
		assertTrue(used);
	}

	@Test
	public void giftsAreTakenOneAtATimeOrAllAndTheSpoonsAreKept() {
		AlbumScene2 game = boot(10, 1);
		// Per entry, index 1 is an item (-1 for none), 2 is silver and 3 is gold. The newest entry
		// is last: taking it gives 10 + 3 = 13 silver, then the rest add 2 silver and 1 gold, for
		// 15 and 2.
		short[][] gifts = { { 0, 8, 2, 0 }, { 1, 9, 0, 1 }, { 2, -1, 3, 0 } };
		// Cloned so the game's entries are not this array's rows.
		for (int i = 0; i < gifts.length; i++) game.giftEntries[i] = gifts[i].clone();
		game.giftCount = gifts.length;
		// The garden shows its gifts button once it builds its buttons again.
		game.startPendingMove(300, 100, 0);
		assertTrue(host.runUntil(() -> game.sceneStep == 101 && game.spriteLayer.used[12], 5000, false));
		tapSprite(12);
		assertTrue(host.runUntil(() -> game.currentScene == 1100 && game.sceneStep == 101, 5000, false));
		// The newest gift is on top; its button takes it.
		host.run(500, false);
		// Row 0 of the gift list is the newest gift.
		android.graphics.Rect button = game.loadStage(0, 0).getItemRect(0, true);
		host.tap(button.centerX(), button.centerY());
		assertTrue(host.runUntil(() -> game.giftCount == 2, 5000, false));
		assertEquals(13, game.getSilver());
		tapSprite(1); // all the rest
		assertTrue(host.runUntil(() -> game.giftCount == 0, 5000, false));
		assertEquals(15, game.getSilver());
		assertEquals(2, game.getGold());
		host.run(300, false);
		// Disturbed in memory only; the reload must restore 15 silver and an empty gift list.
		game.setSilver(0);
		game.giftCount = 3;
		reload();
		assertEquals(15, game.getSilver());
		assertEquals(2, game.getGold());
		assertEquals(0, game.giftCount);
	}

	@Test
	public void foodGoesOnlyInABowlAndTheBigGoodOnlyOnTheBigSpot() {
		AlbumScene2 game = boot(0, 0);
		game.dataStore.set(50); // the house expanded: tables 7 and up
		game.flagBytes[1] = 3;
		game.setItem(13);
		game.pendingItem = 1;
		game.startPendingMove(900, 0, 0);
		assertTrue(host.runUntil(() -> game.currentScene == 900 && game.sceneStep == 101, 5000, false));
		// With the expansion, a food goes only to the bowls, spots 0 and 7.
		assertEquals(List.of(0, 7), placementSpots(game));
		game.pendingItem = 13;
		game.startPendingMove(900, 0, 0);
		// The scene is still at 900 step 101 from the previous item. Waiting for spot 0 to vanish
		// makes sure the buttons were rebuilt for item 13.
		assertTrue(host.runUntil(() -> game.pendingItem == 13 && game.currentScene == 900 && game.sceneStep == 101
				&& !placementSpots(game).contains(0), 5000, false));
		assertEquals(List.of(13), placementSpots(game));
		// Food placed from the shelf is taken from the stock.
		game.pendingItem = 1;
		game.startPendingMove(900, 0, 0);
		// Likewise, waits for the bowl buttons to come back for the food.
		assertTrue(host.runUntil(() -> game.pendingItem == 1 && game.sceneStep == 101 && placementSpots(game).contains(0), 5000, false));
		tapSprite(placementButton(game, 0));
		assertTrue(host.runUntil(() -> game.currentScene == 800, 5000, false));
		assertEquals(1, game.placedItems[0]);
		// Placing from the shelf takes one from the stock: 3 - 1 = 2.
		assertEquals(2, game.flagBytes[1]);
	}

	@Test
	public void theLessonPlacesTheTeaCupThenTheKibbleAndGoesOnInTheGarden() {
		AlbumScene2 game = boot(0, 0);
		game.setItem(8);
		// While lesson flag 3 is set, placing the cup sets flag 4 and the kibble then sets flag 5.
		game.dataStore.set(3); // the lesson: the tea cup on a spot
		game.pendingItem = 8;
		game.startPendingMove(900, 0, 0);
		assertTrue(host.runUntil(() -> game.currentScene == 900 && game.sceneStep == 101, 5000, false));
		tapSprite(placementButton(game, 4));
		assertTrue(host.runUntil(() -> game.currentScene == 800, 5000, false));
		assertTrue(game.dataStore.isSet(4));
		assertFalse(game.dataStore.isSet(5));
		game.pendingItem = 0; // then kibble into a bowl
		game.startPendingMove(900, 0, 0);
		assertTrue(host.runUntil(() -> game.currentScene == 900 && game.sceneStep == 101, 5000, false));
		// During the lesson the menu button (sprite 0) is not shown.
		assertFalse(game.spriteLayer.used[0]);
		tapSprite(placementButton(game, 0));
		// Step 104 is the lesson's closing message; the tap at 307 closes it and goes back to the
		// garden.
		assertTrue(host.runUntil(() -> game.dataStore.isSet(5) && game.sceneStep == 104, 5000, false));
		assertEquals(0, game.placedItems[0]);
		assertEquals(8, game.placedItems[4]);
		host.run(300, false);
		host.tap(320, 480);
		assertTrue(host.runUntil(() -> game.currentScene == 300, 5000, false));
	}

	private static List<Integer> placementSpots(AlbumScene2 game) {
		List<Integer> spots = new ArrayList<Integer>();
		// Sprites 1 to 19 with code 180 are placement buttons, and their value is the table
		// number. The list is sorted so it can be compared with List.of.
		for (int id = 1; id < 20; id++) {
			if (game.spriteLayer.used[id] && game.spriteLayer.code[id] == 180) spots.add(game.spriteLayer.getValue(id));
		}
		java.util.Collections.sort(spots);
		return spots;
	}

	private static int placementButton(AlbumScene2 game, int table) {
		for (int id = 1; id < 20; id++) {
			if (game.spriteLayer.used[id] && game.spriteLayer.code[id] == 180 && game.spriteLayer.getValue(id) == table) return id;
		}
		// -1 when the table has no button; tapSprite(-1) then throws.
		return -1;
	}
}
