package jp.co.cymevan.spoonpetatsume;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class AlbumTest {
	/**
	 * Index k is the app that share button k sends to, in the button order.
	 */
	private static final String[] APPS = { "com.twitter.android", "com.facebook.katana", "com.instagram.android" };
	private GameHost host;

	@After
	public void stop() {
		if (host == null) return;
		// Read before stop(): it checks that the game thread was still running when the test
		// ended.
		boolean alive = host.game.loopThread.isAlive();
		host.stop();
		assertTrue("the game's thread ran to the end", alive);
	}

	private void boot() {
		host = new GameHost();
		// Booting is slow, so it gets 30 seconds to reach scene 300 idle.
		assertTrue(host.runUntil(() -> host.game.currentScene == 300 && host.game.isIdle(), 30000, false));
		// The extra half second lets new sprites take taps.
		host.run(500, false);
	}

	/** Waits for sprite id, lets it become live, and taps it */
	private void waitAndTap(int id) {
		// A sprite that just appeared does not take taps yet, hence the 500 ms before tapping.
		assertTrue("sprite " + id, host.runUntil(() -> host.game.spriteLayer.used[id], 5000, false));
		host.run(500, false);
		host.tapSprite(id);
	}

	/** The menu's entry on sprite id (30.. the menu, 40.. its sub menu) */
	private void menu(int... ids) {
		waitAndTap(0);
		for (int id : ids) waitAndTap(id);
	}

	/** A finger moving from (x0, y0) to (x1, y1) over some frames */
	private void drag(int x0, int y0, int x1, int y1, int hold) {
		long t = SystemClock.uptimeMillis();
		host.game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// The finger rests for `hold` ms before moving, and rows and frames react differently to a
		// held finger.
		host.run(hold, false);
		// Ten moves, each a tenth of the way, 40 ms apart, using integer division. For 560 to 80,
		// step 1 is at 512 and step 10 ends at 80.
		for (int i = 1; i <= 10; i++) {
			host.game.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
			host.run(40, false);
		}
		host.game.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private File photo(int pet, int i) {
		return new File(host.game.gameSystem.getSavePath(AlbumScene2.photoKey(pet, i)));
	}

	/** Photo i of album pet: a PNG size wide, so each one can be told apart */
	private byte[] makePhoto(int pet, int i, int size) throws Exception {
		// The width differs for each photo (10 + i), so no two PNG files have the same bytes.
		Bitmap bitmap = Bitmap.createBitmap(size, 20, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo(pet, i))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Files.readAllBytes(photo(pet, i).toPath());
	}

	/** Taps row `row` of list n */
	private void tapRow(int n, int row) {
		// Waits for list n to exist before asking it for a row rectangle.
		assertTrue(host.runUntil(() -> host.game.loadStage(n, 0) != null, 5000, false));
		host.run(500, false);
		Rect r = host.game.loadStage(n, 0).getItemRect(row, false);
		// A list row takes a finger that stays a moment (the row gets the focus first).
		drag(r.centerX(), r.centerY(), r.centerX(), r.centerY(), 150);
	}

	/** The next activity started is a share of a picture to app */
	private void assertShared(String app) {
		assertTrue(host.runUntil(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 5000, false));
		Intent share = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app, share.getPackage());
		assertEquals("image/png", share.getType());
		// The stream's path has to point at a real file, not just be present.
		assertTrue(new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
	}

	private static EditText findEdit(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEdit(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	@Test
	public void notebookShowsThePetsSeenOpensAPetsPageAndRenamesIt() {
		host = GameHost.inGarden();
		// Pet 1 has been visited three times, just now, and carries notebook mark 1.
		host.game.visitCounts[1] = 3;
		host.game.lastVisitTimes[1] = System.currentTimeMillis();
		host.game.notebookMarks[1] = 1;
		// The special rooms' own list goes, not the notebook's (it opens after them).
		host.game.dataStore.set(50);
		menu(48);
		assertTrue(host.runUntil(() -> host.game.currentScene == 2100 && host.game.sceneStep == 101, 10000, false));
		waitAndTap(5);
		assertTrue(host.runUntil(() -> host.game.currentScene == 300 && host.game.isIdle(), 10000, false));
		menu(30, 40);
		assertTrue(host.runUntil(() -> host.game.currentScene == 400 && host.game.spriteLayer.used[21], 10000, false));
		assertEquals(5, host.game.notebookPetCount);
		assertTrue(host.game.isNewInNotebook(1));
		// A pet never seen (the garden brought pet 0) does not open. The list view's row of the one
		// seen does, and it is no longer new.
		waitAndTap(22);
		host.run(500, false);
		// The scene stays at step 1: the tapped pet was never seen, so its page does not open.
		assertEquals(1, host.game.sceneStep);
		host.tapSprite(4);
		assertTrue(host.runUntil(() -> host.game.scrollPage == 1, 5000, false));
		tapRow(1, 1);
		assertTrue(host.runUntil(() -> host.game.sceneStep == 101 && host.game.spriteLayer.used[11], 5000, false));
		assertEquals(1, host.game.openPet);
		host.run(300, false);
		assertFalse(host.game.isNewInNotebook(1));
		waitAndTap(11);
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000, false));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = findEdit(dialog.getWindow().getDecorView());
		// The default name comes from the "ja" resources.
		assertEquals("クロ", edit.getText().toString());
		edit.setText("クロちゃん");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> "クロちゃん".equals(host.game.nickNames[1]), 5000, false));
		assertEquals("クロちゃん", host.game.getPetName(1));
	}

	@Test
	public void albumPagesMarksSwapsSharesMovesAndDeletesPhotos() throws Exception {
		boot();
		host.game.visitCounts[1] = 1;
		host.game.visitCounts[2] = 1;
		byte[][] shots = new byte[7][];
		// Seven photos for pet 1, enough that a second page exists.
		for (int i = 0; i < 7; i++) shots[i] = makePhoto(1, i, 10 + i);
		menu(30, 41);
		assertTrue(host.runUntil(() -> host.game.currentScene == 500, 10000, false));
		tapRow(6, 1);
		assertTrue(host.runUntil(() -> host.game.photoPageStep == 101, 5000, false));
		assertEquals(1, host.game.openPet);
		assertEquals(7, host.game.countPhotos(1));
		// Page through: the second page, then back.
		drag(560, 500, 80, 500, 100);
		assertTrue(host.runUntil(() -> host.game.photoPage == 1, 5000, false));
		host.run(500, false);
		drag(80, 500, 560, 500, 100);
		assertTrue(host.runUntil(() -> host.game.photoPage == 0, 5000, false));
		host.run(500, false);
		// The best photo: a tap chooses, a second tap marks.
		host.tapSprite(20);
		assertTrue(host.runUntil(() -> host.game.chosenFrame == 0, 5000, false));
		host.run(300, false);
		host.tapSprite(20);
		assertTrue(host.runUntil(() -> host.game.bestPhotos[1] == 1, 5000, false));
		// Dragging photo 0 onto photo 1 swaps their files; the mark follows its photo.
		host.run(300, false);
		// The +140 and +120 aim inside frames 0 and 1, not at their edges.
		int x0 = host.game.getPhotoFrameX(0) + 140, x1 = host.game.getPhotoFrameX(1) + 140, y = host.game.getPhotoFrameY(0) + 120;
		drag(x0, y, x1, y, 200);
		// The mark stores photo index + 1: 1 was photo 0, and after the swap it is 2 (photo 1).
		assertTrue(host.runUntil(() -> host.game.bestPhotos[1] == 2, 5000, false));
		assertArrayEquals(shots[1], Files.readAllBytes(photo(1, 0).toPath()));
		assertArrayEquals(shots[0], Files.readAllBytes(photo(1, 1).toPath()));
		// Share photo 2: the three buttons stand in one row, and each Intent carries the picture.
		host.run(500, false);
		host.tapSprite(22);
		assertTrue(host.runUntil(() -> host.game.chosenFrame == 2, 5000, false));
		for (int k = 0; k < 3; k++) {
			waitAndTap(12 + k);
			// Equal drawY for all three buttons is what puts them in one row.
			assertEquals(host.game.spriteLayer.drawY[12], host.game.spriteLayer.drawY[12 + k]);
			assertShared(APPS[k]);
		}
		// Move photo 3 to the album of pet 2 (the list: everyone's album, then pet 2); the list's
		// own close button closes it the first time.
		for (int open = 0; open < 2; open++) {
			host.run(300, false);
			host.tapSprite(23);
			assertTrue(host.runUntil(() -> host.game.chosenFrame == 3, 5000, false));
			waitAndTap(11);
			assertTrue(host.runUntil(() -> host.game.photoPageStep == 401, 5000, false));
			if (open == 0) {
				waitAndTap(0);
				assertTrue(host.runUntil(() -> host.game.photoPageStep == 101 && host.game.chosenFrame == -1, 5000, false));
			}
		}
		tapRow(7, 1);
		assertTrue(host.runUntil(() -> host.game.photoPageStep == 101, 5000, false));
		assertArrayEquals(shots[3], Files.readAllBytes(photo(2, 0).toPath()));
		// 7 - 1 = 6 photos left for pet 1, and pet 2 now has 1.
		assertEquals(6, host.game.countPhotos(1));
		assertEquals(1, host.game.countPhotos(2));
		// Delete photo 0 (yes in the window): its file goes, the rest move up.
		host.run(300, false);
		host.tapSprite(20);
		assertTrue(host.runUntil(() -> host.game.chosenFrame == 0, 5000, false));
		waitAndTap(10);
		// Sprite 10 asks to delete, and 62 is yes in the window.
		waitAndTap(62);
		// The files move up in the frame that deletes; the page is built again in the next one.
		assertTrue(host.runUntil(() -> host.game.countPhotos(1) == 5 && host.game.photoPageStep == 101, 5000, false));
		// Six files before, five after, so index 5 is gone.
		assertFalse(photo(1, 5).exists());
		// After the swap, index 1 held shots[0]. Deleting index 0 moves it up to 0, and the mark
		// moves with it from 2 to 1.
		assertArrayEquals(shots[0], Files.readAllBytes(photo(1, 0).toPath()));
		assertEquals(1, host.game.bestPhotos[1]);
	}

	@Test
	public void treasuresShowTheOnesKeptAndADetail() {
		boot();
		// Setting flag 101 is what makes tile 1 count as kept below.
		host.game.dataStore.set(100 + 1);
		menu(30, 42);
		assertTrue(host.runUntil(() -> host.game.currentScene == 600 && host.game.sceneStep == 101, 10000, false));
		assertEquals(5, host.game.slotCount);
		assertTrue(host.game.hasTreasureAt(1));
		assertFalse(host.game.hasTreasureAt(0));
		host.run(500, false);
		// Tile 0 is not had: nothing opens. Tile 1 opens its detail, and close goes back.
		tapTile(0);
		host.run(300, false);
		assertEquals(101, host.game.sceneStep);
		tapTile(1);
		assertTrue(host.runUntil(() -> host.game.sceneStep == 102, 5000, false));
		assertEquals(1, host.game.chosenTreasure);
		waitAndTap(0);
		assertTrue(host.runUntil(() -> host.game.sceneStep == 101, 5000, false));
		assertEquals(-1, host.game.chosenTreasure);
	}

	/**
	 * Taps tile i of the treasure list: 4 across from (29, 144) in the panel at y 120, 800 high;
	 * a list shorter than the panel lies at its bottom (the scroller's bound is then below 0).
	 */
	private void tapTile(int i) {
		// Rows of 4: 5 tiles give (5 + 3) / 4 = 2 rows. shift is 0 or below, so a short list moves
		// the taps down by its gap to 800.
		int listH = (host.game.slotCount + 3) / 4 * (host.game.getImageHeight(300) + 8) + 40;
		int shift = Math.min(0, listH - 800);
		// Tile 1, for example, is tapped at x 9 + 20 + 132 + 63 = 224, y 200 - shift.
		host.tap(9 + 20 + i % 4 * 132 + 63, 120 + 24 + i / 4 * 120 - shift + 56);
	}

	/** A pet sitting at the first bowl, for the camera to frame */
	private int seatPet(int pet) {
		host.game.setBowlItem(0, 0, false);
		host.game.startNeko(pet);
		assertTrue(host.runUntil(() -> host.game.isNekoPresent(pet), 5000, false));
		return host.game.findNeko(pet);
	}

	/** In the camera's pet mode, taps the pet's figure, the frame it opens, and then button (62 yes) */
	private void frameAndSave(int slot, int button) {
		assertTrue(host.runUntil(() -> host.game.sceneStep == 101 && host.game.cameraMode == 0 && host.game.isIdle(), 5000, false));
		host.run(500, false);
		// The figure is w high: a size of 2 gives 100, so the tap goes 50 above the pet's y.
		int w = 60 + host.game.nekoSizes[slot] * 20;
		// Only x is turned from garden to screen coordinates, and y is used as it is.
		host.tap(host.game.toScreenX(host.game.nekos[slot].getX()), host.game.nekos[slot].getY() - w / 2);
		assertTrue(host.runUntil(() -> host.game.cameraMode == 2, 5000, false));
		waitAndTap(15);
		assertTrue(host.runUntil(() -> host.game.yesNoOpen, 5000, false));
		waitAndTap(button);
	}

	@Test
	public void cameraSavesTheGardenToTheGalleryAndAFramedShotToAPetsAlbum() throws Exception {
		boot();
		int slot = seatPet(1);
		menu(33);
		assertTrue(host.runUntil(() -> host.game.currentScene == 1000 && host.game.sceneStep == 101, 10000, false));
		// The whole view: the storage permission is asked, then the PNG goes to the gallery.
		waitAndTap(11);
		assertTrue(host.runUntil(() -> host.game.cameraMode == 1 && host.game.spriteLayer.used[15], 5000, false));
		host.run(500, false);
		host.tap(320, 600);
		// The permission request comes before anything is written.
		assertTrue(host.runUntil(() -> shadowOf(host.activity).getLastRequestedPermission() != null, 5000, false));
		String[] asked = shadowOf(host.activity).getLastRequestedPermission().requestedPermissions;
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked[0]);
		host.answerPermission(true);
		assertTrue(host.runUntil(() -> host.game.messageOpen, 5000, false));
		File[] saved = new File(android.os.Environment.getExternalStorageDirectory(), "SpoonpetAtsume").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
		assertNotNull(android.graphics.BitmapFactory.decodeFile(saved[0].getPath()));
		assertTrue(org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
		host.run(300, false);
		// The tap closes the saved message.
		host.tap(320, 480);
		// Back to choosing a pet; the framed shot goes into its album and shows there.
		waitAndTap(10);
		frameAndSave(slot, 62);
		assertTrue(host.runUntil(() -> host.game.messageOpen && host.game.savedPhoto == 0, 5000, false));
		assertEquals(1, host.game.shotAlbum);
		assertEquals(1, host.game.countPhotos(1));
		assertNotNull(android.graphics.BitmapFactory.decodeFile(photo(1, 0).getPath()));
		assertNotNull(host.game.getPhoto(1, 0));
	}

	@Test
	public void theWideShotOfAGardenThatDoesNotScrollSavesItsOnePage() {
		host = GameHost.inGarden();
		// The wide shot's button chosen (mode 3) in a garden with no scroll.
		PetScene.setMode(host.game, 3);
		host.rebuildGarden();
		waitAndTap(13);
		assertTrue(host.runUntil(() -> host.game.currentScene == 1000 && host.game.cameraMode == 3 && host.game.spriteLayer.used[15], 10000, false));
		host.run(500, false);
		host.tap(320, 600);
		assertTrue(host.runUntil(() -> shadowOf(host.activity).getLastRequestedPermission() != null, 5000, false));
		host.run(300, false);
		assertFalse(host.game.messageOpen);
		host.answerPermission(true);
		assertTrue(host.runUntil(() -> host.game.messageOpen, 5000, false));
		File[] saved = new File(android.os.Environment.getExternalStorageDirectory(), "SpoonpetAtsume").listFiles();
		assertEquals(1, saved.length);
		Bitmap shot = android.graphics.BitmapFactory.decodeFile(saved[0].getPath());
		// The width is truncated, the same way an int cast of a float truncates.
		assertEquals((int) (host.game.graphics.contentWidth * host.game.graphics.pixelScale), shot.getWidth());
	}

	@Test
	public void theAlbumChosenAtTheSaveQuestionTakesTheFramedShotAndItsShareButtonsSendIt() {
		boot();
		int slot = seatPet(1);
		host.game.visitCounts[2] = 1;
		menu(33);
		assertTrue(host.runUntil(() -> host.game.currentScene == 1000, 10000, false));
		frameAndSave(slot, 13);
		tapRow(6, 2);
		assertTrue(host.runUntil(() -> host.game.messageOpen && host.game.savedPhoto == 0, 5000, false));
		assertEquals(2, host.game.shotAlbum);
		assertEquals(1, host.game.countPhotos(2));
		assertEquals(0, host.game.countPhotos(1));
		// While the message is up, each share button sends the saved photo; a tap on it closes it.
		for (int k = 0; k < 3; k++) {
			waitAndTap(14 + k);
			assertShared(APPS[k]);
		}
		host.tap(320, 480);
		assertTrue(host.runUntil(() -> !host.game.messageOpen && host.game.sceneStep == 101, 5000, false));
	}

	@Test
	public void aFullAlbumTakesTheFramedShotInPlaceOfTheChosenPhoto() throws Exception {
		boot();
		int slot = seatPet(1);
		// The album is filled to ALBUM_MAX, so the new shot has no free place.
		for (int i = 0; i < AlbumScene2.ALBUM_MAX; i++) makePhoto(1, i, 10 + i);
		byte[] old = Files.readAllBytes(photo(1, 2).toPath());
		menu(33);
		assertTrue(host.runUntil(() -> host.game.currentScene == 1000, 10000, false));
		frameAndSave(slot, 62);
		// Step 600 with a message means the album is full.
		assertTrue(host.runUntil(() -> host.game.sceneStep == 600 && host.game.messageOpen, 5000, false));
		host.run(300, false);
		host.tap(320, 480);
		// Sprite 20 + i is frame i, so 22 chooses photo 2 to be replaced.
		waitAndTap(22);
		assertTrue(host.runUntil(() -> host.game.yesNoOpen, 5000, false));
		waitAndTap(62);
		assertTrue(host.runUntil(() -> host.game.savedPhoto == 2 && host.game.messageOpen, 5000, false));
		assertEquals(AlbumScene2.ALBUM_MAX, host.game.countPhotos(1));
		assertFalse(java.util.Arrays.equals(old, Files.readAllBytes(photo(1, 2).toPath())));
	}

	@Test
	public void nicknamesAndBestPhotosComeBackAfterARestart() {
		boot();
		// Only the nickname changes. The base name in petNames must stay as it is.
		host.game.nickNames[2] = "シロさん";
		// Mark 3 is photo index 2 (index + 1).
		host.game.bestPhotos[2] = 3;
		host.game.saveGame(false);
		host.stop();
		boot();
		assertEquals("シロさん", host.game.getPetName(2));
		assertTrue(host.game.isBestPhoto(2, 2));
		assertEquals("シロ", host.game.petNames[2]);
	}

	@Test
	public void aPetsPageOpensItsTreasureOnlyOnceItIsHad() {
		boot();
		host.game.visitCounts[1] = 1;
		menu(30, 40);
		waitAndTap(21);
		assertTrue(host.runUntil(() -> host.game.sceneStep == 101 && host.game.spriteLayer.drawW[12] > 0, 5000, false));
		host.run(500, false);
		host.tapSprite(12);
		host.run(500, false);
		// The treasure is not had yet, so the tap opens nothing.
		assertEquals(-1, host.game.chosenTreasure);
		host.game.dataStore.set(host.game.petTreasures[1] + 100);
		host.tapSprite(12);
		// The detail opens on the treasure's tile, which is slotIndexOf of the treasure, not the
		// treasure number.
		assertTrue(host.runUntil(() -> host.game.chosenTreasure == host.game.slotIndexOf[host.game.petTreasures[1]], 5000, false));
		waitAndTap(1);
		host.run(500, false);
		assertEquals(-1, host.game.chosenTreasure);
	}

	@Test
	public void aRefusedStoragePermissionSavesNothingAndIsAskedOnlyOnce() {
		boot();
		menu(33);
		waitAndTap(11);
		assertTrue(host.runUntil(() -> host.game.cameraMode == 1 && host.game.spriteLayer.used[15], 5000, false));
		host.run(500, false);
		host.tap(320, 600);
		assertTrue(host.runUntil(() -> shadowOf(host.activity).getLastRequestedPermission() != null, 5000, false));
		// This request object is kept; the identity check at the end proves no second request was
		// made.
		Object asked = shadowOf(host.activity).getLastRequestedPermission();
		// The answer is waited for.
		host.run(300, false);
		assertFalse(host.game.messageOpen);
		host.answerPermission(false);
		assertTrue(host.runUntil(() -> host.game.messageOpen, 5000, false));
		// Flag 40 records the refusal.
		assertTrue(host.game.dataStore.isSet(40));
		assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "SpoonpetAtsume").exists());
		host.run(300, false);
		host.tap(320, 480);
		assertTrue(host.runUntil(() -> !host.game.messageOpen && host.game.spriteLayer.used[15], 5000, false));
		host.run(500, false);
		host.tap(320, 600);
		assertTrue(host.runUntil(() -> host.game.messageOpen, 5000, false));
		assertTrue(asked == shadowOf(host.activity).getLastRequestedPermission());
	}
}
