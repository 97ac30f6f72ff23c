package jp.co.cymevan.spoonpetatsume;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.TouchManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class FortuneTest {
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private GameHost host;

	@After
	public void stop() {
		if (host != null) host.stop();
	}

	// ---------------------------------------------------------------- helpers

	/** Boots to the garden with the tutorial done */
	private void boot() {
		host = new GameHost();
		assertTrue(host.runUntil(() -> host.game.currentScene == 300 && host.game.sceneStep == 101, 30000, false));
		// Flag 10 is what marks the tutorial as done.
		host.game.dataStore.set(10);
		host.run(500, false);
	}

	/** Taps sprite id once it takes taps (a new or just pressed sprite waits some frames) */
	private void tapSprite(int id) {
		ObjectLayer layer = host.game.spriteLayer;
		// A sprite younger than 11 frames ignores taps.
		assertTrue("sprite " + id, host.runUntil(() -> layer.used[id] && layer.age[id] > 10, 5000, false));
		host.tap(layer.drawX[id] + layer.drawW[id] / 2, layer.drawY[id] + layer.drawH[id] / 2);
	}

	/** Waits until the scene is at step, then lets its new buttons become ready */
	private void waitFor(int scene, int step) {
		assertTrue("scene " + scene + " step " + step + " (at " + host.game.currentScene + " " + host.game.sceneStep + ")",
				host.runUntil(() -> host.game.currentScene == scene && host.game.sceneStep == step, 15000, false));
		// The 400 ms lets the step's new buttons take taps.
		host.run(400, false);
	}

	/** Taps the garden's menu button, then the menu entry (sprite) */
	private void fromMenu(int sprite) {
		tapSprite(0);
		assertTrue(host.runUntil(() -> MainMenu.isOpen(host.game), 5000, false));
		host.run(400, false);
		tapSprite(sprite);
	}

	/** Answers the open yes/no window with yes */
	private void yes() {
		assertTrue(host.runUntil(() -> host.game.yesNoOpen, 5000, false));
		host.run(400, false);
		tapSprite(62);
		assertTrue(host.runUntil(() -> !host.game.yesNoOpen, 5000, false));
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static Object staticField(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		host.game.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** coins[i] as the save file holds it */
	private int savedCoin(int i) {
		// Coin i sits at 1 + 4*i in the save, 4 bytes wide. Coin 21, for example, is at byte 85.
		byte[] buf = new byte[16384];
		assertTrue(host.game.gameSystem.loadData("save", buf, false));
		return TouchManager.readInt(buf, 1 + 4 * i, 4);
	}

	private static int today() {
		// One int per date, year*10000 + month*100 + day, so dates compare in order. Year 1, month
		// 2, day 3 gives 10203.
		return CommonUtils.currentYear() * 10000 + CommonUtils.currentMonth() * 100 + CommonUtils.currentDay();
	}

	private static int day(long ms) {
		// Uses the JAPAN locale, so the day boundary is the one the game's own dates use.
		return CommonUtils.getYear(ms, java.util.Locale.JAPAN) * 10000 + CommonUtils.getMonth(ms, java.util.Locale.JAPAN) * 100
				+ CommonUtils.getDayOfMonth(ms, java.util.Locale.JAPAN);
	}

	private int pieces(int page) {
		int n = 0;
		// A page has 25 cells.
		for (int cell = 0; cell < 25; cell++) if (host.game.dataStore.isFlagSet(page, cell)) n++;
		return n;
	}

	private Intent nextIntent() {
		assertTrue(host.runUntil(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 5000, false));
		return shadowOf(host.activity).getNextStartedActivity();
	}

	/** Runs one draw straight from its start (credits given), skipping its effect; true when it hit */
	private boolean draw(PetGameState fortune) throws Exception {
		// Fifty credits mean the loop never runs out. Step 500 starts a draw directly, and step
		// 800 skips the effect to the result.
		host.game.coins[21] = 50;
		host.game.sceneStep = 500;
		assertTrue(host.runUntil(() -> host.game.sceneStep == 501, 5000, false));
		host.game.sceneStep = 800;
		assertTrue(host.runUntil(() -> host.game.sceneStep == 801, 5000, false));
		return (Boolean) field(fortune, "isHit");
	}

	// ---------------------------------------------------------------- fortune

	@Test
	public void aNameMissingFromTheTableIsShownByItsNumber() {
		MessageFormatter formatter = new MessageFormatter();
		// Entry 0 is null, so pet 0 must fall back to its number.
		formatter.characterNames = new String[] { null, "Tama" };
		assertEquals("0 0 Tama", formatter.format(null, "%pet %lucky %drawn", 0, 0, 0, 0, 0, 1));
	}

	@Test
	public void fortuneDrawsFreeOnceADayThenOnCreditsBoughtWithSpoonsAndSavesAPhoto() throws Exception {
		boot();
		shadowOf(host.activity.getApplication()).grantPermissions(STORAGE);
		fromMenu(47);
		waitFor(1900, 101);
		PetGameState fortune = PetGameState.getInstance(host.game);
		// 63 is shown while the free draw is still open, and 64 once it is used.
		assertEquals(63, host.game.spriteLayer.linkIndexA[10]);

		// The free draw: its effect plays, then the result and its message.
		tapSprite(10);
		assertTrue(host.runUntil(() -> host.game.sceneStep == 501, 5000, false));
		assertEquals(1, fortune.phase);
		// nekoData[3] holds the time of the day's free draw.
		assertEquals(today(), day(host.game.nekoData[3]));
		assertEquals(0, host.game.coins[21]);
		assertTrue(host.runUntil(() -> fortune.fortuneEffect.screenPhase == 1000, 20000, false));
		host.tap(320, 200);
		assertTrue(host.runUntil(() -> host.game.sceneStep == 801, 5000, false));
		assertEquals(2, fortune.phase);
		String message = (String) field(fortune, "resultText");
		assertFalse(message.contains("%drawn") || message.contains("%lucky") || message.contains("%item")
				|| message.contains("%takara") || message.contains("%bg"));
		boolean hit = (Boolean) field(fortune, "isHit");
		int drawn = (Integer) field(fortune, "drawnPetIndex");
		// A hit is exactly a drawn pet that LuckyPicker has picked.
		assertEquals(hit, LuckyPicker.isPicked(drawn));
		if (hit) assertTrue(message.contains(host.game.petNames[LuckyPicker.currentPick()]));
		// Past the result (and a piece, when it hit) with no credit: back at the menu, free draw used.
		for (host.run(400, false); host.game.sceneStep != 101; host.run(400, false)) {
			// Step 821 waits for sprite 1. Every other step moves on with a tap.
			if (host.game.sceneStep == 821) tapSprite(1);
			else host.tap(320, 200);
		}
		waitFor(1900, 101);
		assertEquals(64, host.game.spriteLayer.linkIndexA[10]);
		tapSprite(10);
		assertTrue(host.runUntil(() -> host.game.messageOpen, 5000, false));
		host.tap(320, 200);
		assertTrue(host.runUntil(() -> !host.game.messageOpen, 5000, false));

		// A credit for a gold spoon, and one for 50 silver spoons; both saved.
		host.game.addPoints(1);
		host.game.setSilver(50);
		tapSprite(11);
		yes();
		waitFor(1900, 101);
		assertEquals(1, host.game.coins[21]);
		assertEquals(0, host.game.getGold());
		tapSprite(12);
		yes();
		waitFor(1900, 101);
		assertEquals(2, host.game.coins[21]);
		assertEquals(0, host.game.getSilver());
		assertEquals(2, savedCoin(21));
		// Coin 0 is silver (see the playground test), spent down to 0.
		assertEquals(0, savedCoin(0));

		// A draw on a credit, and a photo of it.
		tapSprite(10);
		// A draw on a credit may ask first. It is answered if it does.
		if (host.runUntil(() -> host.game.yesNoOpen, 1000, false)) yes();
		waitFor(1900, 501);
		assertEquals(1, host.game.coins[21]);
		tapSprite(14);
		assertTrue(host.runUntil(() -> host.game.messageOpen, 5000, false));
		// A saveResult of 0 is what a successful save leaves.
		assertEquals(0, host.game.gameSystem.saveResult);
		File[] photos = new File(Environment.getExternalStorageDirectory(), "SpoonpetAtsume").listFiles();
		assertEquals(1, photos.length);
		host.tap(320, 200);
		assertTrue(host.runUntil(() -> host.game.sceneStep == 501 && !host.game.capturing, 5000, false));
	}

	@Test
	public void aHitOnTheLuckyPetEarnsOnePieceADay() throws Exception {
		boot();
		host.game.startPendingMove(1900, 0, 4);
		waitFor(1900, 101);
		PetGameState fortune = PetGameState.getInstance(host.game);
		int hits = 0;
		// Up to 60 draws, stopping at the second hit. A second hit on the same day must not add a
		// piece.
		for (int i = 0; i < 60 && hits < 2; i++) {
			boolean hit = draw(fortune);
			if (hit) hits++;
			assertEquals(hits > 0 ? 1 : 0, pieces(0));
		}
		assertEquals(2, hits);
		// nekoData[4] holds the time of the day's piece.
		assertEquals(today(), day(host.game.nekoData[4]));
		// The next day a hit earns another piece.
		host.game.nekoData[4] -= 24L * 60 * 60 * 1000;
		for (int i = 0; i < 60 && !draw(fortune); i++) {
		}
		assertEquals(2, pieces(0));
	}

	@Test
	public void theLastPieceCompletesThePageAndLeadsToThePanels() throws Exception {
		boot();
		// Cells 1 to 24 are set, so one hit completing cell 0 fills the page.
		for (int cell = 1; cell < 25; cell++) host.game.dataStore.set(GridFlagSet.toIndex(0, cell));
		host.game.startPendingMove(1900, 0, 4);
		waitFor(1900, 101);
		PetGameState fortune = PetGameState.getInstance(host.game);
		for (int i = 0; i < 60 && !draw(fortune); i++) {
		}
		assertEquals(25, pieces(0));
		host.tap(320, 200);
		waitFor(1900, 831);
		assertEquals(5, fortune.phase);
		tapSprite(13);
		waitFor(2000, 101);
		// The one completed page unlocks one panel.
		assertEquals(1, WallpaperSaveScene.getUnlockedCount(host.game));
	}

	// ---------------------------------------------------------------- panels

	@Test
	public void aCompletedPanelSavesItsWallpaperToTheGallery() throws Exception {
		boot();
		shadowOf(host.activity.getApplication()).grantPermissions(STORAGE);
		for (int cell = 0; cell < 25; cell++) host.game.dataStore.set(GridFlagSet.toIndex(0, cell));
		// One cell on page 1 makes two pages. The last of them is open, and it is not complete.
		host.game.dataStore.set(GridFlagSet.toIndex(1, 3));
		fromMenu(47);
		waitFor(1900, 101);
		tapSprite(13);
		waitFor(2000, 101);
		// Two pages; it opens on the last, which is not complete: no save button.
		assertFalse(host.game.hasButton(10));
		tapSprite(2);
		assertTrue(host.runUntil(() -> host.game.hasButton(10), 5000, false));
		host.run(400, false);
		tapSprite(10);
		yes();
		assertTrue(host.runUntil(() -> host.game.messageOpen, 5000, false));
		assertEquals(0, host.game.gameSystem.saveResult);
		File saved = new File(Environment.getExternalStorageDirectory(), "SpoonpetAtsume/kabegami_00.png");
		// The saved file has to be byte for byte the asset itself.
		assertArrayEquals(host.game.gameSystem.loadAssetBytes("image/panel/kabegami_00.png"), Files.readAllBytes(saved.toPath()));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
		host.tap(320, 200);
		waitFor(2000, 101);
		// Key code 4 is Back.
		host.key(4);
		waitFor(1900, 101);
	}

	/** Opens the completed first panel page, without the storage permission, and says yes to its save */
	private void savePanelWithoutPermission() {
		boot();
		for (int cell = 0; cell < 25; cell++) host.game.dataStore.set(GridFlagSet.toIndex(0, cell));
		host.game.startPendingMove(2000, 0, 4);
		waitFor(2000, 101);
		tapSprite(2);
		assertTrue(host.runUntil(() -> host.game.hasButton(10), 5000, false));
		host.run(400, false);
		tapSprite(10);
		yes();
	}

	@Test
	public void withoutTheStoragePermissionThePanelIsNotSavedAndThePlayerIsAsked() throws Exception {
		savePanelWithoutPermission();
		// The player is asked (once); the answer is waited for, and a refusal is told it was not saved.
		assertTrue(host.runUntil(() -> shadowOf(host.activity).getLastRequestedPermission() != null, 5000, false));
		host.run(300, false);
		assertFalse(host.game.messageOpen);
		// While asking, the activity reports a pending permission, and no message is shown.
		assertTrue(host.activity.isPermissionPending());
		host.answerPermission(false);
		assertTrue(host.runUntil(() -> host.game.messageOpen, 5000, false));
		assertTrue(host.game.dataStore.isSet(40));
		assertEquals(STORAGE, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "SpoonpetAtsume/kabegami_00.png").exists());
	}

	@Test
	public void aPermissionGivenWhenAskedSavesThePanel() throws Exception {
		savePanelWithoutPermission();
		assertTrue(host.runUntil(() -> host.activity.isPermissionPending(), 5000, false));
		host.answerPermission(true);
		assertTrue(host.runUntil(() -> host.game.messageOpen, 5000, false));
		assertEquals(0, host.game.gameSystem.saveResult);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "SpoonpetAtsume/kabegami_00.png").exists());
	}

	// ---------------------------------------------------------------- playground

	@Test
	public void catchingTheTargetInThePlaygroundPaysSpoonsAndSavesThem() throws Exception {
		boot();
		fromMenu(45);
		waitFor(1500, 101);
		tapSprite(11);
		waitFor(1500, 501);
		PetHouseScene playground = PetHouseScene.getInstance(host.game);
		int target = (Integer) field(playground, "targetPet");
		// The pets stand at random places: the others are moved away, so only the target is under the spoon.
		for (int i = 0; i < host.game.nekos.length; i++) {
			if (i != target && host.game.nekos[i] != null) host.game.nekos[i].setPosition(-2000, -2000);
		}
		int silver = host.game.getSilver();
		int gold = host.game.getGold();
		// Take the spoon from its place, carry it over the target and let go.
		touch(MotionEvent.ACTION_DOWN, host.game.spoonHomeX(), host.game.spoonHomeY());
		host.run(200, false);
		PositionTween pet = host.game.nekos[target];
		// Two thirds of the spoon's width right of the pet and 30 pixels above it puts the spoon
		// over the target.
		int x = pet.getX() + host.game.getSpoonW() * 2 / 3;
		int y = pet.getY() - 30;
		touch(MotionEvent.ACTION_MOVE, x, y);
		host.run(200, false);
		touch(MotionEvent.ACTION_UP, x, y);
		assertTrue(host.runUntil(() -> host.game.sceneStep >= 510, 10000, false));
		assertEquals(target, host.game.petQueue.getCaughtIndex());
		// Step 511 comes up only on some catches. It needs sprite 11 before going on.
		if (host.runUntil(() -> host.game.sceneStep == 511, 1000, false)) {
			host.run(400, false);
			tapSprite(11);
		}
		waitFor(1500, 513);
		tapSprite(10);
		waitFor(1500, 515);
		assertTrue(host.game.getSilver() > silver || host.game.getGold() > gold);
		assertEquals(host.game.getSilver(), savedCoin(0));
		assertEquals(host.game.getGold(), savedCoin(1));
		// coins[22] records the day as year*10000 + month*100 + day.
		assertEquals(today(), host.game.coins[22]);
	}

	@Test
	public void thePlaygroundsShareReviewLinkAndVideoButtonsSendTheirIntents() throws Exception {
		boot();
		host.game.startPendingMove(1500, 0, 4);
		waitFor(1500, 101);
		tapSprite(13);
		assertEquals("market://details?id=" + host.activity.getPackageName(), nextIntent().getDataString());
		host.run(400, false);
		tapSprite(15);
		assertEquals(host.game.urls[0][0][1], nextIntent().getDataString());
		host.run(400, false);
		tapSprite(20);
		assertTrue(nextIntent().getDataString().startsWith("https://youtu.be/"));
		host.run(400, false);
		tapSprite(47);
		assertEquals(Intent.ACTION_VIEW, nextIntent().getAction());
		host.run(400, false);
		tapSprite(10);
		waitFor(1500, 201);
		tapSprite(18);
		Intent share = nextIntent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://"));
		host.run(400, false);
		tapSprite(17);
		share = nextIntent();
		assertEquals(host.activity.getHashtag(), share.getStringExtra(Intent.EXTRA_TEXT));
		host.run(400, false);
		tapSprite(19);
		assertEquals("com.instagram.android", nextIntent().getPackage());
		host.key(4);
		waitFor(1500, 101);
	}

	@Test
	public void anAttractionPaysOnlyOnTheDayOfItsFirstRewardAndTheTwoAfter() {
		boot();
		// Before any start, the count is 0.
		assertEquals(0, host.game.getDaysSinceStart(1));
		host.game.startRewardDays(1);
		assertEquals(today(), host.game.coins[23]);
		assertEquals(0, host.game.getDaysSinceStart(1));
		long threeDaysAgo = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000;
		// coins[23] holds the start as a date int. Putting it three days back gives 3.
		host.game.coins[23] = day(threeDaysAgo);
		host.game.startRewardDays(1);
		assertEquals(3, host.game.getDaysSinceStart(1));
	}

	// ---------------------------------------------------------------- dress-up

	@Test
	public void aTreasureThePlayerHasIsPutOnAPetShowsAndIsSaved() throws Exception {
		boot();
		host.game.visitCounts[0] = 1;
		host.game.dataStore.set(host.game.slotTreasures[0] + 100);
		fromMenu(38);
		waitFor(1600, 101);
		// A treasure not had cannot be put on.
		tapSprite(22);
		host.run(400, false);
		assertEquals(1, host.game.chosenTreasure);
		tapSprite(10);
		host.run(400, false);
		// 0 in nekoStates[0][9] means nothing is put on, so the unowned treasure was refused.
		assertEquals(0, host.game.nekoStates[0][9]);
		// The one had can.
		tapSprite(21);
		assertTrue(host.runUntil(() -> host.game.chosenTreasure == 0, 5000, false));
		host.run(400, false);
		tapSprite(10);
		assertTrue(host.runUntil(() -> host.game.nekoStates[0][9] == 1, 5000, false));
		assertNotNull(host.game.loadAnimationOverlay(0, "walk"));
		// The overlay belongs to pet 0 only.
		assertNull(host.game.loadAnimationOverlay(1, "walk"));
		host.stop();
		host = new GameHost();
		assertTrue(host.runUntil(() -> host.game.currentScene == 300, 30000, false));
		assertEquals(1, host.game.nekoStates[0][9]);
	}

	// ---------------------------------------------------------------- spoon design

	@Test
	public void theSpoonsLookIsChosenFromTheMenuAndSaved() {
		boot();
		fromMenu(35);
		host.run(400, false);
		tapSprite(41);
		assertTrue(host.runUntil(() -> SpoonPickState.isActive(host.game) && host.game.spriteLayer.used[53], 5000, false));
		host.run(400, false);
		tapSprite(53);
		// Sprite 53 sets design 3, and the save follows only after leaving with Back.
		assertTrue(host.runUntil(() -> host.game.coins[19] == 3, 5000, false));
		host.key(4);
		assertTrue(host.runUntil(() -> !SpoonPickState.isActive(host.game), 5000, false));
		assertTrue(host.runUntil(() -> savedCoin(19) == 3, 5000, false));
		assertEquals(host.game.getImage(287), SpoonPickState.getActiveSpoonImage(host.game));
	}

	// ---------------------------------------------------------------- help

	@Test
	public void helpTopicsOpenAndClose() throws Exception {
		boot();
		fromMenu(37);
		waitFor(1200, 101);
		Object help = staticField(ShelfPlacer.class, "instance");
		boolean[] open = (boolean[]) field(help, "expandedGroups");
		int[][] rows = (int[][]) field(help, "rows");
		// The tap goes 50 pixels below row 1's offset inside the panel that starts at bounds[1].
		host.tap(100, ShelfPlacer.bounds[1] + rows[1][2] + 50);
		assertTrue(host.runUntil(() -> open[1], 5000, false));
		// The rows are laid out again after the topic opens, later in the same frame.
		host.run(400, false);
		int lines = 0;
		// Counts rows whose [0] is 1 and whose [1] has 1 in its upper 16 bits. There are two of
		// them once the topic is open.
		for (int[] row : rows) if (row[0] == 1 && row[1] >> 16 == 1) lines++;
		assertEquals(2, lines);
		host.tap(100, ShelfPlacer.bounds[1] + rows[1][2] + 50);
		assertTrue(host.runUntil(() -> !open[1], 5000, false));
		host.key(4);
		waitFor(300, 101);
	}
}
