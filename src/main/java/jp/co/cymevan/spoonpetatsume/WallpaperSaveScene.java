/*
 * Drives a screen for browsing and saving puzzle-panel wallpapers, where each page is a 5x5 grid
 * of pieces whose obtained state lives in game.dataStore flags. update runs a state machine kept
 * in game.sceneStep: setup (0), button layout (100), browsing with the scroller from loadStage
 * (101), a yes/no confirm (110-111), writing the page's bundled PNG to storage (112), handling the
 * result including a permission request (113), and waiting for the message to close (114).
 * createPager builds the paged scroller, and drawPanelScreen draws the selected page and its
 * neighbours shifted by game.scrollOffset. pickFreeCell and drawCell let callers award and draw
 * single pieces.
 */
package jp.co.cymevan.spoonpetatsume;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.TouchManager;

/**
 * パネル壁紙保存画面
 */
public final class WallpaperSaveScene extends ScreenBase {
	/**
	 * One shared instance; getInstance creates it lazily and re-attaches the given game on every
	 * call, so selectedIndex and pendingOffset persist between calls.
	 */
	private static WallpaperSaveScene instance;

	/**
	 * Pixel size of one piece on the panel sheet; five cells of 110 make the 550-pixel page that
	 * drawPage draws whole. These are mutable statics, so changing them affects drawPage and
	 * drawCell.
	 */
	public static int cellWidth = 110;
	public static int cellHeight = 110;
	/**
	 * Page currently shown, kept within 0..getPageCount()-1 and taken from the scroller's firstRow
	 * while browsing.
	 */
	private int selectedIndex;
	/**
	 * Start-page hint read by state 0: zero selects the last page, a positive value selects that
	 * page, and a negative value counts back from the last. With 3 pages, -1 gives 3 - 1 - 1 = 1.
	 */
	private int pendingOffset;
	/**
	 * Top-left corner of each page's 550x550 region inside the image from loadPanelImage. It is
	 * indexed by page, so only pages 0 to 4 have entries, which matches the cap in getPageCount.
	 */
	private int[][] sheetOrigins = { {112, 0}, {32, 540}, {150, 450}, {10, 0}, {200, 415} };

	/**
	 * Page captions, with row 0 in Japanese and row 1 in English, one per page. drawPanelScreen
	 * counts the %r markers to tighten the line spacing.
	 */
	private String[][] pageTexts = { { "『スプーンペットとおやつの時%Rじ%R間%Rかん%R』%rおやつの時%Rじ%R間%Rかん%Rにみんな大%Rおお%Rはしゃぎ！%r今%R きょう %R日はなにを食%Rた%Rべようかな？", "『スプーンペットと学%Rがく%R芸%Rげい%R会%Rかい%R』%rスプーンペットが劇%Rげき%Rをやるんだって！%rそれぞれ誰%Rだれ%Rの役%Rやく%Rかわかるかな？", "『スプーンペットと浮%Rうき%R世%Rよ%R絵%Rえ%R』%r海%Rうみ%Rの世%Rせ%R界%Rかい%Rの仲%R なかま %R間たちが大集%Rだいしゅうごう%R合！%r大%Rおお%Rきな荒%Rあら%R波%Rなみ%Rに乗%Rの%Rって決%Rき%Rめポーズ！", "『スプーンペットと端%R たんご %R午の節%R せっく %R句』%r大%Rおお%Rきな鯉%Rこい%Rのぼりに乗%Rの%Rって空%Rそら%Rのお散%Rさん%R歩%Rぽ%R%rみんなでこどもの日%Rひ%Rをお祝%Rいわ%Rいしよう！", "『スプーンペットと梅%R つゆ %R雨の日%Rひ%R』%r雨%Rあめ%Rの日%Rひ%Rでも傘%Rかさ%Rがあればへっちゃら！%r明%R あした %R日はいい天%Rてん%R気%Rき%Rになるといいね", }, { "\"Snack time with Spoon pets\"%rHappy snack time!%rWhat to eat today?", "\"Spoon pet's school play\"%rSpoon pets to perform a play!%rCan you tell who plays which role?", "\"Spoon pets' Ukiyoe\"%rFriends of the sea are gathering%rTrademark pose on a big wave!", "\"Boy's Festival with Spoon pets\"%rRide on the big koinobori,%rLet's celebrate Boy's day!", "\"Rainy season with Spoon pets\"%rNo problem with your umbrella.%rHope it will be fine tomorrow!", } };
	/**
	 * Default text shown under any page that is not yet complete.
	 */
	private String completionText = "完%Rかん%R成%Rせい%Rしたパネルは壁%Rかべ%R紙%Rがみ%Rとして、%rいつでも保%Rほ%R存%Rぞん%Rすることができます";

	private WallpaperSaveScene() {
	}

	private static WallpaperSaveScene getInstance(AlbumScene2 game) {
		if (instance == null) instance = new WallpaperSaveScene();
		instance.attach(game);
		return instance;
	}

	/**
	 * The scene's state machine is stored in game.sceneStep, not in this object; anything else
	 * writing that field also moves this scene.
	 */
	private void setState(int state) { game.sceneStep = state; }
	/**
	 * Increments the step, so consecutive states must keep consecutive numbers: 100→101 and
	 * 110→111→112→113→114.
	 */
	private void nextState() { game.sceneStep++; }

	/**
	 * Zeroing the offset makes state 0 open on the last available page.
	 */
	static void resetOffset(AlbumScene2 game) { getInstance(game).pendingOffset = 0; }
	static void clearOffset(AlbumScene2 game) { getInstance(game).pendingOffset = 0; }
	static int getUnlockedCount(AlbumScene2 game) { return getInstance(game).countUnlocked(); }
	/**
	 * Because countUnlocked counts only leading complete pages, this is true once pages 0 to 4 are
	 * all complete.
	 */
	static boolean hasFivePages(AlbumScene2 game) { return 5 <= getInstance(game).countUnlocked(); }
	/**
	 * Clears the loading flag that state 112 sets.
	 */
	static void clearBusy(AlbumScene2 game) { game.loading = false; }
	static boolean isPanelPageComplete(AlbumScene2 game, int pageIndex) { return getInstance(game).isPageComplete(pageIndex); }

	/**
	 * Counts complete pages from page 0 and stops at the first incomplete one, so a gap hides
	 * later pages. With pages 0, 1 and 3 complete the result is 2; the maximum is 20.
	 */
	private int countUnlocked() {
		for (int i = 0; i < 20; i++) {
			if (!isPageComplete(i)) {
				return i;
			}
		}
		return 20;
	}

	private boolean isCellFilled(int pageIndex, int cellIndex) { return game.dataStore.isFlagSet(pageIndex, cellIndex); }

	/**
	 * Advances one step per call. It returns true after the setup steps 0, 100 and 110, passes the
	 * menu result through in state 1000, and returns false otherwise, including for unknown steps.
	 */
	static boolean update(AlbumScene2 game) {
		WallpaperSaveScene scene = getInstance(game);
		switch (scene.game.sceneStep) {
			case 0:
				scene.game.releaseItem(0);
				if (scene.pendingOffset == 0) {
					scene.selectedIndex = scene.getPageCount() - 1;
				} else {
					if (scene.pendingOffset > 0) {
						scene.selectedIndex = scene.pendingOffset;
					} else {
						scene.selectedIndex = scene.getPageCount() - 1 + scene.pendingOffset;
					}
					// The clamp is needed because a positive offset may exceed the number of pages
					// shown.
					scene.selectedIndex = CommonUtils.clampInt(scene.selectedIndex, 0, scene.getPageCount() - 1);
				}
				scene.setState(100);
				return true;
			default:
				return false;
			case 100:
				scene.game.clearLayer0();
				MainMenu.reset(scene.game);
				scene.game.setCloseButton(1);
				scene.game.setHouseButton(5);
				// The arrow buttons are only created when there is more than one page to flip
				// through.
				if (1 < scene.getPageCount()) {
					scene.game.setLeftArrowButton(2);
					scene.game.moveSpriteY(2, 0);
					scene.game.nudgeSpriteLeft(2, 70);
					scene.game.nudgeSpriteRight(2, 70);
					scene.game.setRightArrowButton(3);
					scene.game.moveSpriteY(3, 0);
					scene.game.nudgeSpriteLeft(3, 70);
					scene.game.nudgeSpriteRight(3, 70);
				}
				scene.nextState();
				return true;
			case 101:
				if (scene.game.isClosePressed()) {
					scene.game.playSe8();
					// Close and home each start a pending move with different targets and leave
					// sceneStep unchanged.
					scene.game.startPendingMove(1900, 0, 4);
					return false;
				}
				if (scene.game.isHomePressed()) {
					scene.game.playSe8();
					scene.game.startPendingMove(300, 0, 4);
					return false;
				}
				// The save button (sprite 10) appears only while the page is complete and not
				// mid-scroll; otherwise it is removed.
				if (scene.isPageComplete(scene.selectedIndex) && scene.game.scrollOffset == 0) {
					if (!scene.game.hasButton(10)) {
						scene.game.showButton(10, 200);
						scene.game.setButtonCenterX(10);
						scene.game.setButtonCenterY(10);
						scene.game.moveSpriteY(10, 50);
					}
				} else {
					scene.game.removeSprite(10);
				}
				int previous = scene.selectedIndex;
				// Arrow actions give the scroller a fling of ±350 and request relayout, while
				// holding an arrow button sets forceStop.
				ScrollBarView scroller = scene.game.loadStage(0, 0);
				if (scene.game.isPrevPageAction()) {
					scroller.velocity = -350.0F;
					scroller.needsRelayout = true;
				}
				if (scene.game.isNextPageAction()) {
					scroller.velocity = 350.0F;
					scroller.needsRelayout = true;
				}
				if (scene.game.isButtonHeldOrFired(2) || scene.game.isButtonHeldOrFired(3)) {
					scroller.forceStop = true;
				}
				scroller.handleTouchDirected(scene.sceneSystem, true);
				// Converts the scroller's pixel offset into screen units using the width/height
				// ratio, multiplying before dividing in integer math. With pixelOffset 100, width
				// 640 and height 960, the result is 64000 / 960 = 66.
				scene.game.scrollOffset = scroller.pixelOffset * scene.graphics.contentWidth / scene.graphics.contentHeight;
				scene.selectedIndex = scroller.firstRow;
				// On a page change the drag is reset and the offset is zeroed, so the new page
				// draws centred.
				if (scene.selectedIndex != previous) {
					scene.game.playSe22();
					scroller.resetDrag();
					scene.game.scrollOffset = 0;
				}
				// Saving starts only when the scroller has stopped moving and the button actually
				// fired.
				if (!AlbumScene2.hasActiveMotion(scroller) && scene.game.isButtonFired(10)) {
					scene.setState(110);
				}
				return false;
			case 110:
				scene.game.playSe9();
				scene.game.openYesNo(scene.game.localize("画像を保存しますか？"), -20);
				scene.nextState();
				return true;
			case 111:
				// Waits while the dialog is open. Yes moves on to the save step; no returns to
				// state 100, which rebuilds the buttons.
				if (scene.game.yesNoOpen) {
					return false;
				}
				if (scene.game.isYesAnswered()) {
					scene.game.playSe8();
					scene.nextState();
				} else {
					scene.game.playSe1();
					scene.setState(100);
				}
				return false;
			case 112: {
				// Loading stays true until state 113 or clearBusy clears it.
				scene.game.loading = true;
				int imageId = scene.selectedIndex;
				// The page index is zero-padded to two digits, so page 3 reads
				// image/panel/kabegami_03.png and is saved as kabegami_03.png.
				String assetPath = String.format("image/panel/kabegami_%s.png", CommonUtils.zeroPadInt(imageId, 2));
				String fileName = String.format("kabegami_%s.png", CommonUtils.zeroPadInt(imageId, 2));
				TouchManager font = scene.sceneSystem;
				GActivity activity = scene.game.activity;
				boolean failed = false;
				// A null or empty asset counts as a failure and only sets the error message.
				byte[] imageData = font.loadAssetBytes(assetPath);
				if (imageData == null || imageData.length <= 0) {
					failed = true;
				}
				if (failed) {
					font.errorMessage = "失敗しました";
				} else if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
					font.errorMessage = "外部ストレージへのアクセスが%r許可されていないため%r保存できませんでした";
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
						font.saveResult = 2;
					} else {
						font.saveResult = 3;
					}
				} else {
					// The bytes are written to the save path and the file is then registered with
					// the gallery; result 0 means success.
					String savePath = TouchManager.getSaveFilePath(fileName);
					TouchManager.ensureParentDir(savePath);
					TouchManager.writeFileBytes(savePath, imageData);
					TouchManager.insertImageIntoGallery(activity, savePath);
					font.saveResult = 0;
				}
				scene.nextState();
				return false;
			}
			case 113: {
				int saveResult = scene.sceneSystem.saveResult;
				// A negative result means no outcome yet, so the scene stays in 113.
				if (saveResult < 0) {
					return false;
				}
				// Result 3 triggers a permission request only once, guarded by dataStore flag 40,
				// and is then handled like 2. Later, a 3 falls through to the error message.
				if (!scene.game.dataStore.isSet(40) && saveResult == 3) {
					scene.game.dataStore.set(40);
					scene.game.activity.requestStoragePermission();
					saveResult = 2;
				}
				if (saveResult == 0) {
					scene.game.setSystemMessage(scene.game.localize("画像を保存しました%r写真、ギャラリーアプリ等で%r見ることができます"));
					scene.game.playSe22();
					scene.game.loading = false;
					scene.nextState();
					return false;
				}
				if (saveResult == 2) {
					// wait while the permission request is still pending
					if (scene.game.activity.isPermissionPending()) {
						// Result 2 is kept, so state 113 runs again next frame until the
						// permission request ends.
						scene.sceneSystem.saveResult = 2;
						return false;
					}
					// Once the permission is given, the save runs again.
					if (ContextCompat.checkSelfPermission(scene.game.activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
						scene.setState(112);
						return false;
					}
					// The permission was still refused after the request ended, so the error text
					// stored in state 112 is shown.
					scene.game.setSystemMessage(scene.game.localize(scene.sceneSystem.errorMessage));
					scene.game.loading = false;
					scene.nextState();
					return false;
				}
				// Any other result shows the stored error text and ends the save.
				scene.game.setSystemMessage(scene.game.localize(scene.sceneSystem.errorMessage));
				scene.game.loading = false;
				scene.nextState();
				return false;
			}
			case 114:
				// Once the message is dismissed, state 100 rebuilds the browse buttons.
				if (!scene.game.messageOpen) {
					scene.setState(100);
				}
				return false;
			case 1000:
				// While the menu is open it steps each call; when it closes, state 0 picks the
				// start page again from pendingOffset.
				boolean result = MainMenu.stepMenu(scene.game);
				if (!MainMenu.isOpen(scene.game)) {
					scene.setState(0);
				}
				return result;
		}
	}

	/**
	 * Kind 0 builds a single-row pager with one item per page. Each cell covers the whole content
	 * area, offset by the letterbox, and the pager wraps and starts at selectedIndex. Any other
	 * kind returns null.
	 */
	static ScrollBarView createPager(AlbumScene2 game, int kind) {
		WallpaperSaveScene scene = getInstance(game);
		switch (kind) {
			default:
				return null;
			case 0: {
				int pages = scene.getPageCount();
				ScrollBarView scroller = new ScrollBarView(scene.game, pages, 1);
				scroller.setOrigin(-scene.graphics.letterboxX, -scene.graphics.letterboxY);
				scroller.setCellSize(scene.graphics.contentWidth, scene.graphics.contentHeight);
				scroller.setAnchor(-scene.graphics.letterboxX, -scene.graphics.letterboxY, scene.graphics.contentWidth, scene.graphics.contentHeight);
				scroller.setGrid(1, 1);
				scroller.enabled = false;
				scroller.lastOffset = 1;
				scroller.setGap(0, 0);
				scroller.layoutMode = 1;
				for (int i = 0; i < pages; i++) {
					int itemIndex = scroller.addItem("");
					scroller.setValue(itemIndex, i);
				}
				scroller.redraw = true;
				scroller.friction = 1.0F;
				scroller.stopThreshold = 32.0F;
				scroller.snapStep = 31;
				scroller.dragScale = scene.game.scale;
				scroller.attach();
				scroller.wrapAround = true;
				scroller.setFocusIndex(scene.selectedIndex);
				scroller.scrollToRow(scene.selectedIndex);
				return scroller;
			}
		}
	}

	/**
	 * At most five pages are shown: all completed pages up to four, plus one more. With 2 pages
	 * complete this gives 3; with 20 complete it gives 5, matching the five entries in
	 * sheetOrigins and pageTexts.
	 */
	private int getPageCount() { return Math.min(countUnlocked(), 4) + 1; }

	/**
	 * Draws frame image 204 centred horizontally plus x, 50 pixels above the vertical middle,
	 * matching drawPage.
	 */
	private void drawPageFrame(int x) {
		int centerX = this.graphics.viewWidth / 2 + x;
		int centerY = this.graphics.viewHeight / 2 - 50;
		CachedBitmap frameImg = this.game.getImage(204);
		this.graphics.drawSpriteNatural(frameImg, centerX, centerY, 3);
	}

	/**
	 * A complete page draws its whole 550x550 region at once. Otherwise only the obtained pieces
	 * are drawn at their grid positions, and either way the frame is drawn on top.
	 */
	private void drawPage(int pageIndex, int extraOffsetX) {
		int baseX = this.graphics.viewWidth / 2 + extraOffsetX;
		int baseY = this.graphics.viewHeight / 2 - 50;
		CachedBitmap windowImg = this.game.getImage(203);
		this.graphics.drawSpriteNatural(windowImg, baseX, baseY, 3);
		int sourceX = sheetOrigins[pageIndex][0];
		int sourceY = sheetOrigins[pageIndex][1];
		CachedBitmap pagePanel = this.game.loadPanelImage(pageIndex);
		if (isPageComplete(pageIndex)) {
			int offsetX = extraOffsetX + this.graphics.viewWidth / 2;
			int offsetY = this.graphics.viewHeight / 2 - 50;
			this.graphics.drawSpriteFrameSized(pagePanel, sourceX, sourceY, 550, 550, offsetX, offsetY, 3);
			drawPageFrame(extraOffsetX);
		} else {
			// Top-left of a centred 550 box; the -50 in the destination keeps the pieces aligned
			// with the complete-page position.
			int gridX = this.game.centeredLeft(550);
			int gridY = this.game.centeredTop(550);
			// only the pieces already obtained are drawn, on a 5x5 grid
			for (int i = 0; i < 25; i++) {
				if (this.game.dataStore.isFlagSet(pageIndex, i)) {
					int column = i % 5;
					int row = i / 5;
					int destX = column * WallpaperSaveScene.cellWidth;
					int destY = row * WallpaperSaveScene.cellHeight;
					// Source and destination share the same column/row offsets, so each piece
					// lands where it sits in the full picture. Cell 7 is column 2, row 1, which
					// gives an offset of (220, 110).
					this.graphics.drawSpriteFrameSized(pagePanel, sourceX + destX, sourceY + destY, WallpaperSaveScene.cellWidth, WallpaperSaveScene.cellHeight, gridX + destX + extraOffsetX, gridY + destY - 50, 0);
				}
			}
			drawPageFrame(extraOffsetX);
		}
	}

	/**
	 * Draws the background, the title, and three pages: the current one at -scrollOffset and its
	 * neighbours one content width to either side. Neighbour indices come from CommonUtils.wrapAdd
	 * bounded by the last page index. The caption and page number follow.
	 */
	static void drawPanelScreen(AlbumScene2 game) {
		WallpaperSaveScene scene = getInstance(game);
		int pageIndex = scene.selectedIndex;
		scene.game.drawTiledBitmap(107);
		int offsetX = scene.graphics.centerX(scene.game.getImageWidth(202));
		int offsetY = -scene.graphics.letterboxY;
		CachedBitmap titleImg = scene.game.getImage(202);
		scene.graphics.drawSpriteNatural(titleImg, offsetX, offsetY, 0);
		int page = scene.selectedIndex;
		scene.drawPage(page, -scene.game.scrollOffset);
		scene.drawPage(CommonUtils.wrapAdd(page, scene.getPageCount() - 1, -1), -scene.graphics.contentWidth - scene.game.scrollOffset);
		scene.drawPage(CommonUtils.wrapAdd(page, scene.getPageCount() - 1, 1), scene.graphics.contentWidth - scene.game.scrollOffset);
		int hintWidth = scene.game.getImageWidth(346);
		scene.game.getImageHeight(346);
		int hintX = scene.game.centeredLeft(hintWidth);
		CachedBitmap hintSheet = scene.game.getImage(346);
		scene.graphics.drawSpriteNatural(hintSheet, hintX, 726.0F, 0);
		String description = scene.game.localize(scene.completionText);
		// The completion hint is the default text; a completed page shows its own caption instead,
		// in the Japanese or English set chosen by isEnglishChosen.
		if (scene.isPageComplete(pageIndex)) {
			description = scene.game.isEnglishChosen() ? scene.pageTexts[1][pageIndex] : scene.pageTexts[0][pageIndex];
		}
		scene.game.setSmallFont();
		scene.graphics.setBlack();
		int lineX = scene.graphics.viewWidth / 2;
		// Text starts below the hint image drawn at y 726. Non-Japanese text moves up 4, and two
		// or more %r markers move it up 10 and cut the line spacing from 60 to 45.
		int lineY = 726 + scene.graphics.getTextHeight() + 45;
		int lineHeight = 60;
		if (!scene.game.isJapaneseChosen()) {
			lineY -= 4;
		}
		if (2 <= CommonUtils.countOccurrences(description, "%r")) {
			lineY -= 10;
			lineHeight = 45;
		}
		scene.sceneSystem.drawWrappedText(scene.graphics, description, lineX, lineY, lineHeight, 9);
		// Page numbers are shown 1-based against the page count.
		scene.game.drawPageNumber(scene.selectedIndex + 1, scene.getPageCount());
	}

	/**
	 * A page is complete only when all 25 piece flags are set.
	 */
	private boolean isPageComplete(int pageIndex) {
		for (int i = 0; i < 25; i++) {
			if (!isCellFilled(pageIndex, i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Picks a random unobtained piece of the page, marks it obtained through GridFlagSet.toIndex,
	 * and returns its index. It returns -1 when the page is already full.
	 */
	static int pickFreeCell(AlbumScene2 game, int pageIndex) {
		WallpaperSaveScene scene = getInstance(game);
		// collect the pieces not obtained yet
		IntStack collector = new IntStack(25);
		for (int i = 0; i < 25; i++) {
			if (!scene.isCellFilled(pageIndex, i)) {
				collector.push(i);
			}
		}
		int[] freeCells = collector.toArray();
		int chosenCell = freeCells.length <= 0 ? -1 : CommonUtils.pickRandom(freeCells);
		int resultCell = -1;
		if (chosenCell >= 0) {
			scene.game.dataStore.set(GridFlagSet.toIndex(pageIndex, chosenCell));
			resultCell = chosenCell;
		}
		return resultCell;
	}

	/**
	 * Draws one piece from the page's sheet region at the given destination, using the same source
	 * arithmetic as drawPage.
	 */
	static void drawCell(AlbumScene2 game, int pageIndex, int cellIndex, int destX, int destY) {
		WallpaperSaveScene scene = getInstance(game);
		CachedBitmap pagePanel = scene.game.loadPanelImage(pageIndex);
		int column = cellIndex % 5;
		int row = cellIndex / 5;
		int srcX = column * WallpaperSaveScene.cellWidth;
		int srcY = row * WallpaperSaveScene.cellHeight;
		int sheetX = scene.sheetOrigins[pageIndex][0];
		int sheetY = scene.sheetOrigins[pageIndex][1];
		scene.graphics.drawSpriteFrameSized(pagePanel, sheetX + srcX, sheetY + srcY, WallpaperSaveScene.cellWidth, WallpaperSaveScene.cellHeight, destX, destY, 3);
	}
}
