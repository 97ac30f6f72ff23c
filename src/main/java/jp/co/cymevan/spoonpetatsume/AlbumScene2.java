package jp.co.cymevan.spoonpetatsume;

import android.content.Context;

import java.util.HashMap;

import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.GameLoopView;
import jp.co.cymevan.engine.GlCanvas;
import jp.co.cymevan.engine.MapLayer;
import jp.co.cymevan.engine.PageScroller;
import jp.co.cymevan.engine.SoundPlayer;
import jp.co.cymevan.engine.TouchManager;
import jp.co.cymevan.script.Walker;

/**
 * The game: it keeps the current scene and its step, runs the scene and the open overlays each
 * frame, and holds what the screens share (buttons, images, sounds, dialogs, the data tables and
 * the save).
 */
public final class AlbumScene2 extends GameLoopView {
	// ---------------------------------------------------------------- flow
	GActivity activity;
	/** Current scene id */
	int currentScene;
	/** The current scene's step; a scene move sets it to the step given with the move */
	int sceneStep;
	int frameCounter;
	private int pendingScene = -1;
	private int pendingStep;
	private int pendingMode;
	private int countDown;
	private int idleFrames;
	private boolean initDone;

	// ---------------------------------------------------------------- shared objects
	ScreenFade screenFade;
	ObjectLayer spriteLayer;
	MessageLayer messageLayer;
	DataLoader dataLoader;
	HashedStringTable translations;
	GridFlagSet dataStore;
	int[] bufferLimits = new int[64];
	PageScroller[] listViews = new PageScroller[8];
	int[] palette = { 0x000000, 0xffffff, 0xff3c3c, 0x0078ff, 0x00b45a, 0xc8b400, 0x808080, 0xff8000 };
	int[][][] floorOutlines = new int[3][17][2];
	int[][] floorOutlineBoxes = new int[3][4];

	// ---------------------------------------------------------------- data tables (DataLoader fills them from evt00_data)
	// help pages
	int[][] helpLineKinds = new int[12][32];
	String[][] helpLineTexts = new String[12][32];
	String[][] helpLineImages = new String[12][32];
	boolean[][] helpLineCentred = new boolean[12][32];
	int[][] helpLineHeights = new int[12][32];
	int[] helpPageHeights = new int[12];
	int[][] helperTable = new int[16][3];
	int helperCount;
	// pets, by pet id
	boolean[] isNekoPlaying = new boolean[150];
	String[] petNames = new String[150];
	int[] nekoLevel = new int[150];
	int[] notebookNumbers = new int[150];
	int[] frameCounts = new int[150];
	String[] animPrefixA = new String[150];
	String[] animPrefixB = new String[150];
	String[] animPrefixC = new String[150];
	String[] petAnimKeys = new String[150];
	String[] petOptionKeys = new String[150];
	String[] petExtraKeys = new String[150];
	String[] petAssetKeys = new String[150];
	String[] petSubNames = new String[150];
	String[] petComments = new String[150];
	int[] petTreasures = new int[150];
	int[] treasurePets = new int[100];
	int[] petVisitPercent = new int[150];
	int[] petTreasurePercent = new int[150];
	int[][] foodLiking = new int[150][8];
	int[] foodLikingTotals = new int[8];
	/** Pet ids in notebook order */
	int[] notebookOrder = new int[0];
	// goods and foods, by item id
	int itemTotal;
	int[] itemList = new int[200];
	String[] itemDisplayNames = new String[200];
	String[] itemInfo = new String[200];
	String[][] itemDescriptions = new String[200][2];
	String[] itemImageNames = new String[200];
	String[][] itemXmlNames = new String[200][3];
	boolean[] exclusive = new boolean[200];
	byte[] itemKinds = new byte[200];
	byte[] itemSizes = new byte[200];
	byte[] nekoSleepState = new byte[200];
	int[] itemSpotCounts = new int[200];
	int[][] itemSpots = new int[200][8];
	int[][] itemLiking = new int[150][200];
	int[] itemLikingTotals = new int[200];
	// spots where pets sit on goods, by spot id
	int[] spotItems = new int[300];
	int[] spotIndexInItem = new int[300];
	int[] spotMotionCounts = new int[300];
	String[][] spotMotions = new String[300][6];
	int[][] spotMotionWeights = new int[300][6];
	int[][] picGroups = new int[300][6];
	int[] spotSilverSpoons = new int[300];
	int[] spotGoldPercent = new int[300];
	int[] spotStaySeconds = new int[300];
	int[] spotOffsetX = new int[300];
	int[] spotOffsetY = new int[300];
	int[] cellOffsetX = new int[300];
	// shop rows
	int[] cellOffsetY = new int[100];
	byte[] itemCategory = new byte[100];
	int[] nekoRankLevel = new int[100];
	boolean[] isNekoLocked = new boolean[100];
	int[] picXs = new int[100];
	// treasures
	int[] slotTreasures = new int[100];
	String[] treasureNames = new String[100];
	String[] treasureTexts = new String[100];
	String[] treasureKeys = new String[100];
	int[] petVisible = new int[100];
	int[] slotIndexOf = new int[100];
	int slotCount;
	// backgrounds and info-board areas
	DialogTable stageData;
	ItemSlotTable infoAreas;

	// ---------------------------------------------------------------- boot and settings
	boolean busyFlag;
	boolean useFallback;
	boolean cooldownActive;
	boolean readyToStart;
	boolean releasingAudio;
	boolean pendingClear;
	boolean dirty;
	boolean dirty2;
	boolean inputEnabled;
	boolean actionPending;
	boolean waitStarted;
	boolean pickPending;
	boolean debugMode;
	/** Camera: -1 single pet, 1000 whole garden, 2000 wide, set by the garden's camera button */
	int cameraView = -1;
	boolean photoMode;
	boolean photoReturn;
	boolean hideUi;
	int shakeX;
	boolean adWatched;
	boolean adRewardShown;
	/** The pet the notebook opens on, -1 for its list */
	int notebookPet = -1;
	DebugMenu debugDialog;
	AdService.Banner adBanner;
	/** Language: 1 Japanese, 2 English, 0 not chosen */
	int languageId;
	/** Newest version the server reported, and the version, month and day the prompt was last answered */
	String newestVersion;
	String answeredVersion;
	int answeredMonth;
	int answeredDay;
	/** Stock of each item (goods owned, servings of food); 100 means without limit */
	byte[] flagBytes = new byte[200];

	// ---------------------------------------------------------------- saved values
	int[] coins = new int[32];
	long[] nekoData = new long[8];

	// ---------------------------------------------------------------- input
	int buttonAction = -1;
	private int keyMask;
	private int pointerX;
	private int pointerY;
	private int pointerFrame = -1;
	private int adviceNo;
	private int adviceFrame = -1000;

	// ---------------------------------------------------------------- dialogs
	boolean yesNoOpen;
	private boolean yesSelected;
	private String dialogText;
	private int dialogY;
	private int dialogFontSize = 27;
	boolean messageOpen;
	private String messageText;

	// ---------------------------------------------------------------- images
	private final CachedBitmap[] images = new CachedBitmap[ImageNames.imageNames.length];
	private final HashMap<String, CachedBitmap> namedImages = new HashMap<String, CachedBitmap>();
	private final HashMap<String, MapLayer> anims = new HashMap<String, MapLayer>();

	public AlbumScene2(GActivity activity) {
		super(activity);
		this.activity = activity;
		this.dataStore = new GridFlagSet(this);
		java.util.Arrays.fill(cellOffsetY, -1);
		this.coins[2] = 100;
		this.coins[3] = 100;
	}

	// ================================================================ static helpers

	static long currentTimeMs() {
		return System.currentTimeMillis();
	}

	static int clampPercent(int percent) {
		return CommonUtils.clampInt(percent, 0, 100);
	}

	/** Debug output that the release build drops. */
	static void ignoreValue(Object value) {
	}

	static void log(String text) {
	}

	static boolean isValidIndex(int index) {
		return index >= 0;
	}

	// ================================================================ game loop

	@Override
	public void onLoad() {
		// Textures come back through TouchManager.updateTextures; only the caches of what failed
		// to load are cleared so they are tried again.
		if (initDone && currentScene == 1700) {
			MenuState.getInstance(this).reset();
		}
	}

	@Override
	public void onUnload() {
	}

	@Override
	public void onLogic() {
		frameCounter++;
		if (countDown > 0) countDown--;
		idleFrames++;
		TouchManager touch = gameSystem;
		keyMask = touch.pressedKeys;
		touch.pressedKeys = 0;
		touch.dirty = false;
		touch.touchEnabled = true;
		if (messageOpen) {
			// A message takes the tap that closes it, and nothing under it does but the album save's
			// share buttons, which take their tap instead.
			buttonAction = systemMessageWaiting ? spriteLayer.update() : -1;
			updateWindowInput();
		} else {
			buttonAction = spriteLayer == null ? -1 : spriteLayer.update();
			// The keys stand for the buttons: Back for close (action 10), Menu for the menu (action 0).
			if (buttonAction < 0 && isBackPressed()) buttonAction = 10;
			else if (buttonAction < 0 && isMenuReady()) buttonAction = 0;
			if (yesNoOpen) updateWindowInput();
		}

		if (pendingScene >= 0) updateMove();

		if (!initDone) {
			// Scene 0 builds the shared objects once.
			initDone = true;
			InitState.getInstance(this).update();
		} else if (TutorialScreen.isRunning(this)) {
			TutorialScreen.getInstance(this).update();
		} else if (OptionMenu.isActiveFor(this)) {
			OptionMenu.updateState(this);
		} else if (CreditScreen.isRunning(this)) {
			CreditScreen.update(this);
		} else if (ResultDialog.isBusy(this)) {
			ResultDialog dialog = ResultDialog.instance(this);
			if (dialog.getState() == 100) dialog.open();
			else dialog.handleTouch();
		} else if (SpoonPickState.isActive(this)) {
			SpoonPickState picker = SpoonPickState.getInstance(this);
			if (picker.pickPhase == 100) picker.activate();
			else picker.handleTouch();
		} else if (pendingScene < 0) {
			// Once a move has started, the scene it leaves runs no more, so it cannot turn the move's fade back.
			if (currentScene > 200 && !loading) MenuState.getInstance(this).onMenuKey();
			updateScene();
		}
		if (screenFade != null) screenFade.updateFade();
	}

	private void updateScene() {
		switch (currentScene) {
		case 100:
			LogoScreen.getInstance(this).update();
			break;
		case 200:
			LoadingState.getInstance(this).update();
			break;
		case 300:
			PetScene.getInstance(this).runStateMachine();
			break;
		case 700:
			ShopController.getInstance(this).runStep();
			break;
		case 800:
			ShopBuyScene.getInstance(this).update();
			break;
		case 900:
			ItemPlaceScene.getInstance(this).update();
			break;
		case 1100:
			ChestPlacer.getInstance(this).update();
			break;
		case 400:
			AlbumScene.getInstance(this).update();
			break;
		case 500:
			MenuScreen.getInstance(this).updateState();
			break;
		case 600:
			AlbumGridState.getInstance(this).runState();
			break;
		case 1000:
			PhotoSaveController.getInstance(this).update();
			break;
		case 1200:
			ShelfPlacer.update(this);
			break;
		case 1500:
			PetHouseScene.getInstance(this).update();
			break;
		case 1600:
			SpoonMenuScene.getInstance(this).tick();
			break;
		case 1900:
			PetGameState.getInstance(this).runStep();
			break;
		case 2000:
			WallpaperSaveScene.update(this);
			break;
		case 1700:
			MenuState.getInstance(this).update();
			break;
		case 1400:
			PurchaseState2.getInstance(this).runState();
			break;
		case 2100:
			HouseBuyState.getInstance(this).runState();
			break;
		case 4000:
			PurchaseState.getInstance(this).update();
			break;
		}
	}

	/**
	 * Mode 0 cuts to the new scene at once; mode 4 fades to black first and fades in after.
	 */
	void startPendingMove(int scene, int step, int mode) {
		pendingScene = scene;
		pendingStep = step;
		pendingMode = mode;
		if (mode != 0 && screenFade != null) screenFade.startFade(32);
	}

	private void updateMove() {
		if (pendingMode != 0 && screenFade != null
				&& (screenFade.isFading() || screenFade.goalLevels[0] != 255)) {
			return;
		}
		currentScene = pendingScene;
		sceneStep = pendingStep;
		pendingScene = -1;
		if (spriteLayer != null) spriteLayer.reset();
		clearFrameInput();
		if (screenFade != null) screenFade.setFade(0, 0, pendingMode == 0 ? 0 : 32);
	}

	@Override
	public void onDraw() {
		if (graphics == null) return;
		if (!initDone || spriteLayer == null) {
			InitState.getInstance(this).draw();
			return;
		}
		switch (currentScene) {
		case 0:
			InitState.getInstance(this).draw();
			break;
		case 200:
			LoadingState.getInstance(this).draw();
			spriteLayer.drawLayerItems(0);
			break;
		case 300:
			PetScene.getInstance(this).drawScene();
			break;
		case 700:
			ShopController.getInstance(this).drawItemList();
			break;
		case 800:
			ShopBuyScene.getInstance(this).draw();
			break;
		case 900:
			ItemPlaceScene.getInstance(this).draw();
			spriteLayer.drawLayerItems(0);
			break;
		case 1100:
			ChestPlacer.getInstance(this).draw();
			spriteLayer.drawLayerItems(0);
			break;
		case 400:
			AlbumScene.getInstance(this).draw();
			break;
		case 500:
			MenuScreen.getInstance(this).drawOverlay();
			spriteLayer.drawLayerItems(0);
			break;
		case 600:
			AlbumGridState.getInstance(this).draw();
			spriteLayer.drawLayerItems(0);
			break;
		case 1000:
			PhotoSaveController.getInstance(this).draw();
			break;
		case 1200:
			ShelfPlacer.draw(this);
			spriteLayer.drawLayerItems(0);
			break;
		case 1500:
			PetHouseScene.getInstance(this).draw();
			spriteLayer.drawLayerItems(1);
			break;
		case 1600:
			SpoonMenuScene.getInstance(this).draw();
			spriteLayer.drawLayerItems(0);
			break;
		case 1900:
			drawFortune();
			break;
		case 2000:
			WallpaperSaveScene.drawPanelScreen(this);
			spriteLayer.drawLayerItems(0);
			break;
		case 1700:
			MenuState.getInstance(this).draw();
			spriteLayer.drawLayerItems(0);
			break;
		case 1400:
			PurchaseState2.getInstance(this).drawItems();
			spriteLayer.drawLayerItems(0);
			break;
		case 2100:
			HouseBuyState.getInstance(this).draw();
			spriteLayer.drawLayerItems(0);
			break;
		case 4000:
			PurchaseState.getInstance(this).draw();
			break;
		}
	}

	@Override
	public void onPostDraw() {
		if (spriteLayer == null) return;
		if (currentScene == 100) LogoScreen.getInstance(this).render();
		if (MainMenu.isOpen(this)) {
			MainMenu menu = MainMenu.getInstance(this);
			menu.render();
			menu.drawSubMenuWindow();
		}
		if (OptionMenu.isActiveFor(this)) OptionMenu.draw(this);
		if (CreditScreen.isRunning(this)) CreditScreen.instanceFor(this).draw();
		if (ResultDialog.isBusy(this)) {
			ResultDialog.instance(this).draw();
			spriteLayer.drawLayerItems(5);
		}
		if (SpoonPickState.isActive(this)) {
			SpoonPickState.getInstance(this).draw();
			spriteLayer.drawLayerItems(5);
		}
		if (TutorialScreen.isRunning(this)) TutorialScreen.getInstance(this).draw();
		if (adviceNo != 0 && frameCounter - adviceFrame < 40 * 6) drawAdvice();
		if (yesNoOpen) drawDialog();
		if (currentScene == 300) {
			if (foodWindowOpen) PetScene.getInstance(this).drawFoodWindow();
			drawTutorialArrow();
		}
		if (messageOpen) drawMessageBox(messageText, graphics.viewHeight / 2, 0);
		spriteLayer.drawLayerItems(10);
		if (pointerFrame == frameCounter) {
			graphics.drawSpriteNatural(getImage(351), pointerX, pointerY + TouchManager.serpentineIndex(frameCounter, 10), 1);
		}
		screenFade.drawFade(0);
	}

	@Override
	public void onFrameEnd() {
	}

	// ================================================================ timers and state

	void setCountDownFrameTimer(int frames) {
		countDown = frames;
	}

	/** True once the countdown has reached the given number of frames or fewer. */
	boolean isCountDownAt(int frames) {
		return countDown <= frames;
	}

	/** Nothing is moving or open, and the short wait after the last window has passed */
	boolean isIdle() {
		return idleFrames > 4 && !isBusy() && !MainMenu.isOpen(this);
	}

	/** Starts the short wait in which the scene takes no taps */
	void resetWaitTimer() {
		idleFrames = 0;
	}

	boolean isBusy() {
		return pendingScene >= 0 || yesNoOpen || messageOpen || (screenFade != null && screenFade.isFading());
	}

	/** Drops this frame's button press and tap, so the input that closed a window does nothing else. */
	void clearFrameInput() {
		buttonAction = -1;
		if (spriteLayer != null) {
			for (int i = 0; i < 64; i++) spriteLayer.done[i] = false;
		}
		for (int i = 0; i < 5; i++) gameSystem.clickPending[i] = false;
	}

	/** Leaves the lock screen or reloads after a quality change: back to the garden. */
	void returnToGarden() {
		startPendingMove(300, 0, 4);
	}

	/** This game sets no border, so the engine's border width stays 0. */
	boolean hasBorder() {
		return false;
	}

	void sleepBriefly() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ================================================================ input

	boolean isBackPressed() {
		return (keyMask & 0x01000000) != 0;
	}

	boolean isMenuReady() {
		return (keyMask & 0x02000000) != 0;
	}

	boolean isAnyKeyPressed() {
		return keyMask != 0;
	}

	/** The close button (sprite 1, or any sprite that setCloseButton made) or the Back key */
	boolean isClosePressed() {
		return isButtonFired(1) || buttonAction == 10 || isBackPressed();
	}

	/** The menu button (sprite 0) or the Menu key */
	boolean isMenuPressed() {
		return isButtonFired(0) || isMenuReady();
	}

	/** The home button (sprite 5) */
	boolean isHomePressed() {
		return isButtonFired(5);
	}

	/** Sprite id fired this frame */
	boolean isButtonFired(int id) {
		return spriteLayer != null && spriteLayer.done[id];
	}

	/** Sprite id held down */
	boolean isButtonDown(int id) {
		return spriteLayer != null && spriteLayer.used[id] && spriteLayer.touched[id] && gameSystem.hasActiveTouch();
	}

	/** Sprite id held down, or fired this frame */
	boolean isButtonHeldOrFired(int id) {
		return isButtonFired(id) || isButtonDown(id);
	}

	void setButtonAction(int action) {
		buttonAction = action;
	}

	/** Whether the Japanese language is chosen (left language button) */
	boolean isJapaneseChosen() {
		return languageId == 1;
	}

	boolean isEnglishChosen() {
		return languageId == 2;
	}

	/** Tutorial finger pointing at a spot, shown on the frames it is set */
	void setPointTarget(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerFrame = frameCounter;
	}

	// ================================================================ buttons

	/** A button with image img at (x, y), firing action. */
	void placeButton(int id, int img, int x, int y, int action) {
		spriteLayer.setObject(id, img, -1, x, y, getImageWidth(img), getImageHeight(img), action, 0);
	}

	void showButton(int id, int img) {
		placeButton(id, img, 0, 0, -1);
	}

	void setButtonRect(int id, int img, int action) {
		placeButton(id, img, 0, 0, action);
	}

	/** Close button (action 10) at the top right */
	void setCloseButton(int id) {
		placeButton(id, 32, graphics.getViewWidth() - getImageWidth(32) - 10, -graphics.letterboxY + 10, 10);
	}

	/** Close button that fires no action, for windows that check the sprite itself */
	void setPlainCloseButton(int id) {
		showButton(id, 32);
	}

	/** Menu button (action 0) at the bottom left */
	void setMenuButton(int id) {
		placeButton(id, 149, -graphics.letterboxX + 10,
				graphics.letterboxY + graphics.viewHeight - getImageHeight(149) - 10, 0);
	}

	/** Home button (action 90) at the top right, left of the close button's place */
	void setHouseButton(int id) {
		placeButton(id, 146, graphics.getViewWidth() - getImageWidth(32) - getImageWidth(146) - 20, -graphics.letterboxY + 10, 90);
	}

	/**
	 * A spot on the floor: touched inside the spot's outline (floorOutlines[0]); the box of the same
	 * outline (floorOutlineBoxes[0]) is kept for the low-quality test.
	 */
	void addButton(int id, int x, int y, int action, int value) {
		spriteLayer.setPathObject(id, floorOutlines[0], x, y, action, value);
		spriteLayer.originX[id] = x + floorOutlineBoxes[0][0];
		spriteLayer.originY[id] = y + floorOutlineBoxes[0][1];
		spriteLayer.width[id] = floorOutlineBoxes[0][2];
		spriteLayer.height[id] = floorOutlineBoxes[0][3];
	}

	/** A touch area with no image */
	void addTouchArea(int id, int x, int y, int w, int h, int action, int value) {
		spriteLayer.setObject(id, 1000, -1, x, y, w, h, action, value);
	}

	/** The food window's arrows: left fires action 130, right 140 */
	void addLeftArrow(int id, int x, int y) {
		placeButton(id, 17, x, y, 130);
	}

	void addRightArrow(int id, int x, int y) {
		placeButton(id, 18, x, y, 140);
	}

	void disableButton(int id) {
		spriteLayer.active[id] = false;
	}

	boolean hasButton(int id) {
		return spriteLayer.used[id];
	}

	void setButtonTop(int id) {
		setSpriteY(id, -graphics.letterboxY + 10);
	}

	void setButtonBottom(int id) {
		setSpriteY(id, graphics.letterboxY + graphics.viewHeight - spriteLayer.height[id]);
	}

	void setButtonRight(int id) {
		setSpritePos(id, graphics.getViewWidth() - spriteLayer.width[id], spriteLayer.originY[id]);
	}

	void moveSpriteY(int id, int dy) {
		setSpriteY(id, spriteLayer.originY[id] + dy);
	}

	/** Gestures start again from where the fingers are now */
	void resetTouch() {
		TouchManager touch = gameSystem;
		for (int i = 0; i < 5; i++) {
			touch.startX[i] = touch.currentX[i];
			touch.startY[i] = touch.currentY[i];
			touch.totalDeltaX[i] = 0;
			touch.totalDeltaY[i] = 0;
		}
	}

	/** Removes sprite id */
	void removeSprite(int id) {
		spriteLayer.clearItem(id);
	}

	void setSpritePos(int id, int x, int y) {
		spriteLayer.originX[id] = x;
		spriteLayer.originY[id] = y;
		spriteLayer.layoutItem(id, false);
	}

	void setSpriteSize(int id, int width, int height) {
		spriteLayer.width[id] = width;
		spriteLayer.height[id] = height;
		spriteLayer.layoutItem(id, false);
	}

	/** Sizes sprite id's touch area to its image */
	void setButtonWH(int id) {
		CachedBitmap image = spriteLayer.getNormalImage(id);
		if (image != null) setSpriteSize(id, image.imageWidth, image.imageHeight);
	}

	void moveSpriteX(int id, int dx) {
		setSpritePos(id, spriteLayer.originX[id] + dx, spriteLayer.originY[id]);
	}

	void setSpriteY(int id, int y) {
		setSpritePos(id, spriteLayer.originX[id], y);
	}

	void setButtonCenterX(int id) {
		setSpritePos(id, graphics.centerX(spriteLayer.width[id]), spriteLayer.originY[id]);
	}

	/** Puts sprite id in the column and row of sprite other */
	void placeSprite(int id, int other) {
		setSpritePos(id, spriteLayer.originX[other] + (spriteLayer.width[other] - spriteLayer.width[id]) / 2, spriteLayer.originY[other]);
	}

	/** Puts sprite id gap pixels below sprite other */
	void placeSpriteBelow(int id, int other, int gap) {
		setSpriteY(id, spriteLayer.originY[other] + spriteLayer.height[other] + gap);
	}

	/** Puts sprite id right of sprite other, 10 pixels apart */
	void placeSpriteOffset(int id, int other) {
		setSpritePos(id, spriteLayer.originX[other] + spriteLayer.width[other] + 10, spriteLayer.originY[id]);
	}

	/** Widens sprite id's touch area to the left */
	void nudgeSpriteLeft(int id, int amount) {
		spriteLayer.drawX[id] -= amount;
		spriteLayer.drawW[id] += amount;
	}

	void nudgeSpriteRight(int id, int amount) {
		spriteLayer.drawW[id] += amount;
	}

	int getPicCenterX(int id) {
		return spriteLayer.drawX[id] + spriteLayer.drawW[id] / 2;
	}

	int getPicCenterY(int id) {
		return spriteLayer.drawY[id] + spriteLayer.drawH[id] / 2;
	}

	int getPicRight(int id) {
		return spriteLayer.drawX[id] + spriteLayer.drawW[id];
	}

	int getPicBottom(int id) {
		return spriteLayer.drawY[id] + spriteLayer.drawH[id];
	}

	/** Draws sprite id's image again where it stands (under the current colour scale) */
	void redrawSprite(int id) {
		CachedBitmap image = spriteLayer.getNormalImage(id);
		if (image != null) graphics.drawSpriteNatural(image, spriteLayer.originX[id], spriteLayer.originY[id], 0);
	}

	/** Draws a mark centred on sprite id */
	void drawMarkOn(int id, CachedBitmap mark) {
		graphics.drawSpriteNatural(mark, getPicCenterX(id), getPicCenterY(id), 3);
	}

	/** A touch area with no image (the sub menu's spoon row) */
	void setSlotRect(int x, int y, int w, int h) {
		spriteLayer.setObject(59, 1000, -1, x, y, w, h, -1, 0);
	}

	/** Clears all buttons */
	void clearButtons() {
		spriteLayer.reset();
	}

	void clearLayer0() {
		spriteLayer.clearLayer(0);
	}

	void clearLayer5() {
		spriteLayer.clearLayer(5);
	}

	void clearLayer6() {
		spriteLayer.clearLayer(6);
	}

	// ================================================================ images

	/** Image n of ImageNames, from assets image/ (lang/en/image/ first in English) */
	CachedBitmap getImage(int n) {
		CachedBitmap image = images[n];
		if (image == null) {
			image = loadImageCached("image/" + ImageNames.getImagePath(n), -1);
			images[n] = image;
		}
		return image;
	}

	int getImageWidth(int n) {
		CachedBitmap image = getImage(n);
		return image == null ? 0 : image.imageWidth;
	}

	int getImageHeight(int n) {
		CachedBitmap image = getImage(n);
		return image == null ? 0 : image.imageHeight;
	}

	/** An asset image by path; the English one under lang/en/ is taken when it exists. */
	CachedBitmap loadImageCached(String path, int flags) {
		if (path == null) return null;
		String key = languageId == 2 ? "lang/en/" + path : path;
		CachedBitmap image = namedImages.get(key);
		if (image == null) {
			byte[] data = languageId == 2 ? gameSystem.loadAssetBytes(key) : null;
			if (data == null) data = gameSystem.loadAssetBytes(path);
			if (data == null) return null;
			image = gameSystem.createTextureFromBytes(data, 0, data.length);
			namedImages.put(key, image);
		}
		return image;
	}

	/**
	 * An animation: asset page file path + ".bin" holding the map (entry 0) and its PNG texture
	 * (entry 1); one layer per path, kept.
	 */
	MapLayer loadAnime(String path) {
		MapLayer layer = anims.get(path);
		if (layer == null) {
			layer = new MapLayer(gameSystem);
			TouchManager touch = gameSystem;
			synchronized (touch) {
				if (touch.loadPage(0, path)) {
					layer.loadMap(touch.pageData[0], touch.pageEntries[0][0][0]);
					layer.textures[0] = touch.createTextureFromBytes(touch.pageData[0], touch.pageEntries[0][1][0], touch.pageEntries[0][1][1]);
					touch.clearSlot(0);
				}
			}
			anims.put(path, layer);
		}
		return layer;
	}

	/** A goods item's animation: anime/goods/&lt;code&gt; (the style argument picks it when given) */
	MapLayer loadGoodsAnime(String code, String style) {
		return loadAnime("anime/goods/" + (style != null ? style : code));
	}

	/** Pet kind's animation named anim; kind 0 with a system name loads from anime/system/ */
	MapLayer loadAnimation(int kind, String anim) {
		// No pet (-1): a layer that draws nothing.
		if (kind < 0) return anime("anime/pet/none");
		if (kind == 0) {
			MapLayer layer = loadAnime("anime/system/" + anim);
			if (layer.mapData.frameLength != null) return layer;
		}
		return petAnime(kind, anim, 1);
	}

	MapLayer getAssetFor(String name) {
		return loadAnime("anime/system/" + name);
	}

	/** The image a pet carries as its flyer */
	static String flyerImagePath(int pet) {
		return "image/flyer.png";
	}

	CachedBitmap getFlyerImage(int pet) {
		return loadImageCached(flyerImagePath(pet), -1);
	}

	CachedBitmap getInfoImage() {
		return loadImageCached("image/info.png", -1);
	}

	int getSubMenuWindowW() {
		return getImageWidth(172);
	}

	int getSubMenuWindowH() {
		return getImageHeight(172);
	}

	int getOptionWindowW() {
		return getImageWidth(235);
	}

	/** Left x that centres a box of width w on the view */
	int centeredLeft(int w) {
		return graphics.centerX(w);
	}

	int centeredTop(int h) {
		return graphics.centerY(h);
	}

	// ================================================================ drawing

	/** A window filling the rectangle */
	void drawWindow(int x, int y, int w, int h) {
		graphics.drawSpriteRect(getImage(348), x + w / 2, y + h / 2, w, h, 3);
		outlineWindow(x, y, w, h);
	}

	void setBlackFont() {
		graphics.setBlack();
	}

	void setNormalFont() {
		graphics.setTextSize(36);
	}

	void setSmallFont() {
		graphics.setTextSize(28);
	}

	void setDefaultFont() {
		graphics.setTextSize(30);
		graphics.setWhite();
	}

	/** Outline of a window */
	void outlineWindow(int x, int y, int w, int h) {
		graphics.setColor(90, 60, 30, 255);
		graphics.drawLine(x, y, x + w, y + h);
		graphics.setWhite();
	}

	/** The settings window, h high, centred across */
	void drawFrame(int y, int h) {
		int w = getOptionWindowW();
		graphics.drawSpriteRect(getImage(235), graphics.viewWidth / 2, y + h / 2, w, h, 3);
	}

	/** Dims the whole screen to the given alpha */
	void dimScreen(int alpha) {
		graphics.setColor(0, 0, 0, alpha);
		graphics.fillScreen();
		graphics.setWhite();
	}

	void drawTiledBitmap(int n) {
		CachedBitmap image = getImage(n);
		if (image == null || image.imageWidth <= 0 || image.imageHeight <= 0) return;
		int left = -graphics.letterboxX;
		int top = -graphics.letterboxY;
		for (int y = top; y < graphics.letterboxY + graphics.viewHeight; y += image.imageHeight) {
			for (int x = left; x < graphics.letterboxX + graphics.viewWidth; x += image.imageWidth) {
				graphics.drawSpriteNatural(image, x, y, 0);
			}
		}
	}

	/** A picture across the bottom of the view */
	void drawBackground(CachedBitmap image) {
		graphics.drawSpriteNatural(image, graphics.viewWidth / 2, graphics.letterboxY + graphics.viewHeight, 9);
	}

	/** A message window centred on y with the text in it */
	void drawMessageBox(String text, int y, int flags) {
		CachedBitmap window = getImage(348);
		graphics.setWhite();
		graphics.drawSpriteNatural(window, graphics.viewWidth / 2, y, 3);
		graphics.setBlack();
		graphics.setTextSize(dialogFontSize);
		gameSystem.drawWrappedText(graphics, text, graphics.viewWidth / 2, y - window.imageHeight / 4, dialogFontSize + 8, 1 | flags);
		graphics.setWhite();
	}

	private void drawDialog() {
		screenFade.drawFade(1);
		drawMessageBox(dialogText, graphics.viewHeight / 2 + dialogY, 0);
	}

	// ================================================================ dialogs

	/**
	 * Shows tutorial advice n for a few seconds at the bottom: advice 20 to 29 are the bottom
	 * message pictures 1 to 10, the others a line of text.
	 */
	void setAdvice(int n) {
		adviceNo = n;
		adviceFrame = frameCounter;
	}

	private void drawAdvice() {
		CachedBitmap base = getImage(174);
		int y = graphics.letterboxY + graphics.viewHeight - base.imageHeight / 2 - 130;
		graphics.drawSpriteNatural(base, graphics.viewWidth / 2, y, 3);
		if (adviceNo >= 20 && adviceNo <= 29) {
			int index = CommonUtils.indexOf(ImageNames.imageNames, "sysimg_sita_mesaage" + (adviceNo - 19));
			graphics.drawSpriteNatural(getImage(index), graphics.viewWidth / 2, y, 3);
		} else {
			String text = adviceNo == 31 ? "ゴハンとグッズをおくと、ペットがあそびにくるよ"
					: adviceNo == 40 ? "ハウスが広くなったよ！%rよこにスクロールできるよ"
					: "メニューから、もようがえができるよ";
			graphics.setBlack();
			graphics.setTextSize(24);
			gameSystem.drawWrappedText(graphics, localize(text), graphics.viewWidth / 2, y - 20, 32, 1);
			graphics.setWhite();
		}
	}

	/** Opens a yes/no window; yesNoOpen stays true until answered, then isYesAnswered() tells yes. */
	void openYesNo(String text, int yOffset) {
		dialogText = text;
		dialogY = yOffset;
		yesSelected = false;
		autoMode = 1;
		// Asked again while open (the food window's arrows), only the text changes.
		if (yesNoOpen) return;
		yesNoOpen = true;
		spriteLayer.saveState();
		int y = graphics.viewHeight / 2 + yOffset + getImageHeight(348) / 2 - getImageHeight(49) - 20;
		placeButton(62, 49, graphics.viewWidth / 2 - getImageWidth(49) - 20, y, -1);
		placeButton(63, 47, graphics.viewWidth / 2 + 20, y, -1);
	}

	void setYesNoFontSize(int size) {
		dialogFontSize = size;
	}

	boolean isYesAnswered() {
		return yesSelected || autoMode == 0;
	}

	/** A message window that closes on a tap */
	void setSystemMessage(String text) {
		messageText = text;
		messageOpen = true;
		countDown = Math.max(countDown, 0);
	}

	/** Answers the open window from this frame's input */
	void updateWindowInput() {
		if (yesNoOpen) {
			boolean yes = isButtonFired(62);
			if (yes || isButtonFired(63) || isBackPressed()) {
				yesSelected = yes;
				yesNoOpen = false;
				spriteLayer.clearItem(62);
				spriteLayer.clearItem(63);
				spriteLayer.restoreState();
				keyMask = 0;
				if (yes) playSe8();
				else playSe1();
				clearFrameInput();
			}
		} else if (messageOpen && (gameSystem.hasPendingClick() || isBackPressed())) {
			messageOpen = false;
			systemMessageWaiting = false;
			keyMask = 0;
			clearFrameInput();
		}
	}

	String getPetName(int pet) {
		return nickNames[pet] != null ? nickNames[pet] : petNames[pet];
	}

	String formatText(String format, Object[] args) {
		return String.format(localize(format), args);
	}

	/** The text in the current language */
	String localize(String text) {
		if (text == null || translations == null) return text;
		return translations.translate(text, translations.tableIndex);
	}

	/** Line breaks in data text become the message layer's %r code */
	static String escapeMessage(String text) {
		return text == null ? null : text.replace("\n", "%r");
	}

	boolean needsBracketEscape() {
		return languageId == 2;
	}

	// ================================================================ sound

	void playBgm(int n) {
		String name = BgmNames.getBgmName(n);
		if (audio != null && !name.equals(audio.currentSound)) {
			audio.play(name);
			audio.applyVolume(coins[3]);
		}
	}

	private void playSe(int n) {
		if (audio != null && !seMuted) audio.playSound(n);
	}

	void playSe1() { playSe(1); }
	void playSe8() { playSe(8); }
	void playSe9() { playSe(9); }
	void playSe10() { playSe(10); }
	void playSe22() { playSe(22); }

	/** Sound effect n of SoundNames */
	void playSound(int n) {
		playSe(n);
	}

	/** Fades the music out over the given frames; the next playBgm starts it again */
	void pauseBgm(int frames) {
		if (audio != null) audio.fadeTo(0, frames);
	}

	void loadRawSound(int n) {
		SoundPlayer player = audio;
		if (player == null || player.pool == null) return;
		int id = activity.getResources().getIdentifier(SoundNames.getSoundName(n), "raw", activity.getPackageName());
		if (id != 0) {
			player.soundIds[n] = player.pool.load(activity, id, 1);
			player.soundCount = Math.max(player.soundCount, n + 1);
		}
	}

	/** Frees the sound effects; they are loaded again after the data */
	void releaseAudio() {
		if (audio != null && audio.pool != null) {
			audio.pool.release();
			audio.initSoundPool();
		}
	}

	int getBgmVolume() {
		return coins[3];
	}

	int getSeVolume() {
		return coins[2];
	}

	void applyBgmVolume() {
		if (audio != null) audio.applyVolume(coins[3]);
	}

	void applySeVolume() {
		if (audio != null) audio.effectVolume = coins[2];
	}

	// ================================================================ files

	/** Runs one entry of a data script through the DataLoader: it fills its table and frees its slot. */
	void runDataEntry(String file, String entry) {
		int slot = dataLoader.loadSlot(file, entry);
		if (slot < 0 || slot >= dataLoader.slotCount) return;
		while (dataLoader.runSlot(slot)) {
		}
	}

	private static final int SAVE_SIZE = 16384;

	/** Reads the save; a missing file starts a new game when initIfMissing is set. */
	boolean loadSaveData(boolean initIfMissing) {
		byte[] buf = new byte[SAVE_SIZE];
		if (!gameSystem.loadData("save", buf, initIfMissing)) return false;
		if (buf[0] == 0) {
			newGame();
			return true;
		}
		int off = 1;
		for (int i = 0; i < coins.length; i++, off += 4) coins[i] = TouchManager.readInt(buf, off, 4);
		for (int i = 0; i < nekoData.length; i++, off += 8) nekoData[i] = TouchManager.readLong(buf, off);
		for (int i = 0; i < dataStore.bits.length; i++, off += 4) dataStore.bits[i] = TouchManager.readInt(buf, off, 4);
		System.arraycopy(buf, off, flagBytes, 0, flagBytes.length);
		off += flagBytes.length;
		readDressUp(buf, readAlbum(buf, readRooms(buf, readGarden(buf, off))));
		return true;
	}

	private void newGame() {
		java.util.Arrays.fill(coins, 0);
		java.util.Arrays.fill(nekoData, 0);
		java.util.Arrays.fill(dataStore.bits, 0);
		java.util.Arrays.fill(flagBytes, (byte) 0);
		byte[] none = new byte[SAVE_SIZE];
		readRooms(none, readGarden(none, 0));
		readDressUp(none, 0);
		coins[2] = 100;
		coins[3] = 100;
		nekoData[0] = currentTimeMs();
	}

	void saveGame(boolean now) {
		byte[] buf = new byte[SAVE_SIZE];
		buf[0] = 1;
		int off = 1;
		for (int i = 0; i < coins.length; i++) off += TouchManager.writeInt(coins[i], buf, off, 4);
		for (int i = 0; i < nekoData.length; i++) off += TouchManager.writeLong(nekoData[i], buf, off);
		for (int i = 0; i < dataStore.bits.length; i++) off += TouchManager.writeInt(dataStore.bits[i], buf, off, 4);
		System.arraycopy(flagBytes, 0, buf, off, flagBytes.length);
		off += flagBytes.length;
		writeDressUp(buf, writeAlbum(buf, writeRooms(buf, writeGarden(buf, off))));
		synchronized (this) {
			gameSystem.saveData("save", buf);
		}
	}

	/** Applies the loaded settings */
	void refreshUi() {
		applyBgmVolume();
		applySeVolume();
	}

	/** The language chosen earlier, 0 when none */
	void loadLanguageSetting() {
		byte[] buf = new byte[1];
		if (gameSystem.loadData("lang", buf, false)) languageId = buf[0];
	}

	/** Keeps the chosen language */
	void saveLanguage() {
		gameSystem.saveData("lang", new byte[] { (byte) languageId });
	}

	/** Switches the language; on the first boot the choice is kept at once. */
	void setLanguage(int language, boolean firstBoot) {
		languageId = language;
		translations.setTableIndex(language);
		releaseGraphics();
		saveLanguage();
		if (firstBoot) saveGame(false);
	}

	/** The newest version the player was told of, and the month and day of that */
	void loadVersionCheck() {
		byte[] buf = new byte[64];
		if (!gameSystem.loadData("version", buf, false)) return;
		answeredMonth = buf[0];
		answeredDay = buf[1];
		answeredVersion = TouchManager.readString(buf, 2, 62);
	}

	void saveVersionCheck() {
		byte[] buf = new byte[64];
		buf[0] = (byte) CommonUtils.currentMonth();
		buf[1] = (byte) CommonUtils.currentDay();
		TouchManager.writeString(newestVersion == null ? "" : newestVersion, buf, 2);
		gameSystem.saveData("version", buf);
	}

	/** Translations: assets lang/en/strings.txt, one "Japanese<TAB>English" pair a line */
	void loadStrings() {
		byte[] data = gameSystem.loadAssetBytes("lang/en/strings.txt");
		if (data == null) return;
		for (String line : new String(data, java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
			int tab = line.indexOf('\t');
			if (tab > 0) translations.register(line.substring(0, tab), line.substring(tab + 1));
		}
	}

	/** Ends the app */
	void exitApp() {
		requestExit();
		activity.finish();
	}

	/** Drops the loaded images and animations, so they load again (after a language or quality change) */
	void releaseGraphics() {
		for (int i = 0; i < images.length; i++) images[i] = null;
		for (CachedBitmap image : namedImages.values()) gameSystem.releaseTexture(image);
		namedImages.clear();
		for (MapLayer layer : anims.values()) layer.releaseTextures();
		anims.clear();
	}

	// ================================================================ spoons

	/** Silver spoons are coins[0], gold spoons coins[1]. */
	int getSilver() {
		return coins[0];
	}

	boolean hasSilver(int n) {
		return coins[0] >= n;
	}

	void setSilver(int n) {
		coins[0] = n;
	}

	/** Adds n silver spoons (n may be negative) */
	void addSilver(int n) {
		coins[0] = Math.max(0, coins[0] + n);
	}

	int getGold() {
		return coins[1];
	}

	/** Adds n gold spoons (n may be negative) */
	void addPoints(int n) {
		coins[1] = Math.max(0, coins[1] + n);
	}

	void drawSilver(int n, int x, int y, int flags) {
		drawDigits(336, n, x, y, flags);
	}

	void drawGold(int n, int x, int y, int flags) {
		drawDigits(337, n, x, y, flags);
	}

	/** A number from a strip of ten digit cells; flags 4 and 8 make x the right and y the bottom edge */
	private void drawDigits(int strip, int n, int x, int y, int flags) {
		CachedBitmap digits = getImage(strip);
		int cellW = digits.imageWidth / 10;
		int cellH = digits.imageHeight;
		String text = Integer.toString(Math.max(0, n));
		if ((flags & 4) != 0) x -= cellW * text.length();
		if ((flags & 8) != 0) y -= cellH;
		for (int i = 0; i < text.length(); i++) {
			graphics.drawSpriteFrameSized(digits, (text.charAt(i) - '0') * cellW, 0, cellW, cellH, x + i * cellW, y, 0);
		}
	}

	/** The garden's buttons show again after a photo hid them */
	void showGardenButtons() {
		hideUi = false;
	}

	/** Draws a stock count */
	void drawCount(int n, int x, int y) {
		graphics.setBlack();
		graphics.setTextSize(28);
		graphics.drawText("x " + n, x, y, 0);
		graphics.setWhite();
	}

	// ================================================================ pets in the lists

	/** The pet has been met (it has notebook records) */
	boolean isPetMet(int pet) {
		return visitCounts[pet] > 0;
	}

	/** No such pet in the data */
	boolean isLocked(int pet) {
		return !isNekoPlaying[pet];
	}

	/** The pet is not in the garden now */
	boolean isAwayFromGarden(int pet) {
		return !nekoExists[pet];
	}

	/** A treasure's name (localized set) or else its text; "" for no treasure */
	String getTreasureName(int treasure, boolean localized) {
		if (treasure < 0 || treasure >= slotCount) return "";
		String name = treasureNames[treasure];
		return localized ? name : treasureTexts[treasure];
	}

	/** A treasure's picture: image/takara/&lt;key&gt;.png */
	CachedBitmap loadTakaraImage(int treasure) {
		return loadImageCached("image/takara/" + treasureKeys[treasure] + ".png", -1);
	}

	/** An item's icon: image/goods/icon/&lt;key&gt;.png */
	CachedBitmap getItemIcon(String key) {
		return loadImageCached("image/goods/icon/" + key + ".png", -1);
	}

	// ================================================================ ads

	int getInterstitialAdvLoadingState() {
		return AdService.interstitialState();
	}

	void showAdBanner(int slot) {
		AdService.showBanner(slot);
	}

	void showInterstitialAd() {
		AdService.showInterstitial();
	}

	// ================================================================ garden: layout

	static final int PET_MAX = 150;
	static final int NEKO_SLOTS = 30;
	private static final int TABLE_MAX = 30;
	private static final int BG_MAX = 16;
	private static final int GIFT_MAX = 100;
	private static final int SPOON_MAX = 3;
	private static final int GARDEN_W = 1280;

	/** Tables of every background (item spots, x = anchor across the whole garden, y = bottom):
	 *  0..6 in the house's own part, 7..13 in the expansion; 0 and 7 are the food bowls. */
	private static final int[][] GARDEN_TABLES = { { 100, 880 }, { 110, 650 }, { 290, 560 }, { 300, 800 },
			{ 470, 430 }, { 180, 450 }, { 560, 500 }, { 740, 880 }, { 760, 650 }, { 930, 560 }, { 940, 800 },
			{ 1110, 430 }, { 820, 450 }, { 1200, 700 } };
	/** Ticket bubbles (3 a day) */
	private static final int[][] GARDEN_BUBBLES = { { 60, 400 }, { 600, 300 }, { 380, 360 } };
	/** Drop points for the spoon: the first 3 lie in the house's own part */
	private static final int[][] GARDEN_POINTS = { { 200, 760 }, { 420, 520 }, { 60, 560 }, { 860, 760 },
			{ 1050, 620 }, { 1180, 880 } };
	/** Where the pieces of food lie in a bowl, from the bowl's anchor */
	private static final int[][] FOOD_PIECES = { { -24, -22 }, { 0, -26 }, { 24, -22 }, { -12, -16 }, { 12, -16 },
			{ -30, -12 }, { 30, -12 } };

	/** Positions of the tables, bubbles and drop points per background */
	static final class BgLayout {
		final int[][][] tablePositions = new int[BG_MAX][][];
		final int[][][] slotPositions = new int[BG_MAX][][];
		final int[][][] dropPoints = new int[BG_MAX][][];
		final int[][][] basePoints = new int[BG_MAX][][];

		BgLayout() {
			int[][] base = new int[3][];
			System.arraycopy(GARDEN_POINTS, 0, base, 0, 3);
			for (int bg = 0; bg < BG_MAX; bg++) {
				tablePositions[bg] = GARDEN_TABLES;
				slotPositions[bg] = GARDEN_BUBBLES;
				dropPoints[bg] = GARDEN_POINTS;
				basePoints[bg] = base;
			}
		}
	}

	final BgLayout bgData = new BgLayout();

	int getCurrentBg() {
		return CommonUtils.clampInt(coins[14], 0, BG_MAX - 1);
	}

	/** The drop points the spoon can reach (world); those of the expansion only once it is bought */
	int[][] getDropPoints(int bg) {
		return rollChance() ? bgData.dropPoints[bg] : bgData.basePoints[bg];
	}

	/** Table t exists on bg and lies in a part of the garden the player has */
	boolean canPlaceOn(int bg, int t) {
		return t >= 0 && t < bgData.tablePositions[bg].length && (t < 7 || rollChance());
	}

	/** Table t's anchor on the view */
	int getTableX(int t) {
		return toScreenX(bgData.tablePositions[getCurrentBg()][t][0]);
	}

	int getTableY(int t) {
		return toScreenY(bgData.tablePositions[getCurrentBg()][t][1]);
	}

	/** Table t's anchor x in the garden (for buttons, which are shifted by -scrollX) */
	int getTableLeft(int t) {
		return bgData.tablePositions[getCurrentBg()][t][0];
	}

	/** Top left of table t's drop button, in the garden */
	int getTableButtonX(int bg, int t) {
		return bgData.tablePositions[bg][t][0] - 60;
	}

	int getTableButtonY(int bg, int t) {
		return bgData.tablePositions[bg][t][1] - 120;
	}

	/** A pet is on its way to table t, so nothing is dropped there */
	boolean isTableUsed(int t) {
		return tableStates[t] != 0;
	}

	void setTableState(int t, int state) {
		tableStates[t] = state;
	}

	boolean isTableEmpty(int t) {
		return placedItems[t] < 0;
	}

	/** The pet sitting on (or heading for) part of table t, -1 if none */
	int getOccupant(int t, int part) {
		for (int p = 0; p < PET_MAX; p++) {
			if (nekoExists[p] && nekoPositions[p][0] == t && nekoPositions[p][1] == part) return p;
		}
		return -1;
	}

	String getEngawaImageName() {
		int bg = getCurrentBg();
		return bg == 0 || bg == 2 ? String.format("image/bg/%02d_engawa.png", bg) : null;
	}

	// ================================================================ garden: scrolling

	int scrollX;
	int prevScrollX;
	/** The spoon may scroll the garden at the view's edges (set once a drag has left the edges) */
	boolean autoScroll;
	private Walker niwasakiScroller;

	/** The house is expanded: the garden is twice as wide and scrolls */
	boolean rollChance() {
		return dataStore.isSet(50);
	}

	Walker getNiwasakiScroller() {
		if (niwasakiScroller == null) {
			niwasakiScroller = new Walker(gameSystem, 0, 0, graphics.viewWidth, graphics.viewHeight, graphics.viewWidth,
					graphics.viewHeight, 0.9F);
		}
		niwasakiScroller.setBounds(0, 0, graphics.viewWidth, graphics.viewHeight,
				rollChance() ? GARDEN_W : graphics.viewWidth, graphics.viewHeight);
		return niwasakiScroller;
	}

	int getNiwasakiScrollX() {
		return (int) getNiwasakiScroller().posXFloat;
	}

	int clampScroll(int x) {
		return CommonUtils.clampInt(x, 0, rollChance() ? GARDEN_W - graphics.viewWidth : 0);
	}

	int toScreenX(int x) {
		return x - scrollX;
	}

	int toScreenY(int y) {
		return y;
	}

	// ================================================================ garden: bowls and food

	/** Placed item per table (the current background's goods; tables 0 and 7 hold food), -1 none */
	final int[] placedItems = filled(TABLE_MAX, -1);
	private final int[] tableStates = new int[TABLE_MAX];
	/** Servings of each food kind in a full bowl, in dozens */
	final int[] foodAmounts = { 2, 3, 3, 3, 3, 4, 4, 5 };
	/** Pieces of food shown per table: kind, place (garden) and sort key */
	final int[] foodCounts = new int[TABLE_MAX];
	final int[][] foodTypes = new int[TABLE_MAX][7];
	final int[][] foodXs = new int[TABLE_MAX][7];
	final int[][] foodYs = new int[TABLE_MAX][7];
	final int[][] foodOrder = new int[TABLE_MAX][7];
	/** The food window: the bowl chosen, its first table, the item shown, and the window is up */
	final boolean[] bowlReady = { true, true };
	int selectedBowl;
	int foodWindowTable;
	int foodWindowItem;
	boolean foodWindowOpen;

	/** Food kind i of the food window (items 0 to 7 are the foods) */
	static int getItemAt(int i) {
		return i;
	}

	static int getFoodIndex(int item) {
		return item >= 0 && item < 8 ? item : -1;
	}

	static int getBowlTable(int bowl) {
		return bowl * 7;
	}

	static int getBowlIndex(int t) {
		return t == 0 ? 0 : t == 7 ? 1 : -1;
	}

	private int bowlEaten(int bowl) {
		return coins[bowl == 0 ? 9 : 11];
	}

	private int bowlServings(int food) {
		return foodAmounts[food] * 12;
	}

	/** -1 empty, -2 some eaten, else the servings of the full bowl */
	int getBowlStatus(int bowl) {
		int food = getFoodIndex(placedItems[getBowlTable(bowl)]);
		if (food < 0) return -1;
		return bowlEaten(bowl) > 0 ? -2 : bowlServings(food);
	}

	/** Fills bowl table t with item; fromStock takes one from the player's stock (kibble is free). */
	void setBowlItem(int t, int item, boolean fromStock) {
		int bowl = getBowlIndex(t);
		if (bowl < 0 || getFoodIndex(item) < 0) return;
		if (fromStock && item != 0 && flagBytes[item] > 0 && flagBytes[item] < 100) flagBytes[item]--;
		placedItems[t] = item;
		coins[bowl == 0 ? 9 : 11] = 0;
		refreshFood(t);
		saveGame(false);
	}

	/** The pieces left in a bowl: 7 when full, fewer as it is eaten */
	private void refreshFood(int t) {
		int food = getFoodIndex(placedItems[t]);
		int bowl = getBowlIndex(t);
		if (food < 0 || bowl < 0) {
			foodCounts[t] = 0;
			return;
		}
		int max = bowlServings(food);
		int left = Math.max(0, max - bowlEaten(bowl));
		foodCounts[t] = (left * 7 + max - 1) / max;
		for (int i = 0; i < foodCounts[t]; i++) {
			foodTypes[t][i] = food;
			foodXs[t][i] = getTableLeft(t) + FOOD_PIECES[i][0];
			foodYs[t][i] = getTableY(t) + FOOD_PIECES[i][1];
			foodOrder[t][i] = foodYs[t][i];
		}
	}

	private boolean hasFood() {
		for (int bowl = 0; bowl < 2; bowl++) {
			int t = getBowlTable(bowl);
			int food = getFoodIndex(placedItems[t]);
			if (food >= 0 && canPlaceOn(getCurrentBg(), t) && bowlEaten(bowl) < bowlServings(food)) return true;
		}
		return false;
	}

	/** A bowl eaten up is taken away once no pet sits at it */
	private void clearEatenBowls() {
		for (int bowl = 0; bowl < 2; bowl++) {
			int t = getBowlTable(bowl);
			int food = getFoodIndex(placedItems[t]);
			if (food < 0 || bowlEaten(bowl) < bowlServings(food)) continue;
			boolean seated = false;
			for (int p = 0; p < PET_MAX && !seated; p++) seated = nekoExists[p] && nekoPositions[p][0] == t;
			if (!seated) {
				placedItems[t] = -1;
				coins[bowl == 0 ? 9 : 11] = 0;
				foodCounts[t] = 0;
				gardenDirty = true;
			}
		}
	}

	// ================================================================ garden: pets

	private static final int NEKO_WALK_IN = 100;
	private static final int NEKO_SIT = 200;
	private static final int NEKO_WALK_OUT = 300;
	private static final int NEKO_ON_SPOON = 400;
	private static final int NEKO_HIDDEN = 600;
	private static final long TICK_MS = 60000L;
	private static final long CATCH_UP_MS = 2L * 24 * 60 * 60 * 1000;
	private static final long POINT_STAY_MS = 60000L;

	/** Display slots: position (garden), pet, state, size class, facing (1 right, -1 left), motion */
	final PositionTween[] nekos = tweens(NEKO_SLOTS);
	final int[] slotPets = filled(NEKO_SLOTS, -1);
	private final int[] nekoSlotStates = filled(NEKO_SLOTS, NEKO_HIDDEN);
	final int[] nekoSizes = new int[NEKO_SLOTS];
	private final int[] nekoDirs = filled(NEKO_SLOTS, 1);
	private final String[] nekoMotions = new String[NEKO_SLOTS];
	/** Per pet: a visit is on; where (table and part, or -1 and a drop point); when it ends */
	final boolean[] nekoExists = new boolean[PET_MAX];
	final int[][] nekoPositions = places(PET_MAX);
	private final long[] nekoLeaveTimes = new long[PET_MAX];
	private final boolean[] nekoWalksIn = new boolean[PET_MAX];
	/** Pets in the garden when the garden is entered after the clock was caught up */
	final IntQueue returningNeko = new IntQueue();
	boolean resumePending;
	/** The notebook's records: visits, time of the last visit, 1 = new in the notebook */
	final int[] visitCounts = new int[PET_MAX];
	final long[] lastVisitTimes = new long[PET_MAX];
	final int[] notebookMarks = new int[PET_MAX];
	/** Frames counted per effect channel; channel 2 times the treasure show */
	final int[] seTimers = new int[8];
	final int[] seFlags = new int[8];
	private boolean gardenDirty;

	private static int[] filled(int n, int value) {
		int[] a = new int[n];
		java.util.Arrays.fill(a, value);
		return a;
	}

	private static int[][] places(int n) {
		int[][] a = new int[n][2];
		for (int[] place : a) java.util.Arrays.fill(place, -1);
		return a;
	}

	private static PositionTween[] tweens(int n) {
		PositionTween[] a = new PositionTween[n];
		for (int i = 0; i < n; i++) a[i] = new PositionTween();
		return a;
	}

	static int randomDirection() {
		return CommonUtils.rollChance(1, 2) ? 1 : -1;
	}

	int findNeko(int pet) {
		for (int i = 0; i < NEKO_SLOTS; i++) {
			if (slotPets[i] == pet) return i;
		}
		return -1;
	}

	/** The pet has a figure in the garden */
	boolean isNekoActive(int pet) {
		return findNeko(pet) >= 0;
	}

	/** The pet sits at its place */
	boolean isNekoPresent(int pet) {
		int slot = findNeko(pet);
		return slot >= 0 && nekoSlotStates[slot] == NEKO_SIT;
	}

	/** 600 when the slot is not drawn in the garden (free, or on the spoon) */
	int getNekoState(int slot) {
		int state = nekoSlotStates[slot];
		return state == NEKO_ON_SPOON ? NEKO_HIDDEN : state;
	}

	int getTotalPlayingNekoCount() {
		int n = 0;
		for (int p = 0; p < PET_MAX; p++) {
			if (nekoExists[p]) n++;
		}
		return n;
	}

	int[] getSlotYs() {
		int[] ys = new int[NEKO_SLOTS];
		for (int i = 0; i < NEKO_SLOTS; i++) ys[i] = nekos[i].getY();
		return ys;
	}

	/** Drops every figure (the visits go on) */
	void resetNekoStates() {
		for (int i = 0; i < NEKO_SLOTS; i++) freeSlot(i);
		while (!spoonQueue.isEmpty()) spoonQueue.pop();
		java.util.Arrays.fill(tableStates, 0);
	}

	private void freeSlot(int slot) {
		slotPets[slot] = -1;
		nekoSlotStates[slot] = NEKO_HIDDEN;
	}

	/** Gives the pet a figure (at the place set by placeNeko or walked in) */
	void respawnNeko(int pet) {
		int slot = findNeko(pet);
		for (int i = 0; i < NEKO_SLOTS && slot < 0; i++) {
			if (slotPets[i] < 0) slot = i;
		}
		if (slot < 0) return;
		slotPets[slot] = pet;
		nekoSlotStates[slot] = NEKO_HIDDEN;
		nekoDirs[slot] = randomDirection();
		nekoMotions[slot] = "walk";
		// Size class from the pet's width: under 80 px 0, then one class per 40 px, at most 3.
		nekoSizes[slot] = CommonUtils.clampInt((animeWidth(petAnime(pet, "walk", 1)) - 40) / 40, 0, 3);
	}

	/** Width of the first step's box of an animation */
	private static int animeWidth(MapLayer layer) {
		short[] info = layer.mapData.tileInfo;
		int run = layer.mapData.runValues.length > 0 ? layer.mapData.runValues[layer.mapData.frameTable[0]] * 10 : -1;
		return run >= 0 && run + 4 < info.length ? info[run + 4] - info[run + 2] : 0;
	}

	/** Sets the pet's figure down at its place; a pet without a place gets a free one first */
	void placeNeko(int pet) {
		int slot = findNeko(pet);
		if (slot < 0) return;
		if (!hasValidPlace(pet) && !choosePlace(pet)) return;
		sit(slot, -1);
	}

	/** Starts the pet's visit where placeNeko put it (the first pet, the spoon lesson) */
	void startNeko(int pet) {
		if (nekoExists[pet]) return;
		if (!hasValidPlace(pet) && !choosePlace(pet)) return;
		beginVisit(pet, nekoPositions[pet][0], nekoPositions[pet][1], currentTimeMs(), false);
	}

	/** The pet's place is there and not taken by another pet */
	private boolean hasValidPlace(int pet) {
		int t = nekoPositions[pet][0];
		int part = nekoPositions[pet][1];
		if (part < 0) return false;
		if (t < 0) return part < getDropPoints(getCurrentBg()).length;
		int item = t < TABLE_MAX ? placedItems[t] : -1;
		if (item < 0) return false;
		int other = getOccupant(t, part);
		for (int s = 0; s < itemSpotCounts[item]; s++) {
			if (itemSpots[item][s] == part) return other < 0 || other == pet;
		}
		return false;
	}

	/** A free seat the pet likes, or else a drop point */
	private boolean choosePlace(int pet) {
		int seat = pickSeat(pet);
		if (seat >= 0) {
			nekoPositions[pet][0] = seat >> 16;
			nekoPositions[pet][1] = seat & 0xffff;
			return true;
		}
		int[][] points = getDropPoints(getCurrentBg());
		if (points.length == 0) return false;
		int point = CommonUtils.randomInclusive(points.length - 1);
		nekoPositions[pet][0] = -1;
		nekoPositions[pet][1] = point;
		return true;
	}

	/** A free seat (table << 16 | part) by the pet's liking: food in the bowls, goods by itemLiking; -1 none */
	private int pickSeat(int pet) {
		int bg = getCurrentBg();
		int[] seats = new int[TABLE_MAX * 6];
		int[] weights = new int[seats.length];
		int n = 0;
		for (int t = 0; t < bgData.tablePositions[bg].length && n < seats.length; t++) {
			int item = placedItems[t];
			if (item < 0 || !canPlaceOn(bg, t)) continue;
			int bowl = getBowlIndex(t);
			int food = getFoodIndex(item);
			int w;
			if (bowl >= 0 && food >= 0) {
				w = bowlEaten(bowl) < bowlServings(food) ? foodLiking[pet][food] : 0;
			} else {
				w = itemLiking[pet][item];
			}
			if (w <= 0) continue;
			for (int s = 0; s < itemSpotCounts[item] && n < seats.length; s++) {
				int part = itemSpots[item][s];
				if (getOccupant(t, part) >= 0) continue;
				seats[n] = t << 16 | part;
				weights[n++] = w;
			}
		}
		if (n == 0) return -1;
		int[] w = new int[n];
		System.arraycopy(weights, 0, w, 0, n);
		return seats[CommonUtils.pickWeightedIndex(w)];
	}

	private int placeX(int pet) {
		int t = nekoPositions[pet][0];
		int bg = getCurrentBg();
		if (t < 0) return getDropPoints(bg)[nekoPositions[pet][1]][0];
		return bgData.tablePositions[bg][t][0] + spotOffsetX[nekoPositions[pet][1]];
	}

	private int placeY(int pet) {
		int t = nekoPositions[pet][0];
		int bg = getCurrentBg();
		if (t < 0) return getDropPoints(bg)[nekoPositions[pet][1]][1];
		return bgData.tablePositions[bg][t][1] + spotOffsetY[nekoPositions[pet][1]];
	}

	/** The figure sits at its pet's place playing motion (index into the seat's motions, -1 picks by weight) */
	private void sit(int slot, int motion) {
		int pet = slotPets[slot];
		nekos[slot].setPosition(placeX(pet), placeY(pet));
		nekoSlotStates[slot] = NEKO_SIT;
		int t = nekoPositions[pet][0];
		if (t < 0) {
			nekoMotions[slot] = "kezukuroi";
			return;
		}
		refreshTableState(t);
		int part = nekoPositions[pet][1];
		int[] w = new int[6];
		for (int j = 0; j < 6; j++) w[j] = spotMotions[part][j] != null ? spotMotionWeights[part][j] : 0;
		if (motion < 0 || motion >= 6 || spotMotions[part][motion] == null) {
			int sum = 0;
			for (int j = 0; j < 6; j++) sum += w[j];
			motion = sum > 0 ? CommonUtils.pickWeightedIndex(w) : -1;
		}
		nekoMotions[slot] = motion >= 0 ? spotMotions[part][motion] : "walk";
	}

	/** A table is used while a figure walks to it */
	private void refreshTableState(int t) {
		int state = 0;
		for (int i = 0; i < NEKO_SLOTS; i++) {
			int pet = slotPets[i];
			if (pet >= 0 && nekoSlotStates[i] == NEKO_WALK_IN && nekoPositions[pet][0] == t) state = 1;
		}
		tableStates[t] = state;
	}

	private void walkIn(int slot) {
		int pet = slotPets[slot];
		int x = placeX(pet);
		int y = placeY(pet);
		int from = x < GARDEN_W / 2 ? -80 : GARDEN_W + 80;
		nekos[slot].setPosition(from, y);
		nekos[slot].moveAtSpeed(x, y, 3);
		nekoDirs[slot] = from < x ? 1 : -1;
		nekoMotions[slot] = "walk";
		nekoSlotStates[slot] = NEKO_WALK_IN;
		nekoWalksIn[pet] = false;
		if (nekoPositions[pet][0] >= 0) tableStates[nekoPositions[pet][0]] = 1;
	}

	private void walkOut(int slot) {
		int x = nekos[slot].getX();
		int y = nekos[slot].getY();
		int to = x < GARDEN_W / 2 ? -80 : GARDEN_W + 80;
		nekos[slot].moveAtSpeed(to, y, 3);
		nekoDirs[slot] = to < x ? -1 : 1;
		nekoMotions[slot] = "walk";
		nekoSlotStates[slot] = NEKO_WALK_OUT;
	}

	/** Puts pet on part `space` of table's item (from the spoon, or walking in) */
	void putNeko(int pet, int table, int space, int dir, int motion, boolean walk) {
		int item = placedItems[table];
		if (item < 0 || space < 0 || space >= itemSpotCounts[item]) return;
		nekoPositions[pet][0] = table;
		nekoPositions[pet][1] = itemSpots[item][space];
		long now = currentTimeMs();
		if (!nekoExists[pet]) {
			beginVisit(pet, table, nekoPositions[pet][1], now, walk);
		} else {
			nekoLeaveTimes[pet] = now + stayOf(nekoPositions[pet][1]);
		}
		respawnNeko(pet);
		int slot = findNeko(pet);
		if (slot < 0) return;
		nekoDirs[slot] = dir;
		if (walk) walkIn(slot);
		else sit(slot, motion);
		addSpoonEffect(getTableX(table), getTableY(table));
		gardenDirty = true;
	}

	/** Puts the pet on slot `slot` down on drop point `point` */
	void putOnPoint(int slot, int pet, int point) {
		removeQueued(slot);
		nekoPositions[pet][0] = -1;
		nekoPositions[pet][1] = point;
		nekoLeaveTimes[pet] = Math.max(nekoLeaveTimes[pet], currentTimeMs() + POINT_STAY_MS);
		if (slotPets[slot] == pet) sit(slot, -1);
		int[] p = getDropPoints(getCurrentBg())[point];
		addSpoonEffect(toScreenX(p[0]), toScreenY(p[1]));
		gardenDirty = true;
	}

	/** The slot's pet left the spoon: back to its place unless it was put somewhere */
	void removeFromSpoon(int slot) {
		removeQueued(slot);
		if (slotPets[slot] >= 0 && nekoSlotStates[slot] == NEKO_ON_SPOON) backToPlace(slot);
	}

	private void removeQueued(int slot) {
		IntQueue q = spoonQueue;
		for (int i = 0; i < q.count; i++) {
			if (q.items[i] != slot) continue;
			System.arraycopy(q.items, i + 1, q.items, i, q.count - i - 1);
			q.count--;
			return;
		}
	}

	private void backToPlace(int slot) {
		int pet = slotPets[slot];
		if (!nekoExists[pet]) {
			freeSlot(slot);
		} else if (hasValidPlace(pet) || choosePlace(pet)) {
			sit(slot, -1);
		} else {
			freeSlot(slot);
		}
	}

	/** The tapped pet's figure, the front one first; -1 none */
	int getTouchedNeko() {
		int hit = -1;
		for (int i = 0; i < NEKO_SLOTS; i++) {
			int state = nekoSlotStates[i];
			if (slotPets[i] < 0 || state == NEKO_HIDDEN || state == NEKO_ON_SPOON) continue;
			int w = 60 + nekoSizes[i] * 20;
			int x = toScreenX(nekos[i].getX()) - w / 2;
			int y = toScreenY(nekos[i].getY()) - w;
			if (gameSystem.hasClickInArea(x, y, w, w) && (hit < 0 || nekos[i].getY() > nekos[hit].getY())) hit = i;
		}
		return hit;
	}

	/** The pet sitting at the tapped table (a pet inside its item is found this way); -1 none */
	int getPetAtTouchedTable() {
		int bg = getCurrentBg();
		for (int t = 0; t < bgData.tablePositions[bg].length; t++) {
			if (placedItems[t] < 0 || !canPlaceOn(bg, t)) continue;
			if (!gameSystem.hasClickInArea(getTableX(t) - 70, getTableY(t) - 110, 140, 120)) continue;
			for (int p = 0; p < PET_MAX; p++) {
				if (nekoExists[p] && nekoPositions[p][0] == t && isNekoPresent(p)) return p;
			}
		}
		return -1;
	}

	// ================================================================ garden: visits

	/**
	 * Every garden frame the scene does not take for itself: the clock runs (visits start and
	 * end), figures move, pets left on the spoon outside spoon mode go back, the bowls show what is
	 * left. A change is saved at once.
	 */
	void updateCommon() {
		for (int i = 0; i < seTimers.length; i++) {
			if (seTimers[i] < 1000000) seTimers[i]++;
		}
		stepGarden(currentTimeMs());
		if (sceneStep / 100 != 3 && !spoonQueue.isEmpty()) releaseSpoon();
		updatePets();
		refreshFood(getBowlTable(0));
		refreshFood(getBowlTable(1));
		if (gardenDirty) {
			gardenDirty = false;
			saveGame(false);
		}
	}

	/**
	 * Catches the garden up to now (also the time the app was closed) and lists the pets in it, so
	 * that the garden sets their figures at their places when it is entered next.
	 */
	void updateActivePets() {
		stepGarden(currentTimeMs());
		while (!returningNeko.isEmpty()) returningNeko.pop();
		for (int p = 0; p < PET_MAX; p++) {
			if (nekoExists[p]) returningNeko.push(p);
		}
		resumePending = true;
		if (gardenDirty) {
			gardenDirty = false;
			saveGame(false);
		}
	}

	/**
	 * The garden clock runs on in ticks of a minute from nekoData[0]. On each tick, each bowl with
	 * food calls a pet: one is drawn by its liking of that food (foodLiking, out of foodLikingTotals);
	 * one already in the garden means nobody comes; else it comes with its visit rate (petVisitPercent)
	 * if there is a free seat it likes (pickSeat). Visits end when their stay is over.
	 * A clock set back stops the garden until it passes the last tick again.
	 */
	private void stepGarden(long now) {
		if (now < nekoData[0]) return;
		if (now - nekoData[0] > CATCH_UP_MS) nekoData[0] = now - CATCH_UP_MS;
		while (nekoData[0] + TICK_MS <= now) {
			long t = nekoData[0] + TICK_MS;
			nekoData[0] = t;
			endVisits(t);
			if (!hasFood()) {
				// Nobody comes without food: jump to the last tick, leaving the visits on to end.
				nekoData[0] = t + (now - t) / TICK_MS * TICK_MS;
				endVisits(nekoData[0]);
				break;
			}
			boolean live = now - t < TICK_MS;
			callPet(0, t, live);
			callPet(1, t, live);
		}
		endVisits(now);
		clearEatenBowls();
	}

	private void callPet(int bowl, long t, boolean live) {
		int table = getBowlTable(bowl);
		int food = getFoodIndex(placedItems[table]);
		if (food < 0 || !canPlaceOn(getCurrentBg(), table) || bowlEaten(bowl) >= bowlServings(food)) return;
		if (foodLikingTotals[food] <= 0 || getTotalPlayingNekoCount() >= NEKO_SLOTS) return;
		int pick = CommonUtils.randomInclusive(foodLikingTotals[food] - 1);
		int pet = -1;
		for (int p = 0; p < PET_MAX && pet < 0; p++) {
			if (!isNekoPlaying[p]) continue;
			pick -= foodLiking[p][food];
			if (pick < 0) pet = p;
		}
		if (pet < 0 || nekoExists[pet] || !CommonUtils.rollChance(petVisitPercent[pet], 100)) return;
		int seat = pickSeat(pet);
		if (seat < 0) return;
		coins[bowl == 0 ? 9 : 11]++;
		beginVisit(pet, seat >> 16, seat & 0xffff, t, live);
	}

	private long stayOf(int part) {
		return Math.max(10, spotStaySeconds[part]) * 1000L;
	}

	/** A visit starts: the place is kept, the stay runs, the notebook counts it */
	private void beginVisit(int pet, int table, int part, long t, boolean walk) {
		nekoExists[pet] = true;
		nekoPositions[pet][0] = table;
		nekoPositions[pet][1] = part;
		nekoLeaveTimes[pet] = t + (table >= 0 ? stayOf(part) : POINT_STAY_MS);
		nekoWalksIn[pet] = walk;
		visitCounts[pet]++;
		lastVisitTimes[pet] = t;
		if (notebookMarks[pet] == 0) notebookMarks[pet] = 1;
		gardenDirty = true;
	}

	private void endVisits(long t) {
		// The spoon lesson keeps its pet.
		if (dataStore.isSet(7)) return;
		for (int p = 0; p < PET_MAX; p++) {
			if (!nekoExists[p] || nekoLeaveTimes[p] > t) continue;
			int slot = findNeko(p);
			if (slot >= 0 && nekoSlotStates[slot] == NEKO_ON_SPOON) continue;
			endVisit(p);
		}
	}

	/**
	 * A visit ends: a pet that sat on an item leaves the seat's spoons (spotSilverSpoons silver, or with
	 * spotGoldPercent percent a gold one instead), and with petTreasurePercent percent brings its treasure
	 * if it is not had yet and none is waiting.
	 */
	private void endVisit(int pet) {
		int t = nekoPositions[pet][0];
		if (t >= 0) {
			int part = nekoPositions[pet][1];
			boolean gold = CommonUtils.rollChance(spotGoldPercent[part], 100);
			addGift(pet, placedItems[t], gold ? 0 : spotSilverSpoons[part], gold ? 1 : 0);
		}
		int treasure = petTreasures[pet];
		if (coins[12] == 0 && treasure >= 0 && !dataStore.isSet(treasure + 100)
				&& CommonUtils.rollChance(petTreasurePercent[pet], 100)) {
			coins[12] = pet + 1;
		}
		nekoExists[pet] = false;
		nekoPositions[pet][0] = -1;
		nekoPositions[pet][1] = -1;
		gardenDirty = true;
	}

	/**
	 * Figures follow the visits: new ones walk in (or sit down when caught up), ended ones walk out.
	 * In the playground's catch the figures are its pets instead (updatePlayground).
	 */
	void updatePets() {
		if (catchActive && currentScene == 1500) {
			updatePlayground();
			return;
		}
		for (int p = 0; p < PET_MAX; p++) {
			if (nekoExists[p] && findNeko(p) < 0) respawnNeko(p);
		}
		for (int i = 0; i < NEKO_SLOTS; i++) {
			int pet = slotPets[i];
			if (pet < 0) continue;
			switch (nekoSlotStates[i]) {
			case NEKO_HIDDEN:
				if (!nekoExists[pet] || !hasValidPlace(pet) && !choosePlace(pet)) freeSlot(i);
				else if (nekoWalksIn[pet]) walkIn(i);
				else sit(i, -1);
				break;
			case NEKO_WALK_IN:
				if (!nekoExists[pet]) {
					walkOut(i);
					break;
				}
				nekos[i].step();
				if (nekos[i].isFinished()) sit(i, -1);
				break;
			case NEKO_SIT:
				if (!nekoExists[pet]) walkOut(i);
				break;
			case NEKO_WALK_OUT:
				nekos[i].step();
				if (nekos[i].isFinished()) freeSlot(i);
				break;
			}
		}
	}

	// ================================================================ garden: gifts

	/** Gifts waiting: {pet, item it sat on or -1, silver, gold}; the gifts screen lists them. */
	final short[][] giftEntries = new short[GIFT_MAX][4];
	int giftCount;

	private void addGift(int pet, int item, int silver, int gold) {
		if (silver <= 0 && gold <= 0) return;
		if (giftCount < GIFT_MAX) {
			short[] e = giftEntries[giftCount++];
			e[0] = (short) pet;
			e[1] = (short) item;
			e[2] = (short) silver;
			e[3] = (short) gold;
			return;
		}
		// The list is full: the pet's latest gift (or else the last one) takes the spoons.
		int i = GIFT_MAX - 1;
		while (i > 0 && giftEntries[i][0] != pet) i--;
		if (giftEntries[i][0] != pet) i = GIFT_MAX - 1;
		giftEntries[i][2] = (short) Math.min(Short.MAX_VALUE, giftEntries[i][2] + silver);
		giftEntries[i][3] = (short) Math.min(Short.MAX_VALUE, giftEntries[i][3] + gold);
	}

	/** Receives gift i: its spoons are added and it leaves the list */
	void receiveGift(int i) {
		if (i < 0 || i >= giftCount) return;
		addSilver(giftEntries[i][2]);
		addPoints(giftEntries[i][3]);
		for (int j = i; j < giftCount - 1; j++) System.arraycopy(giftEntries[j + 1], 0, giftEntries[j], 0, 4);
		giftCount--;
	}

	// ================================================================ garden: the spoon

	/** Spoon position (view): the hand on the handle; the bowl is the image's left third */
	final PositionTween spoon = new PositionTween();
	/** Slots of the pets on the spoon */
	final IntQueue spoonQueue = new IntQueue();
	boolean spoonReleased;
	boolean spoonDragging;
	boolean overTable;
	boolean overPoint;
	int spoonFace = 2;
	private int spoonPose = 2;
	private int spoonLayer = 2;
	private final int[][] spoonEffects = filled2(8, -1);

	private static int[][] filled2(int n, int age) {
		int[][] a = new int[n][3];
		for (int[] e : a) e[2] = age;
		return a;
	}

	private CachedBitmap spoonImage() {
		return SpoonPickState.getActiveSpoonImage(this);
	}

	int getSpoonW() {
		CachedBitmap image = spoonImage();
		return image == null ? 150 : image.imageWidth;
	}

	private int getSpoonH() {
		CachedBitmap image = spoonImage();
		return image == null ? 60 : image.imageHeight;
	}

	int getSpoonColliderX() {
		return spoon.getX() - getSpoonW() * 5 / 6;
	}

	int getSpoonColliderY() {
		return spoon.getY() - getSpoonH() / 2;
	}

	int getSpoonColliderW() {
		return getSpoonW() / 3;
	}

	int getSpoonColliderH() {
		return getSpoonH();
	}

	int getSpoonBowlX() {
		return getSpoonColliderX() + getSpoonColliderW() / 2;
	}

	int getSpoonBowlY() {
		return getSpoonColliderY() + getSpoonColliderH() - 5;
	}

	/** Spoon pose (10: over a place to pour) and the pets' layer (9: riding, 10: leaning to pour) */
	void setSpoonImage(int pose, int layer) {
		spoonPose = pose;
		spoonLayer = layer;
	}

	/** The spoon button (the chosen spoon's icon), above the gifts button: hold it to take the spoon */
	void setSpoonButton(int id) {
		int img = 157 + CommonUtils.clampInt(coins[19], 0, 8);
		placeButton(id, img, graphics.getViewWidth() - getImageWidth(img) - 10,
				graphics.getViewHeight() - getImageHeight(img) - 20 - getImageHeight(184), 640);
	}

	/** The spoon goes back empty to the spoon button (pets on it go back to their places first) */
	void resetSpoon() {
		releaseSpoon();
		spoon.setPosition(spoonHomeX(), spoonHomeY());
		spoonDragging = false;
		spoonReleased = false;
		autoScroll = false;
		overTable = false;
		overPoint = false;
		spoonFace = 2;
		setSpoonImage(2, 2);
	}

	/** The spoon rests on the spoon button */
	int spoonHomeX() {
		return spriteLayer != null && spriteLayer.used[6] ? spriteLayer.drawX[6] + spriteLayer.drawW[6] / 2 : graphics.viewWidth - 60;
	}

	int spoonHomeY() {
		return spriteLayer != null && spriteLayer.used[6] ? spriteLayer.drawY[6] + spriteLayer.drawH[6] / 2 : graphics.viewHeight - 160;
	}

	/** The pets on the spoon go back to their places */
	void releaseSpoon() {
		while (!spoonQueue.isEmpty()) {
			int slot = spoonQueue.pop();
			if (slotPets[slot] >= 0 && nekoSlotStates[slot] == NEKO_ON_SPOON) backToPlace(slot);
		}
	}

	/**
	 * The finger holds the spoon: it follows, and scoops the pets under its bowl (up to 3).
	 * spoonReleased is set on the frame the finger lets go.
	 */
	void updateSpoon() {
		TouchManager touch = gameSystem;
		int finger = -1;
		for (int i = 0; i < 5 && finger < 0; i++) {
			if (touch.touchDownTime[i] != 0L) finger = i;
		}
		spoonReleased = false;
		if (finger < 0) {
			if (spoonDragging) {
				spoonDragging = false;
				spoonReleased = true;
				autoScroll = false;
			}
			return;
		}
		int x = touch.currentX[finger];
		int y = touch.currentY[finger];
		if (!spoonDragging) {
			// Taken again where it was left.
			int w = getSpoonW();
			spoonDragging = x >= spoon.getX() - w && x <= spoon.getX() + w / 3
					&& y >= spoon.getY() - getSpoonH() && y <= spoon.getY() + getSpoonH();
			if (!spoonDragging) return;
		}
		spoon.setPosition(x, y);
		if (x > -graphics.letterboxX + 100 && x < graphics.getViewWidth() - 100) autoScroll = rollChance();
		scoop();
	}

	private void scoop() {
		int cx = getSpoonColliderX();
		int cy = getSpoonColliderY();
		int cw = getSpoonColliderW();
		int ch = getSpoonColliderH();
		for (int i = 0; i < NEKO_SLOTS && spoonQueue.count < SPOON_MAX; i++) {
			int state = nekoSlotStates[i];
			if (slotPets[i] < 0 || (state != NEKO_SIT && state != NEKO_WALK_IN)) continue;
			int w = 60 + nekoSizes[i] * 20;
			int x = toScreenX(nekos[i].getX()) - w / 2;
			int y = toScreenY(nekos[i].getY()) - w;
			if (!CommonUtils.rectanglesOverlap(x, y, x + w, y + w, cx, cy, cx + cw, cy + ch)) continue;
			nekoSlotStates[i] = NEKO_ON_SPOON;
			if (state == NEKO_WALK_IN && nekoPositions[slotPets[i]][0] >= 0) refreshTableState(nekoPositions[slotPets[i]][0]);
			spoonQueue.push(i);
			addSpoonEffect(getSpoonBowlX(), getSpoonBowlY());
		}
	}

	/** After the finger lets go with nothing on the spoon, it glides back to the spoon button. */
	void updateDrag() {
		if (spoonDragging) return;
		if (spoonReleased && spoonQueue.isEmpty()) spoon.moveTo(spoonHomeX(), spoonHomeY(), 10);
		spoon.step();
	}

	private void addSpoonEffect(int x, int y) {
		for (int[] e : spoonEffects) {
			if (e[2] >= 0) continue;
			e[0] = x;
			e[1] = y;
			e[2] = 0;
			return;
		}
	}

	// ================================================================ garden: treasure, arrow, time

	boolean treasureShowing;
	int treasureNeko;
	int treasureItem;
	int treasurePhase;
	int treasureX;
	float treasureScale;

	boolean arrowVisible;
	int arrowFromX;
	int arrowFromY;
	int arrowToX;
	int arrowToY;
	int arrowWidth;
	int arrowHeight;
	int arrowTime;

	/** The pet bringing its treasure, walking */
	MapLayer getTakaraNekoAnime() {
		return petAnime(treasureNeko, "takara", 1);
	}

	/** The treasure pet walks in when its animation moves; a still one grows in place */
	boolean isAnimatedTreasure(int pet) {
		return petAnime(pet, "takara", 1).mapData.frameLength[0] > 1;
	}

	/** Draws the treasure pet at (x, y), scaled by the canvas's zoomScale */
	static void drawTreasureNeko(MapLayer anime, GlCanvas g, int x, int y) {
		if (anime == null || anime.mapData.frameLength == null) return;
		if (g.zoomScale != 1.0F) anime.drawScaled(g, x, y, g.zoomScale);
		else anime.drawFrame(g, x, y);
	}

	MapLayer getEffect(String name) {
		return anime("anime/effect/" + name);
	}

	/** The clock was set back past the garden's last tick */
	boolean isClockRewound() {
		return currentTimeMs() < nekoData[0];
	}

	/** Now on the garden clock */
	long getNekoPoint() {
		return currentTimeMs();
	}

	/** A span of ms as h:mm:ss */
	static String formatDuration(long ms) {
		long s = Math.max(0L, (ms + 999) / 1000);
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/** Day y/m/d (month 1 to 12) is before today */
	boolean isNewDay(int y, int m, int d) {
		return y * 10000 + m * 100 + d < CommonUtils.currentYear() * 10000 + CommonUtils.currentMonth() * 100
				+ CommonUtils.currentDay();
	}

	/** Frames since the treasure show's timer was last set to 0 */
	int getFrameTime() {
		return seTimers[2];
	}

	// ================================================================ garden: drawing

	/** Animation at path, or a blank one when the file is missing (draws nothing) */
	private MapLayer anime(String path) {
		MapLayer layer = loadAnime(path);
		if (layer.mapData.frameLength == null || layer.textures == null || layer.textures[0] == null) {
			layer.mapData.chunkTable = new short[0];
			layer.mapData.cellData = new short[0];
			layer.mapData.tileInfo = new short[10];
			layer.mapData.frameTable = new short[6];
			layer.mapData.runValues = new short[1];
			layer.mapData.frameLength = new short[] { 1 };
			layer.mapData.frameCount = 1;
		}
		return layer;
	}

	private String goodsKey(int item) {
		String key = itemXmlNames[item][0];
		return key != null ? key : String.format("%03d", item);
	}

	/** Pet's motion, facing right, or left (dir < 0) from the "_l" file */
	private MapLayer petAnime(int pet, String motion, int dir) {
		String key = petAnimKeys[pet] != null ? petAnimKeys[pet] : String.format("pet%02d", pet);
		return anime("anime/pet/" + key + "_" + motion + (dir < 0 ? "_l" : ""));
	}

	private void drawAnime(MapLayer layer, int step, int x, int y) {
		layer.playFrame(0, 0);
		layer.setFrameStep(step);
		layer.drawFrame(graphics, x, y);
	}

	/** Item table t holds; 4 motions: 0/1 back and front, 2/3 back and front with a pet at it */
	MapLayer getTableAnime(int t) {
		int item = placedItems[t];
		return item < 0 ? null : anime("anime/goods/" + goodsKey(item));
	}

	/** A piece of food kind `type`, stepping with the clock (each table at its own phase) */
	MapLayer getFoodAnime(int type, int t) {
		MapLayer layer = anime("anime/food/" + goodsKey(getItemAt(type)));
		layer.setFrameStep(frameCounter / 4 + t);
		return layer;
	}

	void drawBackground() {
		CachedBitmap image = loadImageCached(String.format("image/bg/%02d.png", getCurrentBg()), -1);
		if (image != null) graphics.drawSpriteNatural(image, toScreenX(0), toScreenY(0), 0);
	}

	void drawNeko(int slot) {
		int pet = slotPets[slot];
		if (pet < 0) return;
		drawAnime(petAnime(pet, nekoMotions[slot], nekoDirs[slot]), frameCounter / 4 + slot * 3,
				toScreenX(nekos[slot].getX()), toScreenY(nekos[slot].getY()));
	}

	/** Spoon mode: where the pets on the spoon can be put down */
	void drawDropMarks(GlCanvas g) {
		if (spoonQueue.isEmpty() || dataStore.isSet(7)) return;
		CachedBitmap mark = getImage(306);
		for (int[] p : getDropPoints(getCurrentBg())) {
			g.drawSpriteNatural(mark, toScreenX(p[0]), toScreenY(p[1]), 3);
		}
	}

	/** The pets riding the spoon (drawn before the spoon, which covers them) */
	void drawSpoonNekos() {
		int lean = spoonLayer == 10 ? TouchManager.serpentineIndex(frameCounter, 6) : 0;
		for (int i = 0; i < spoonQueue.count; i++) {
			int pet = slotPets[spoonQueue.items[i]];
			if (pet < 0) continue;
			String motion = spoonQueue.count == 1 ? "normal_ride" : i == 0 ? "double_ride_bottom" : "double_ride_top";
			drawAnime(petAnime(pet, motion, 1), frameCounter / 4, getSpoonBowlX() + lean, getSpoonBowlY() - i * 18);
		}
	}

	void drawSpoon() {
		CachedBitmap image = spoonImage();
		if (image == null) return;
		int bob = spoonPose == 10 ? TouchManager.serpentineIndex(frameCounter, 6) : 0;
		graphics.drawSpriteNatural(image, spoon.getX() - image.imageWidth * 5 / 6, spoon.getY() - image.imageHeight / 2 - bob, 0);
	}

	/** Puffs where pets were scooped or put down */
	void drawSpoonEffects() {
		MapLayer layer = getEffect("ef_spoon");
		for (int[] e : spoonEffects) {
			if (e[2] < 0) continue;
			drawAnime(layer, e[2] / 2, e[0], e[1]);
			e[2]++;
			if (e[2] / 2 >= layer.mapData.frameLength[0]) e[2] = -1;
		}
	}

	/** A reward of n spoons (type 1 gold, else silver), centred on (x, y) */
	void drawSpoonIcon(int type, int n, int x, int y) {
		CachedBitmap icon = getImage(type == 1 ? 22 : 20);
		graphics.drawSpriteNatural(icon, x, y, 3);
		if (n > 1) {
			graphics.setColor(0, 0, 0, 255);
			graphics.drawText("x" + n, x + (icon == null ? 0 : icon.imageWidth / 2), y, 2);
			graphics.setWhite();
		}
	}

	/**
	 * The spoon lesson's hint (the core draws it over the garden): a finger travels from arrowFrom
	 * to arrowTo every arrowTime frames, and an arrow arrowWidth x arrowHeight bobs over the target.
	 */
	void drawTutorialArrow() {
		if (!arrowVisible || arrowToX == -9999 || arrowTime <= 0) return;
		int t = frameCounter % arrowTime;
		int x = arrowFromX + (arrowToX - arrowFromX) * t / arrowTime;
		int y = arrowFromY + (arrowToY - arrowFromY) * t / arrowTime;
		graphics.drawSpriteRect(getImage(15), arrowToX, arrowToY - 80 - TouchManager.serpentineIndex(frameCounter, 10),
				arrowWidth, arrowHeight, 1 | 8);
		graphics.drawSpriteNatural(getImage(351), x, y, 1);
	}

	// ================================================================ garden: save

	/**
	 * Garden block of the save, big-endian: version (1); placed items: count (1), each 2;
	 * visits: count (1), each pet (1), table (1, -1 = drop point), part or point (2), end (4, s);
	 * gifts: count (1), each pet, item, silver, gold (2 each); notebook: count (1), each pet (1),
	 * visits (2), last visit (4, s), mark (1).
	 */
	int writeGarden(byte[] buf, int off) {
		buf[off++] = 1;
		buf[off++] = (byte) placedItems.length;
		for (int item : placedItems) off += TouchManager.writeInt(item, buf, off, 2);
		int n = 0;
		for (int p = 0; p < PET_MAX; p++) {
			if (nekoExists[p]) n++;
		}
		buf[off++] = (byte) n;
		for (int p = 0; p < PET_MAX; p++) {
			if (!nekoExists[p]) continue;
			buf[off++] = (byte) p;
			buf[off++] = (byte) nekoPositions[p][0];
			off += TouchManager.writeInt(nekoPositions[p][1], buf, off, 2);
			off += TouchManager.writeInt((int) (nekoLeaveTimes[p] / 1000), buf, off, 4);
		}
		buf[off++] = (byte) giftCount;
		for (int i = 0; i < giftCount; i++) {
			for (int k = 0; k < 4; k++) off += TouchManager.writeInt(giftEntries[i][k], buf, off, 2);
		}
		n = 0;
		for (int p = 0; p < PET_MAX; p++) {
			if (visitCounts[p] > 0 || notebookMarks[p] != 0) n++;
		}
		buf[off++] = (byte) n;
		for (int p = 0; p < PET_MAX; p++) {
			if (visitCounts[p] <= 0 && notebookMarks[p] == 0) continue;
			buf[off++] = (byte) p;
			off += TouchManager.writeInt(Math.min(visitCounts[p], 0xffff), buf, off, 2);
			off += TouchManager.writeInt((int) (lastVisitTimes[p] / 1000), buf, off, 4);
			buf[off++] = (byte) notebookMarks[p];
		}
		return off;
	}

	int readGarden(byte[] buf, int off) {
		java.util.Arrays.fill(placedItems, -1);
		java.util.Arrays.fill(nekoExists, false);
		for (int[] place : nekoPositions) java.util.Arrays.fill(place, -1);
		java.util.Arrays.fill(visitCounts, 0);
		java.util.Arrays.fill(lastVisitTimes, 0L);
		java.util.Arrays.fill(notebookMarks, 0);
		giftCount = 0;
		resetNekoStates();
		if (buf[off++] != 1) return off;
		int n = buf[off++] & 0xff;
		for (int i = 0; i < n; i++, off += 2) {
			if (i < TABLE_MAX) placedItems[i] = (short) TouchManager.readInt(buf, off, 2);
		}
		n = buf[off++] & 0xff;
		for (int i = 0; i < n; i++, off += 8) {
			int p = buf[off] & 0xff;
			if (p >= PET_MAX) continue;
			nekoExists[p] = true;
			nekoPositions[p][0] = buf[off + 1];
			nekoPositions[p][1] = TouchManager.readInt(buf, off + 2, 2);
			nekoLeaveTimes[p] = (TouchManager.readInt(buf, off + 4, 4) & 0xffffffffL) * 1000;
			nekoWalksIn[p] = false;
		}
		giftCount = Math.min(buf[off++] & 0xff, GIFT_MAX);
		for (int i = 0; i < giftCount; i++) {
			for (int k = 0; k < 4; k++, off += 2) giftEntries[i][k] = (short) TouchManager.readInt(buf, off, 2);
		}
		n = buf[off++] & 0xff;
		for (int i = 0; i < n; i++, off += 8) {
			int p = buf[off] & 0xff;
			if (p >= PET_MAX) continue;
			visitCounts[p] = TouchManager.readInt(buf, off + 1, 2);
			lastVisitTimes[p] = (TouchManager.readInt(buf, off + 3, 4) & 0xffffffffL) * 1000;
			notebookMarks[p] = buf[off + 7];
		}
		return off;
	}

	// ================================================================ goods

	// ---------------------------------------------------------------- lists of the screens

	/** Where the four cards of a page stand (left and right of the top row, then of the bottom row) */
	static final int[][] cardPositions = { { 32, 100 }, { 326, 100 }, { 32, 416 }, { 326, 416 } };

	/** The page shown in a paged view, and the number of pages */
	int currentRow;
	int rowCount;
	/** 0 the paged view, 1 to 4 the list view's tab (food, indoor, outdoor, big); the tab the list view opens on */
	int activeTab;
	int defaultTab = 1;
	/** How far the pages are dragged across, in px */
	int scrollOffset;
	/** The shop's card tapped once on the page (-1 none), and the shop row chosen */
	int focusIndex = -1;
	int selectedIndex;
	/** The shop rows on offer, in page order */
	int[] shopIndices = new int[0];
	/**
	 * Drag scale of the paged lists: a page is a cell one view high that moves one view across, so
	 * a drag across counts height / width (set as a list is built)
	 */
	float scale = 1.5F;
	/** The gifts list's first row and focus, kept while it is built again */
	int giftListFocus;
	int giftListFirstRow;
	/** Scene that built each list in listViews */
	private final int[] listScenes = new int[8];

	/**
	 * List `slot` of the current scene, built by the scene when there is none or when another scene
	 * built the one there: the shop's and the goods shelf's pages (slot 0) and their tab lists
	 * (slots 1 to 4), the gifts list (slot 0).
	 */
	ScrollBarView loadStage(int slot, int param) {
		switch (currentScene) {
		case 400:
		case 500:
		case 1000:
			return loadAlbumList(slot, param);
		}
		if (listViews[slot] == null || listScenes[slot] != currentScene) {
			scale = (float) graphics.contentHeight / graphics.contentWidth;
			ScrollBarView list = null;
			switch (currentScene) {
			case 700:
				ShopController shop = ShopController.getInstance(this);
				list = slot == 0 ? shop.buildCategoryList() : shop.buildItemList(slot);
				break;
			case 800:
				ShopBuyScene shelf = ShopBuyScene.getInstance(this);
				list = slot == 0 ? shelf.createItemPage() : shelf.createTabPage(slot);
				break;
			case 1100:
				list = ChestPlacer.getInstance(this).createList();
				break;
			case 1400:
				list = PurchaseState2.getInstance(this).createList();
				break;
			case 2100:
				list = HouseBuyState.getInstance(this).createMenu();
				break;
			case 1600:
				list = SpoonMenuScene.getInstance(this).createLayer();
				break;
			case 2000:
				list = WallpaperSaveScene.createPager(this, slot);
				break;
			}
			listViews[slot] = list;
			listScenes[slot] = currentScene;
		}
		return (ScrollBarView) listViews[slot];
	}

	/** Drops list `slot` of the current scene (the one its loadStage gives), so that it is built again */
	void releaseItem(int slot) {
		listViews[slot] = null;
		if (currentScene != 400 && currentScene != 500 && currentScene != 1000) return;
		albumLists[slot] = null;
		albumListsDropped[slot] = true;
	}

	/** Drops the list view's lists (tabs 1 to 4), so they are built again from the stock when opened */
	void dropTabLists() {
		for (int slot = 1; slot <= 4; slot++) releaseItem(slot);
	}

	/** Builds the paged view's list again for what is on offer now (it opens on the page kept for it) */
	void rebuildPageList() {
		releaseItem(0);
		loadStage(0, 0);
	}

	/** The list is still moving (dragged, thrown or settling on a page) */
	static boolean hasActiveMotion(PageScroller list) {
		return list.velocity != 0.0F || list.pixelOffset != 0;
	}

	/** The page arrows: previous (action 130) and next (action 140) */
	boolean isPrevPageAction() {
		return buttonAction == 130;
	}

	boolean isNextPageAction() {
		return buttonAction == 140;
	}

	/** The button switching between pages and the list (action 630) */
	boolean isViewSwitchAction() {
		return buttonAction == 630;
	}

	/** The page arrows at the sides, between the rows of cards */
	void setLeftArrowButton(int id) {
		addLeftArrow(id, -graphics.letterboxX, cardPositions[2][1] - getImageHeight(17) / 2 - 8);
	}

	void setRightArrowButton(int id) {
		addRightArrow(id, graphics.getViewWidth() - getImageWidth(18), cardPositions[3][1] - getImageHeight(18) / 2 - 8);
	}

	/** The four cards of the page (sprites 20 to 23, action 170, valued 0 to 3) */
	void drawPetSlots() {
		for (int i = 0; i < 4; i++) {
			addTouchArea(20 + i, cardPositions[i][0], cardPositions[i][1], getImageWidth(108), getImageHeight(108), 170, i);
		}
	}

	void refreshSlotSprites() {
		for (int i = 0; i < 4; i++) removeSprite(20 + i);
	}

	/** The list view's tabs across at y (sprites 24 to 27, action 660, each valued by its picture: food, indoor, outdoor, big) */
	void setCategoryButtons(int y) {
		int[] tabs = { 295, 298, 297, 296 };
		int w = 0;
		for (int img : tabs) w += getImageWidth(img) + 10;
		int x = graphics.centerX(w - 10);
		for (int i = 0; i < tabs.length; i++) {
			spriteLayer.setObject(24 + i, tabs[i], -1, x, y, getImageWidth(tabs[i]), getImageHeight(tabs[i]), 660, tabs[i]);
			x += getImageWidth(tabs[i]) + 10;
		}
	}

	/** Keeps the gifts list's first row and focus */
	void keepGiftListPlace(ScrollBarView list) {
		if (list == null) return;
		giftListFirstRow = list.firstRow;
		giftListFocus = list.getFocusIndex();
	}

	private int waitEnd;

	/**
	 * The lesson's pause: once per visit of a screen (waitStarted tells it has been started) it
	 * starts `frames` frames in which the screen's taps are dropped.
	 */
	void startWait(int frames) {
		if (!waitStarted) {
			waitStarted = true;
			waitEnd = frameCounter + frames;
		}
		if (frameCounter < waitEnd) clearFrameInput();
	}

	// ---------------------------------------------------------------- drawing of the screens

	/** An image centred across, its top at y (flags as drawSpriteNatural's) */
	void drawCenteredImage(CachedBitmap image, int y, int flags) {
		if (image != null) graphics.drawSpriteNatural(image, graphics.centerX(image.imageWidth), y, flags);
	}

	/** "page / pages" at the bottom */
	void drawStatusBar(int page, int pages) {
		int y = graphics.letterboxY + graphics.viewHeight - getImageHeight(342) / 2 - 4;
		graphics.drawSpriteNatural(getImage(342), graphics.viewWidth / 2, y, 1 | 2);
		graphics.setBlack();
		graphics.setTextSize(24);
		graphics.drawText(page + " / " + Math.max(pages, 1), graphics.viewWidth / 2, y, 1 | 2);
		graphics.setWhite();
	}

	/** The frame round the card chosen on the page */
	void drawCardFrame(int slot) {
		int x = cardPositions[slot][0] - scrollOffset;
		int y = cardPositions[slot][1];
		int w = getImageWidth(108);
		int h = getImageHeight(108);
		graphics.setColor(255, 128, 0, 255);
		// drawRectOutline draws the outline of the box x, y, w, h (see GlCanvas)
		for (int i = 0; i < 3; i++) graphics.drawRectOutline(x - i, y - i, w + 2 * i, h + 2 * i);
		graphics.setWhite();
	}

	/** The message window under the cards, with text in it */
	void drawMessageText(GlCanvas g, String text) {
		int x = centeredLeft(getImageWidth(346));
		int y = 726;
		g.drawSpriteNatural(getImage(346), x, y, 0);
		setSmallFont();
		g.setBlack();
		gameSystem.drawWrappedText(g, text, x + 70, y + g.getTextHeight() + 45, 45, 8);
		g.setWhite();
	}

	/** What the shop and the goods shelf say while no card is chosen */
	String getDefaultShopMessage() {
		return localize(currentScene == 700 ? "ほしいものを2回タッチすると%r買うことができます"
				: "グッズを2回タッチすると%rおにわにおけます");
	}

	/** A stock count in a list row: its right edge at x, centred on y */
	void drawStockCount(int n, int x, int y) {
		graphics.setBlack();
		graphics.setTextSize(28);
		graphics.drawText("x " + n, x, y, 4 | 2);
		graphics.setWhite();
	}

	/** A price: type 1 in the gold digits, else in the silver ones (flags 1, 2 centre on x, y; 4, 8 as drawSilver's) */
	void drawNumber(int n, float x, float y, int type, int flags) {
		drawDigitsAt(type == 1 ? 337 : 336, n, x, y, flags);
	}

	/** A silver price in the small digits of the list rows */
	void drawSmallSilverPrice(int n, float x, float y, int flags) {
		drawDigitsAt(339, n, x, y, flags);
	}

	/** A gold price in the small gold digits of the list rows */
	void drawSmallGoldPrice(int n, float x, float y, int flags) {
		drawDigitsAt(340, n, x, y, flags);
	}

	private void drawDigitsAt(int strip, int n, float x, float y, int flags) {
		int w = getImageWidth(strip) / 10 * Integer.toString(Math.max(0, n)).length();
		int h = getImageHeight(strip);
		int px = (int) x - ((flags & 1) != 0 ? w / 2 : 0);
		int py = (int) y - ((flags & 2) != 0 ? h / 2 : 0);
		drawDigits(strip, n, px, py, flags & (4 | 8));
	}

	// ---------------------------------------------------------------- the stamp of a purchase

	/** The stamp is coming down */
	boolean isStampFalling() {
		return stampFrame >= 0 && stampFrame < STAMP_FRAMES;
	}

	// ---------------------------------------------------------------- items and the shop

	/** A food, which goes in a bowl (the others are goods, which stand on a spot) */
	boolean isFood(int item) {
		return getFoodIndex(item) >= 0;
	}

	/** A good's size mark: big or small */
	CachedBitmap getSizeMark(int item) {
		return getImage(itemSizes[item] == 1 ? 251 : 252);
	}

	/** The player has the item (a good owned, or some of a food) */
	boolean hasItem(int item) {
		return flagBytes[item] != 0;
	}

	/** The item becomes the player's for good (its stock 100: without limit) */
	void setItem(int item) {
		flagBytes[item] = 100;
	}

	/** Adds n to the stock of a counted item */
	void addStock(int item, int n) {
		flagBytes[item] = (byte) (flagBytes[item] + n);
	}

	/**
	 * What shop row k gives: 0 its item, owned once; 2 an amount of a counted item (1, spoons, is
	 * given by no row of the data)
	 */
	int getNekoRank(int k) {
		return exclusive[cellOffsetY[k]] ? 2 : 0;
	}

	boolean hasEnoughGold(int n) {
		return coins[1] >= n;
	}

	/** Shop row k is in the data */
	boolean isNekoVisible(int k) {
		return cellOffsetY[k] >= 0;
	}

	/** The item belongs in tab 1 food, 2 indoor or 3 outdoor goods (its kind), or 4 the big goods */
	boolean isInTab(int item, int tab) {
		return tab == 4 ? itemSizes[item] == 1 : itemKinds[item] == tab;
	}

	// ---------------------------------------------------------------- goods in the garden

	/** The good chosen on the shelf to be placed */
	int pendingItem = -1;
	/** Placed in the garden, by item */
	final boolean[] placedInGarden = new boolean[200];
	/** The shelf was left to place a good, so it opens again as it was */
	boolean placingFromShelf;
	/** Kind of each table, by background: 3 a food bowl, 0 a spot for small goods, 2 a spot for big ones */
	final int[][] tableKinds = new int[BG_MAX][];
	{
		int[] kinds = { 3, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 2 };
		java.util.Arrays.fill(tableKinds, kinds);
	}

	/** Tables 7 and up lie in the expansion */
	static boolean isSevenOrAbove(int t) {
		return t >= 7;
	}

	/** Table t of bg is in the part of the garden the player has, holds nothing, and no pet heads for it */
	boolean isCellFree(int bg, int t) {
		return canPlaceOn(bg, t) && isTableEmpty(t) && !isTableUsed(t);
	}

	/** Item may go on table t of bg: the table is free and the item does not stand on another one */
	boolean canPlaceItem(int bg, int t, int item) {
		if (!isCellFree(bg, t)) return false;
		for (int other : placedItems) {
			if (other == item) return false;
		}
		return true;
	}

	/** Table t's anchor (the middle of its bottom) in the garden */
	int getTableGardenX(int bg, int t) {
		return bgData.tablePositions[bg][t][0];
	}

	int getTableViewY(int bg, int t) {
		return toScreenY(bgData.tablePositions[bg][t][1]);
	}

	/** Table t's anchor x on the view */
	int getTableViewX(int bg, int t) {
		return toScreenX(bgData.tablePositions[bg][t][0]);
	}

	/** The mark of a free spot: 213 a spot, 214 a big spot (the not-fitting ones are 216, 215) */
	private int placeMark(int t) {
		return tableKinds[getCurrentBg()][t] == 2 ? 214 : 213;
	}

	/** A button over the mark standing on the anchor (x, y) in the garden, for table `t` */
	void addPlacementButton(int id, int x, int y, int action, int t) {
		int w = getImageWidth(placeMark(t));
		int h = getImageHeight(placeMark(t));
		addTouchArea(id, x - w / 2, y - h, w, h, action, t);
		spriteLayer.setOffset(id, -scrollX);
	}

	/** The placement buttons follow the garden's scroll */
	void scrollPlacementButtons() {
		for (int id = 1; id <= TABLE_MAX && id < 64; id++) {
			if (spriteLayer.used[id] && spriteLayer.code[id] == 180) spriteLayer.setOffset(id, -scrollX);
		}
	}

	/** Draws the mark on table t (current background): 0 fits, 1 does not; 2, 3 the same on a big spot */
	void drawTableMark(int t, int mark) {
		int[] marks = { 213, 216, 214, 215 };
		graphics.drawSpriteNatural(getImage(marks[mark]), getTableX(t), getTableY(t), 1 | 8);
	}

	/** Puts item on table t: a food fills the bowl from the stock, a good stands there */
	void putItemOnTable(int t, int item) {
		if (getBowlIndex(t) >= 0) {
			setBowlItem(t, item, true);
		} else {
			placedItems[t] = item;
			gardenDirty = true;
		}
	}

	/** Marks the items that stand in the garden */
	void markPlacedItems() {
		java.util.Arrays.fill(placedInGarden, false);
		for (int item : placedItems) {
			if (item >= 0) placedInGarden[item] = true;
		}
	}

	/** Puts item away from the garden: the pets at it end their visits, and a bowl is emptied */
	void removeItemFromGarden(int item) {
		for (int t = 0; t < placedItems.length; t++) {
			if (placedItems[t] != item) continue;
			for (int p = 0; p < PET_MAX; p++) {
				if (nekoExists[p] && nekoPositions[p][0] == t) endVisit(p);
			}
			int bowl = getBowlIndex(t);
			if (bowl >= 0) coins[bowl == 0 ? 9 : 11] = 0;
			foodCounts[t] = 0;
			placedItems[t] = -1;
		}
		gardenDirty = true;
	}

	// ---------------------------------------------------------------- gifts

	// ================================================================ purchases: rooms, special rooms, gold spoons

	/** The store's purchases (gold spoon packs and special rooms), made by the screen that asks the store */
	PurchaseManager audioPlayer;
	/** The room chosen in the room list */
	int selectedBg;
	/** The special rooms were opened from the room list (their close goes back there) */
	boolean isLocked;
	/** What the purchase screens show: 1 waiting for the store, 2 the list */
	int subPhase;
	/** A gold spoon purchase waits for the store's answer */
	boolean waitingForPurchase;
	/** The goods on each room's tables, kept while another room is out; -1 none */
	final int[][] rankTable = rooms();

	private static int[][] rooms() {
		int[][] a = new int[BG_MAX][TABLE_MAX];
		for (int[] room : a) java.util.Arrays.fill(room, -1);
		return a;
	}

	void playSe5() { playSe(5); }
	void playSe6() { playSe(6); }

	int getPicLeft(int id) {
		return spriteLayer.drawX[id];
	}

	/** The sign shown while the store is asked */
	void drawTitle() {
		graphics.drawSpriteNatural(getImage(130), graphics.viewWidth / 2, graphics.viewHeight / 2, 3);
	}

	/** Loads the room's icon for the special rooms list */
	void prepareBgIcon(int bg) {
		PurchaseState2.getIcon(this, bg);
	}

	String getStageName(int bg) {
		return stageData.texts[bg];
	}

	/** Room bg is in the data */
	boolean isStageAvailable(int bg) {
		return stageData != null && bg >= 0 && bg < stageData.texts.length && stageData.texts[bg] != null;
	}

	/** The player has room bg (flag 50 + bg; for room 0, the garden, that is the house expansion) */
	boolean isStageCleared(int bg) {
		return dataStore.isSet(50 + bg);
	}

	/** Enough gold spoons for room bg; with a coupon (coins[15]) a room costs half, the expansion not */
	boolean canPlayStage(int bg) {
		int price = stageData.values[bg];
		if (bg != 0 && coins[15] > 0) price /= 2;
		return getGold() >= price;
	}

	/** The player has room bg now; a room newly had starts with no goods */
	void clearStageRecords(int bg) {
		if (!isStageCleared(bg)) java.util.Arrays.fill(rankTable[bg], -1);
		dataStore.set(50 + bg);
	}

	void setCurrentBg(int bg) {
		coins[14] = bg;
	}

	/** The garden catches up to now */
	void processEvents() {
		stepGarden(currentTimeMs());
	}

	/** The pet's visit ends now, before its stay is over (so it leaves no gift); at once drops its figure */
	void returnPetHome(int pet, boolean atOnce) {
		if (nekoExists[pet]) {
			nekoExists[pet] = false;
			nekoPositions[pet][0] = -1;
			nekoPositions[pet][1] = -1;
			gardenDirty = true;
		}
		int slot = findNeko(pet);
		if (atOnce && slot >= 0) freeSlot(slot);
	}

	/** The bowls' tables keep their food in every room */
	boolean isSpecialSlot(int t) {
		return getBowlIndex(t) >= 0;
	}

	/** Takes what stands on table t off */
	void releaseNekoSlot(int t) {
		placedItems[t] = -1;
		tableStates[t] = 0;
		foodCounts[t] = 0;
	}

	/** No table is waited on */
	void clearSlotUsage() {
		java.util.Arrays.fill(tableStates, 0);
	}

	/** No figure in the garden and no pet waiting to come back into it */
	void initSlots() {
		resetNekoStates();
		while (!returningNeko.isEmpty()) returningNeko.pop();
	}

	/** Lets go of the current room's picture (the next room's loads when it is drawn) */
	void refreshRoom() {
		String path = String.format("image/bg/%02d.png", getCurrentBg());
		CachedBitmap image = namedImages.remove(languageId == 2 ? "lang/en/" + path : path);
		if (image != null) gameSystem.releaseTexture(image);
	}

	/** The goods of room bg stand on the tables: the bowls' food is laid out anew */
	void setEquippedGoods(int bg) {
		refreshFood(getBowlTable(0));
		refreshFood(getBowlTable(1));
	}

	/** The rooms' goods in the save: marker (1), rooms (1), then each table's item (2 each) */
	int writeRooms(byte[] buf, int off) {
		buf[off++] = 1;
		buf[off++] = (byte) rankTable.length;
		for (int[] room : rankTable) {
			for (int item : room) off += TouchManager.writeInt(item, buf, off, 2);
		}
		return off;
	}

	int readRooms(byte[] buf, int off) {
		for (int[] room : rankTable) java.util.Arrays.fill(room, -1);
		if (buf[off++] != 1) return off;
		int n = buf[off++] & 0xff;
		for (int bg = 0; bg < n; bg++) {
			for (int t = 0; t < TABLE_MAX; t++, off += 2) {
				if (bg < BG_MAX) rankTable[bg][t] = (short) TouchManager.readInt(buf, off, 2);
			}
		}
		return off;
	}

	// ================================================================ album

	// ---------------------------------------------------------------- album: notebook (400)

	/** The notebook's pets in its order and their count; the pet open and its place in that order */
	int[] notebookPets = new int[0];
	int notebookPetCount;
	int openPet;
	/** What the notebook draws: 0 the pets (grid or list), 1 a pet's page, 2 a pet's photos */
	int drawMode;
	/** The pets view shown (0 the grid, else the list of that id) and the list view's id */
	int scrollPage;
	int savedPage;
	/** The treasure shown (its place in the treasure list), -1 none */
	int chosenTreasure = -1;
	/** The treasure tiles under a finger this frame, by their place in the list */
	final boolean[] treasureTilesTouched = new boolean[100];
	/** The three goods the open pet likes best (item ids, -1 none) */
	final int[] favouriteGoods = { -1, -1, -1 };
	/** Names the player gave the pets in the notebook; null keeps the pet's own name */
	final String[] nickNames = new String[PET_MAX];
	/** The pet being renamed, and whether it had no nickname when the input opened */
	int renamedPet;
	boolean nickNameWasEmpty;
	/** The name input was closed without OK; its text stays as it was opened */
	volatile boolean nameInputDismissed;
	private volatile String inputText;
	/** The lists by id (AlbumScene and MenuScreen build them), and those to build anew on their next use */
	private final ScrollBarView[] albumLists = new ScrollBarView[8];
	private final boolean[] albumListsDropped = new boolean[8];

	/** The notebook opens on its pets: every album's photos are read again and the lists rebuilt */
	void initAlbum() {
		forgetPhotos();
		for (int i = 0; i < albumLists.length; i++) releaseItem(i);
	}

	/** Album list n (the pet or album it shows is arg); null while none was asked for (releaseItem) */
	private ScrollBarView loadAlbumList(int n, int arg) {
		if (albumListsDropped[n]) {
			albumListsDropped[n] = false;
			scale = (float) graphics.contentHeight / graphics.contentWidth;
			albumLists[n] = createAlbumList(n, arg);
		}
		return albumLists[n];
	}

	/**
	 * 0 the notebook's grid pages, 1 its list of pets, 5 the photo pages of pet arg, 6 the albums,
	 * 7 the albums a photo of the open pet can move to.
	 */
	private ScrollBarView createAlbumList(int n, int arg) {
		switch (n) {
		case 0:
			return AlbumScene.getInstance(this).createGridList();
		case 1:
			return AlbumScene.getInstance(this).createSaveList();
		case 5:
			return AlbumScene.getInstance(this).createPageLayer(arg);
		case 6:
			return MenuScreen.getInstance(this).createList(-1);
		case 7:
			return MenuScreen.getInstance(this).createList(openPet);
		}
		return null;
	}

	/** Moves sprite id to x */
	void setSpriteX(int id, int x) {
		setSpritePos(id, x, spriteLayer.originY[id]);
	}

	/** Puts sprite id at the left edge */
	void setButtonLeft(int id) {
		setSpritePos(id, -graphics.letterboxX, spriteLayer.originY[id]);
	}

	/** The notebook's place after i, d places on (wrapping round) */
	int nextNotebookPlace(int i, int d) {
		return CommonUtils.wrapAdd(i, notebookPetCount - 1, d);
	}

	/** The pet is new in the notebook (visited, its page not yet opened) */
	boolean isNewInNotebook(int pet) {
		return notebookMarks[pet] == 1;
	}

	/** The pet's treasure is had */
	boolean hasTakara(int pet) {
		return petTreasures[pet] >= 0 && dataStore.isSet(petTreasures[pet] + 100);
	}

	/** The treasure at place i of the treasure list is had */
	boolean hasTreasureAt(int i) {
		if (i == -1) return true;
		return i >= 0 && i < slotCount && dataStore.isSet(slotTreasures[i] + 100);
	}

	/** A rare pet (level 1): it has no number in the notebook */
	boolean isRarePet(int pet) {
		return nekoLevel[pet] == 1;
	}

	/** The three goods pet likes best (itemLiking), best first */
	void findFavouriteGoods(int pet) {
		java.util.Arrays.fill(favouriteGoods, -1);
		for (int k = 0; k < itemTotal; k++) {
			int item = itemList[k];
			int like = itemLiking[pet][item];
			if (like <= 0) continue;
			for (int i = 0; i < favouriteGoods.length; i++) {
				if (favouriteGoods[i] >= 0 && itemLiking[pet][favouriteGoods[i]] >= like) continue;
				System.arraycopy(favouriteGoods, i, favouriteGoods, i + 1, favouriteGoods.length - i - 1);
				favouriteGoods[i] = item;
				break;
			}
		}
	}

	/** The pet's face (image/pet/&lt;face key&gt;.png); -1 a pet not known, 99 the album for all */
	CachedBitmap loadFaceImage(int pet) {
		if (pet == ALBUM_ALL) return getImage(0);
		if (pet < 0 || petOptionKeys[pet] == null) return getImage(33);
		return loadImageCached("image/pet/" + petOptionKeys[pet] + ".png", -1);
	}

	/** The pet's picture on its notebook page (image/pet/&lt;name key&gt;.png) */
	CachedBitmap getPetBitmapTitle(int pet) {
		return petExtraKeys[pet] == null ? null : loadImageCached("image/pet/" + petExtraKeys[pet] + ".png", -1);
	}

	/** The pet's tag beside its picture (image/pet/&lt;icon key&gt;.png) */
	CachedBitmap loadLabelImage(int pet) {
		return petAssetKeys[pet] == null ? null : loadImageCached("image/pet/" + petAssetKeys[pet] + ".png", -1);
	}

	/** A card of the notebook's list filling the rectangle */
	void drawListCard(int x, int y, int w, int h) {
		graphics.drawSpriteRect(getImage(326), x, y, w, h, 0);
	}

	/** The treasure's picture, w x h, on the page's treasure button (sprite 12) */
	void drawPopupImage(CachedBitmap image, int w, int h) {
		graphics.drawSpriteRect(image, getPicCenterX(12), getPicCenterY(12), w, h, 3);
	}

	/** Opens the name input with text in it; the activity is busy until it is answered */
	void openNameInput(final String text) {
		inputText = text;
		nameInputDismissed = false;
		activity.busy = true;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final android.widget.EditText edit = new android.widget.EditText(activity);
				edit.setSingleLine(true);
				edit.setText(text);
				new android.app.AlertDialog.Builder(activity).setTitle(localize("なまえ")).setView(edit)
						.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
							public void onClick(android.content.DialogInterface dialog, int which) {
								inputText = edit.getText().toString();
								activity.busy = false;
							}
						}).setNegativeButton(android.R.string.cancel, null)
						.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
							public void onDismiss(android.content.DialogInterface dialog) {
								if (!activity.busy) return;
								nameInputDismissed = true;
								activity.busy = false;
							}
						}).show();
			}
		});
	}

	/** The text of the name input: what was typed, or what it opened with if it was not answered */
	String getInputText() {
		return inputText;
	}

	/** A name is kept in at most this many UTF-8 bytes */
	int getNameBytesLimit() {
		return 36;
	}

	// ---------------------------------------------------------------- album: photos (the photo pages, 500)

	/** The album of photos that show no one pet */
	static final int ALBUM_ALL = 99;
	/** Photos an album holds */
	static final int ALBUM_MAX = 12;
	/** A photo's frame on the page, and the photo in it */
	private static final int PHOTO_W = 246;
	private static final int PHOTO_H = 164;

	/** The photo page in view, the photo chosen on it (-1 none) and that photo's place in the album */
	int photoPage;
	int chosenFrame = -1;
	int highlightedPhoto = -1;
	/** The photo a delete is asked for */
	int pendingPictureIndex;
	/** Frames a dragged photo has been held at an edge (100 and on: the page turns) */
	int edgeHoldFrames;
	/** Scratch: the photo pages of the pet being built */
	int photoPageCount;
	/** The photo page's step; 1000 when it closes */
	int photoPageStep;
	/** The photo page was opened from the albums list, so it closes without a fade */
	boolean openedFromAlbumList;
	/** Per pet: its best photo's place + 1, 0 none */
	final int[] bestPhotos = new int[PET_MAX];
	/** Per album: the places that hold a photo (bit i = photo i), read from the files */
	private final long[] pictureBits = new long[PET_MAX];
	private final boolean[] pictureBitsRead = new boolean[PET_MAX];
	private final HashMap<String, CachedBitmap> photoImages = new HashMap<String, CachedBitmap>();

	/** Photo i of album pet is the file &lt;filesDir&gt;/&lt;key&gt;.png */
	static String photoKey(int pet, int i) {
		return String.format("photo_%03d_%02d", pet, i);
	}

	/** The album for all has no best photo */
	static boolean isAlbumForAll(int pet) {
		return pet == ALBUM_ALL;
	}

	/** How many photos the album holds */
	int albumCapacity(int pet) {
		return ALBUM_MAX;
	}

	/** Reads which places of album pet hold a photo */
	void refreshPictureFlags(int pet) {
		long bits = 0;
		for (int i = 0; i < 64; i++) {
			if (TouchManager.fileExists(gameSystem.getSavePath(photoKey(pet, i)))) bits |= 1L << i;
		}
		pictureBits[pet] = bits;
		pictureBitsRead[pet] = true;
	}

	private long pictureBits(int pet) {
		if (!pictureBitsRead[pet]) refreshPictureFlags(pet);
		return pictureBits[pet];
	}

	/** Place i of album pet holds a photo */
	boolean hasPhoto(int pet, int i) {
		return i >= 0 && i < 64 && (pictureBits(pet) & 1L << i) != 0;
	}

	/** The photos album pet holds */
	int countPhotos(int pet) {
		return Long.bitCount(pictureBits(pet));
	}

	/** The save name of a new photo in album pet: its first free place */
	String newPhotoKey(int pet) {
		int i = 0;
		while (hasPhoto(pet, i)) i++;
		return photoKey(pet, i);
	}

	/** The photos of album pet move up to close the gaps; the best photo follows its file (and is saved) */
	void compactPictures(int pet) {
		refreshPictureFlags(pet);
		int mark = bestPhotos[pet];
		int newMark = mark > 0 && !hasPhoto(pet, mark - 1) ? 0 : mark;
		int n = 0;
		for (int i = 0; i < 64; i++) {
			if (!hasPhoto(pet, i)) continue;
			if (i != n) gameSystem.renameSave(photoKey(pet, i), photoKey(pet, n));
			if (mark == i + 1) newMark = n + 1;
			n++;
		}
		forgetPhotos();
		if (newMark != mark) {
			bestPhotos[pet] = newMark;
			saveGame(false);
		}
	}

	/** Photo i of album pet is the best one */
	boolean isBestPhoto(int pet, int i) {
		return bestPhotos[pet] == i + 1;
	}

	void setBestPhoto(int pet, int i) {
		bestPhotos[pet] = i + 1;
	}

	/** Photo i of album pet, null when there is none */
	CachedBitmap getPhoto(int pet, int i) {
		String path = gameSystem.getSavePath(photoKey(pet, i));
		CachedBitmap image = photoImages.get(path);
		if (image == null && hasPhoto(pet, i)) {
			byte[] data = readFile(path);
			if (data != null) {
				image = gameSystem.createTextureFromBytes(data, 0, data.length);
				photoImages.put(path, image);
			}
		}
		return image;
	}

	/** The pet's best photo, null when none is chosen */
	CachedBitmap getBestPhoto(int pet) {
		return bestPhotos[pet] > 0 ? getPhoto(pet, bestPhotos[pet] - 1) : null;
	}

	/** The photos changed on file: the albums are read again and the photos loaded again */
	void forgetPhotos() {
		for (CachedBitmap image : photoImages.values()) gameSystem.releaseTexture(image);
		photoImages.clear();
		java.util.Arrays.fill(pictureBitsRead, false);
	}

	private static byte[] readFile(String path) {
		java.io.FileInputStream in = null;
		try {
			in = new java.io.FileInputStream(path);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			return null;
		} finally {
			CommonUtils.closeQuietly(in);
		}
	}

	/** The album's frame (the photo window) and the photo in it */
	int getPictureFrameW() {
		return getImageWidth(9);
	}

	int getPictureFrameH() {
		return getImageHeight(9);
	}

	int getPictureImageW() {
		return PHOTO_W;
	}

	int getPictureImageH() {
		return PHOTO_H;
	}

	/** Top left of frame i of a photo page: two across, three down */
	int getPhotoFrameX(int i) {
		return graphics.centerX(getPictureFrameW() * 2 + 28) + i % 2 * (getPictureFrameW() + 28);
	}

	int getPhotoFrameY(int i) {
		return -graphics.letterboxY + 120 + i / 2 * (getPictureFrameH() + 8);
	}

	/** The page of album pet in view: its frames (the best one marked) with the photos and their pins */
	void drawPictureFrames(int pet) {
		for (int j = -6; j < 12; j++) {
			int i = photoPage * 6 + j;
			int x = getPhotoFrameX((j + 6) % 6) + (j + 6) / 6 * graphics.contentWidth - graphics.contentWidth - scrollOffset;
			int y = getPhotoFrameY((j + 6) % 6);
			if (i < 0 || x > graphics.getViewWidth() || x + getPictureFrameW() < -graphics.letterboxX) continue;
			boolean photo = hasPhoto(pet, i);
			if (photo && highlightedPhoto == i) graphics.setColorScaleRgb(0.8F, 0.8F, 0.95F);
			graphics.drawSpriteNatural(getImage(isBestPhoto(pet, i) ? 10 : 9), x, y, 0);
			if (photo && highlightedPhoto == i) graphics.restoreColorScale();
			if (!photo) continue;
			graphics.drawSpriteRect(getPhoto(pet, i), x + (getPictureFrameW() - PHOTO_W) / 2, y + 20, PHOTO_W, PHOTO_H, 0);
			graphics.drawSpriteNatural(getImage(1 + i % 6), x + getPictureFrameW() / 2, y + 6, 3);
		}
	}

	/**
	 * Shares photo i of album pet (kind 0 Twitter, 1 Facebook, 2 Instagram): the photo in its
	 * frame as a picture in the external cache, sent through the app's share Intent.
	 */
	void sharePhoto(int kind, int pet, int i) {
		playSe8();
		String path = gameSystem.buildShareImage(activity, gameSystem.getSavePath(photoKey(pet, i)),
				"image/" + ImageNames.getImagePath(8), "image/" + ImageNames.getImagePath(9), "image/" + ImageNames.getImagePath(1));
		if (path == null || !activity.shareContent(kind, getAlbumTitle(pet), path)) setSystemMessage(localize("失敗しました"));
	}

	/** The album's name: "(pet)'s album", or the album for all */
	String getAlbumTitle(int pet) {
		if (pet == ALBUM_ALL) return localize("みんなのアルバム");
		return String.format(localize("%sのアルバム"), getPetName(pet));
	}

	// ---------------------------------------------------------------- album: camera (1000)

	/** Camera mode: 0 choose a pet, 1 the whole view, 2 the frame, 3 the whole garden (wide) */
	int cameraMode;
	/** The garden's camera shortcut to open with (1 the frame on the spoon, 2 whole view, 3 wide), 0 done */
	int cameraRequest;
	/** A capture is on: the pets stand still and no buttons are drawn */
	boolean capturing;
	/** The shift that brings the frame into the view for its capture */
	int captureShiftX;
	/** The garden's scroll before a panorama moved it */
	int bgOffsetX;
	/** The frame: 0 not held, 1 held, 2 dragged */
	int dragState;
	/** Two fingers resize the frame */
	boolean pinching;
	/** The album a framed shot goes to (a pet, or the album for all) */
	int shotAlbum = ALBUM_ALL;
	/** The photo saved (or replaced) in that album, -1 none */
	int savedPhoto = -1;
	/** Replacing: the photo chosen to go, and the one picked on the page (-1 none) */
	int replacedPhoto;
	int pickedPhoto = -1;
	/** The albums list chose the album (0), which answers the save's question yes; a yes/no window sets 1 */
	int autoMode;
	/** The album save's message is up with its share buttons */
	boolean systemMessageWaiting;
	/** The framed shot, as a texture for its preview */
	CachedBitmap shotPreview;
	/** Pets sitting at each table (the camera's targets there), listed by listTablePets */
	final int[] tablePetCounts = new int[TABLE_MAX];
	final int[][] tablePets = new int[TABLE_MAX][8];
	/** The frame: x in the garden, y on the view, and its size */
	private float shotX = 170;
	private float shotY = 380;
	private float shotW = 300;
	private float shotH = 200;

	/** Sets the camera mode; the buttons go (the house button stays) and the mode's own are laid out by the camera */
	void setModeCamera(int mode) {
		cameraMode = mode;
		spriteLayer.reset();
		setHouseButton(5);
	}

	/** The mode's shutter: a tap on the view (action 230, or 360 for the wide one), or on the frame (240) */
	void setCameraFrameButtons(int mode) {
		if (mode == 1 || mode == 3) {
			addTouchArea(15, -graphics.letterboxX, -graphics.letterboxY, graphics.contentWidth, graphics.contentHeight, mode == 1 ? 230 : 360, 0);
		} else if (mode == 2) {
			clampSingleShotPos();
			addTouchArea(15, (int) getSingleShotFrameX(), (int) getSingleShotFrameY(), (int) shotW, (int) shotH, 240, 0);
		}
	}

	/** The frame on the view */
	float getSingleShotFrameX() {
		return shotX - scrollX;
	}

	float getSingleShotFrameY() {
		return shotY;
	}

	float getSingleShotFrameW() {
		return shotW;
	}

	float getSingleShotFrameH() {
		return shotH;
	}

	/** The frame's left edge, in the garden */
	void setSingleShotFrameX(float x) {
		shotX = x;
	}

	void setSingleShotFrameY(float y) {
		shotY = y;
	}

	void setSingleShotFrameW(float w) {
		shotW = w;
	}

	void setSingleShotFrameH(float h) {
		shotH = h;
	}

	void shiftSingleShot(float dx, float dy) {
		shotX += dx;
		shotY += dy;
	}

	/** The frame at (x, y) of the view */
	void setCameraPos(int x, int y) {
		shotX = x + scrollX;
		shotY = y;
	}

	/** Keeps the frame inside the garden */
	void clampSingleShotPos() {
		shotX = CommonUtils.clamp(shotX, 0, (rollChance() ? GARDEN_W : graphics.viewWidth) - shotW);
		shotY = CommonUtils.clamp(shotY, -graphics.letterboxY, graphics.letterboxY + graphics.viewHeight - shotH);
	}

	/** The garden's widest scroll */
	int getNiwasakiScrollMax() {
		return rollChance() ? GARDEN_W - graphics.viewWidth : 0;
	}

	/** Lists the pets sitting at the tables (tablePetCounts, tablePets); the one at the tapped table, -1 none */
	int listTablePets() {
		java.util.Arrays.fill(tablePetCounts, 0);
		for (int p = 0; p < PET_MAX; p++) {
			int t = nekoPositions[p][0];
			if (!nekoExists[p] || t < 0 || t >= TABLE_MAX || !isNekoPresent(p) || tablePetCounts[t] >= tablePets[t].length) continue;
			tablePets[t][tablePetCounts[t]++] = p;
		}
		return getPetAtTouchedTable();
	}

	/** The box of the pet at seat s of table t's list, on the view */
	int getNekoWidth(int t, int s) {
		int slot = findNeko(tablePets[t][s]);
		return 60 + (slot < 0 ? 0 : nekoSizes[slot]) * 20;
	}

	int getNekoHeight(int t, int s) {
		return getNekoWidth(t, s);
	}

	int getNekoPosX(int t, int s) {
		int slot = findNeko(tablePets[t][s]);
		return (slot < 0 ? getTableX(t) : toScreenX(nekos[slot].getX())) - getNekoWidth(t, s) / 2;
	}

	int getNekoPosY(int t, int s) {
		int slot = findNeko(tablePets[t][s]);
		return (slot < 0 ? getTableY(t) : toScreenY(nekos[slot].getY())) - getNekoHeight(t, s);
	}

	/** Figure i is in the garden and not at a table (those are the tables' targets) */
	boolean isTargetVisible(int i) {
		int pet = slotPets[i];
		return pet >= 0 && getNekoState(i) != NEKO_HIDDEN && nekoPositions[pet][0] < 0;
	}

	/** Top left of the box round figure i (100 x 84 above its feet) */
	int getTargetX(int i) {
		return toScreenX(nekos[i].getX()) - 50;
	}

	int getTargetY(int i) {
		return toScreenY(nekos[i].getY()) - 84;
	}

	/** The spoon stops gliding, so its pets stand still for the capture */
	void stopSpoon() {
		spoon.setPosition(spoon.getX(), spoon.getY());
	}

	/** Draws the buttons of the layer that takes the touches now */
	void refreshItems() {
		spriteLayer.drawLayerItems(spriteLayer.getLayer());
	}

	/** The last save's error text is used up */
	void clearMessage() {
		gameSystem.errorMessage = null;
	}

	void releaseShotPreview() {
		if (shotPreview != null) gameSystem.releaseTexture(shotPreview);
		shotPreview = null;
	}

	/** Closes the yes/no window without an answer */
	void resetInputState() {
		if (!yesNoOpen) return;
		yesNoOpen = false;
		yesSelected = false;
		spriteLayer.clearItem(62);
		spriteLayer.clearItem(63);
		spriteLayer.restoreState();
		clearFrameInput();
	}

	/** The system message's window */
	int getSystemMessageY() {
		return graphics.viewHeight / 2 - getImageHeight(348) / 2;
	}

	int getSystemMessageH() {
		return getImageHeight(348);
	}

	/** Saves the framed shot (bitmaps[0]) in album pet: its place, -1 when the album is full, -2 when it fails */
	int saveShot(int pet) {
		if (countPhotos(pet) >= albumCapacity(pet)) return -1;
		int i = 0;
		while (hasPhoto(pet, i)) i++;
		return saveShotAt(pet, i) < 0 ? -2 : i;
	}

	/** The framed shot takes the place of photo i in album pet: i, or -1 when it fails */
	int saveShotAt(int pet, int i) {
		if (gameSystem.saveScreenshot(activity, bitmaps[0], photoKey(pet, i)) != 0) return -1;
		forgetPhotos();
		return i;
	}

	/** The preview of a photo above the yes/no window, in the album's frame */
	void drawPicture(CachedBitmap image) {
		int x = graphics.centerX(getPictureFrameW());
		int y = graphics.viewHeight / 2 + dialogY - getImageHeight(348) / 2 - getPictureFrameH() - 10;
		graphics.drawSpriteNatural(getImage(9), x, y, 0);
		graphics.drawSpriteRect(image, x + (getPictureFrameW() - PHOTO_W) / 2, y + 20, PHOTO_W, PHOTO_H, 0);
	}

	/** The album's name above the preview */
	void drawAlbumTitle() {
		int y = graphics.viewHeight / 2 + dialogY - getImageHeight(348) / 2 - getPictureFrameH() - 40;
		graphics.setTextSize(30);
		graphics.drawTextShadowed(getAlbumTitle(shotAlbum), graphics.viewWidth / 2, y, 3, 0, 0, 0, 0xff, 0xff, 0xff);
	}

	// ---------------------------------------------------------------- album: save

	/**
	 * Album block of the save, after the garden's: version (1); nicknames: count (1), each pet (1)
	 * and name (2-byte length, UTF-8); best photos: count (1), each pet (1) and place + 1 (1).
	 */
	int writeAlbum(byte[] buf, int off) {
		buf[off++] = 1;
		int n = 0;
		for (int p = 0; p < PET_MAX; p++) {
			if (nickNames[p] != null) n++;
		}
		buf[off++] = (byte) n;
		for (int p = 0; p < PET_MAX; p++) {
			if (nickNames[p] == null) continue;
			buf[off++] = (byte) p;
			byte[] name = nickNames[p].getBytes(java.nio.charset.StandardCharsets.UTF_8);
			off += TouchManager.writeInt(name.length, buf, off, 2);
			System.arraycopy(name, 0, buf, off, name.length);
			off += name.length;
		}
		n = 0;
		for (int p = 0; p < PET_MAX; p++) {
			if (bestPhotos[p] > 0) n++;
		}
		buf[off++] = (byte) n;
		for (int p = 0; p < PET_MAX; p++) {
			if (bestPhotos[p] <= 0) continue;
			buf[off++] = (byte) p;
			buf[off++] = (byte) bestPhotos[p];
		}
		return off;
	}

	int readAlbum(byte[] buf, int off) {
		java.util.Arrays.fill(nickNames, null);
		java.util.Arrays.fill(bestPhotos, 0);
		if (buf[off++] != 1) return off;
		int n = buf[off++] & 0xff;
		for (int i = 0; i < n; i++) {
			int p = buf[off++] & 0xff;
			int len = TouchManager.readInt(buf, off, 2);
			off += 2;
			if (p < PET_MAX) nickNames[p] = new String(buf, off, len, java.nio.charset.StandardCharsets.UTF_8);
			off += len;
		}
		n = buf[off++] & 0xff;
		for (int i = 0; i < n; i++, off += 2) {
			int p = buf[off] & 0xff;
			if (p < PET_MAX) bestPhotos[p] = buf[off + 1] & 0xff;
		}
		return off;
	}

	// ================================================================ fortune, panels, playground, dress-up, help

	/** A step that must not be broken off is running (a draw, a save, a reward being paid): the lock screen waits */
	boolean loading;
	/** Sound effects are held back while set */
	boolean seMuted;
	/** Lines of a message split at %r (TouchManager.splitSegments) */
	final String[] textLines = new String[16];

	void playSe3() { playSe(3); }
	// ---------------------------------------------------------------- buttons

	void setButtonCenterY(int id) {
		setSpriteY(id, graphics.centerY(spriteLayer.height[id]));
	}

	/** Small arrows either side of the dressed pet: left fires action 780, right 790 */
	void setSmallLeftArrowButton(int id) {
		placeButton(id, 35, graphics.viewWidth / 2 - 200, graphics.viewHeight / 2 + 100, 780);
	}

	void setSmallRightArrowButton(int id) {
		placeButton(id, 38, graphics.viewWidth / 2 + 200 - getImageWidth(38), graphics.viewHeight / 2 + 100, 790);
	}

	/** Puts sprite id left of sprite other, gap pixels further right (a negative gap leaves room) */
	void placeLeftOf(int id, int other, int gap) {
		setSpritePos(id, spriteLayer.originX[other] - spriteLayer.width[id] + gap, spriteLayer.originY[id]);
	}

	/** Puts sprite id right of sprite other, gap px apart */
	void placeRightOf(int id, int other, int gap) {
		setSpritePos(id, spriteLayer.originX[other] + spriteLayer.width[other] + gap, spriteLayer.originY[id]);
	}

	/** Top y of a box h high standing on the bottom of the view */
	int getBottomY(int h) {
		return graphics.letterboxY + graphics.viewHeight - h;
	}

	/** Left x of a box w wide centred in the left (side 0) or right (side 1) half of the view */
	int halfCenterX(int w, int side) {
		return side * graphics.viewWidth / 2 + (graphics.viewWidth / 2 - w) / 2;
	}

	/** Left x of a box w wide 20 pixels in from the left (side 0) or right (side 1) edge of the view */
	int sideMarginX(int w, int side) {
		return side == 0 ? 20 : graphics.viewWidth - w - 20;
	}

	/** Top of the message window over the menu button at the bottom */
	int getDefaultMessageWindowY() {
		return getBottomY(getImageHeight(348)) - getImageHeight(149) - 20;
	}

	/** Sprite id shows image img, stretched over its area */
	void setButtonImage(int id, int img) {
		spriteLayer.linkIndexA[id] = img;
		spriteLayer.lacksFrame[id] = false;
		spriteLayer.expandRates[id] = -1;
	}

	// ---------------------------------------------------------------- drawing

	/** Image stretched over the whole screen, letterbox included */
	void drawFullscreen(CachedBitmap image) {
		graphics.drawSpriteRect(image, graphics.viewWidth / 2, graphics.viewHeight / 2, graphics.viewWidth + 2 * graphics.letterboxX,
				graphics.viewHeight + 2 * graphics.letterboxY, 3);
	}

	/** The halo (goko) centred on (x, y) */
	void drawMarker(GlCanvas g, int x, int y) {
		g.drawSpriteNatural(getImage(73), x, y, 3);
	}

	/** A count in the digit strip, its right edge at x and its middle at y */
	void drawDigitCount(int n, int x, int y) {
		drawDigits(336, n, x, y - getImageHeight(336) / 2, 4);
	}

	/** "n / total" centred under the page */
	void drawPageNumber(int n, int total) {
		graphics.setBlack();
		graphics.setTextSize(30);
		graphics.drawText(n + " / " + total, graphics.viewWidth / 2, graphics.letterboxY + graphics.viewHeight - 40, 3);
		graphics.setWhite();
	}

	/** Image with its top left at (x, y), mirrored across when flip is set */
	static void drawBitmap(GlCanvas g, CachedBitmap image, int x, int y, boolean flip) {
		g.drawSpriteNatural(image, x, y, flip ? g.FLAG_FLIP_X : 0);
	}

	/** Motion `motion` of an animation, stepping with the clock, at (x, y) */
	void drawAnimation(int motion, MapLayer layer, int x, int y) {
		drawAnimationAt(motion, layer, x, y, 1.0F);
	}

	void drawAnimationAt(int motion, MapLayer layer, int x, int y, float scale) {
		layer.playFrame(motion, 0);
		layer.setFrameStep(frameCounter / 4);
		layer.drawScaled(graphics, x, y, scale);
	}

	/** A message line with its readings marked by @ (the text between %R marks) */
	static String formatLine(String line) {
		return line.replace("%R", "@");
	}

	/** Draws a line from formatLine: the @-marked readings small over the text before them */
	void drawTaggedLine(String line, float x, int y, int flags) {
		gameSystem.drawWrappedText(graphics, line.replace("@", "%R"), (int) x, y, 36, flags);
	}

	/** Help text: @nl@ starts a new line, a text of just @ep@ is an empty line */
	void drawTextWithTags(String text, float x, float y, int flags) {
		if (text == null || text.equals("@ep@")) return;
		gameSystem.drawWrappedText(graphics, text.replace("@nl@", "%r"), (int) x, (int) y, 40, flags);
	}

	/** The image named so in ImageNames (the help pictures), null when there is none */
	CachedBitmap findLabelByName(String name) {
		int n = CommonUtils.indexOf(ImageNames.imageNames, name);
		return n < 0 ? null : getImage(n);
	}

	/** Panel page n's picture, whose pieces the panels show: image/panel/kabegami_NN.png */
	CachedBitmap loadPanelImage(int page) {
		return loadImageCached(String.format("image/panel/kabegami_%02d.png", page), -1);
	}

	/** The pet's name picture: image/pet/&lt;name key&gt;.png */
	CachedBitmap loadEigoImage(int pet) {
		return loadImageCached("image/pet/" + petExtraKeys[pet] + ".png", -1);
	}

	/** The pet's icon: image/pet/&lt;icon key&gt;.png */
	CachedBitmap getPetIcon(int pet) {
		return loadImageCached("image/pet/" + petAssetKeys[pet] + ".png", -1);
	}

	/** Treasure t as worn in motion anim: anime/takara/&lt;key&gt;_&lt;anim&gt;, null when it has none */
	MapLayer loadTreasureAnime(int treasure, String anim) {
		if (treasure < 0 || treasure >= slotCount) return null;
		MapLayer layer = loadAnime("anime/takara/" + treasureKeys[treasure] + "_" + anim);
		return layer.mapData.frameLength == null ? null : layer;
	}

	/** The treasure the pet wears, in motion anim, to draw over it; null when it wears none */
	MapLayer loadAnimationOverlay(int pet, String anim) {
		return pet < 0 ? null : loadTreasureAnime(getWornTreasure(pet), anim);
	}

	/** The spoon, and the pets riding it */
	void drawSpoonWithRiders(GlCanvas g) {
		if (currentScene == 1000 && !photoMode) return;
		drawSpoonNekos();
		drawSpoon();
	}

	/** Link banner i's picture (sysimg_other_0 to 2) */
	int getBannerImage(int i) {
		return 192 + i;
	}

	// ---------------------------------------------------------------- sound

	/** The crane's motor (se_spoon_a_5sec) starts; stopCraneSound stops it */
	void startCraneSound() {
		playSe(19);
	}

	void stopCraneSound() {
		if (audio != null && audio.pool != null && audio.streamIds != null) audio.pool.stop(audio.streamIds[19]);
	}

	// ---------------------------------------------------------------- fortune

	/** The result stamp: image, where it lands, frames since it started coming down (at 2x size) */
	private int stampImage = -1;
	private float stampFrom;
	private float stampTo;
	private int stampX;
	private int stampY;
	private static final int STAMP_FRAMES = 10;
	private int stampFrame = STAMP_FRAMES;
	/** Sound (SoundNames) the stamp makes as it lands, and as it starts coming down; -1 none */
	int stampLandSe = -1;
	int stampStartSe = -1;

	/** The stamp img starts coming down over the view's centre, from scale `from` to `to`, silent */
	void startStamp(int img, float from, float to) {
		stampImage = img;
		stampFrom = from;
		stampTo = to;
		stampFrame = 0;
		stampX = graphics.viewWidth / 2;
		stampY = graphics.viewHeight / 2;
		stampLandSe = -1;
		stampStartSe = -1;
	}

	/** The stamp lands at (x, y) */
	void landStampAt(int x, int y) {
		stampX = x;
		stampY = y;
		drawStamp();
	}

	/** One frame of the stamp coming down, with its sounds */
	void stepStamp() {
		if (stampImage < 0 || stampFrame >= STAMP_FRAMES) return;
		if (stampFrame == 0 && stampStartSe >= 0) playSe(stampStartSe);
		stampFrame++;
		if (stampFrame == STAMP_FRAMES && stampLandSe >= 0) playSe(stampLandSe);
	}

	private void drawStamp() {
		if (stampImage < 0) return;
		CachedBitmap image = getImage(stampImage);
		float s = stampFrom + (stampTo - stampFrom) * stampFrame / STAMP_FRAMES;
		graphics.drawSpriteRect(image, stampX, stampY, image.imageWidth * s, image.imageHeight * s, 3);
	}

	/** Scene 1900 by the fortune's phase: 0 menu, 1 the draw's effect, 2 result, 3 retry, 4 piece, 5 panel done */
	private void drawFortune() {
		PetGameState fortune = PetGameState.getInstance(this);
		switch (fortune.phase) {
		case 0:
			fortune.drawMenu();
			break;
		case 1:
			fortune.drawHeaderAndFooter();
			fortune.fortuneEffect.draw();
			break;
		case 2:
		case 3:
			fortune.drawResultScreen();
			drawStamp();
			break;
		case 4:
			fortune.showPieceObtained();
			break;
		case 5:
			fortune.showPuzzleComplete();
			break;
		}
		if (fortune.phase != 0 && !capturing) spriteLayer.drawLayerItems(0);
	}

	/** pet is one of the data's pets (-1, a rider thrown off, is none) */
	boolean isPetInData(int pet) {
		return pet >= 0 && pet < PET_MAX && isNekoPlaying[pet];
	}

	/** Normal pets (level 0) have the ids 0, 1, 2, ... without gaps */
	int getNormalPetLength() {
		int n = 0;
		while (n < PET_MAX && isNekoPlaying[n] && nekoLevel[n] == 0) n++;
		return n;
	}

	int getRandomNormalPetId() {
		return CommonUtils.randomInclusive(getNormalPetLength() - 1);
	}

	/** A goods item (not a food) */
	int getRandomItemId() {
		int[] goods = new int[itemTotal];
		int n = 0;
		for (int i = 0; i < itemTotal; i++) {
			if (getFoodIndex(itemList[i]) < 0) goods[n++] = itemList[i];
		}
		return n == 0 ? 0 : goods[CommonUtils.randomInclusive(n - 1)];
	}

	/** A treasure, by its place in the list */
	int getRandomTakaraIndex() {
		return CommonUtils.randomInclusive(slotCount - 1);
	}

	int getRandomBgId() {
		return CommonUtils.randomInclusive(stageData.texts.length - 1);
	}

	/** Left of the spoon's bowl when the spoon is held at x (as getSpoonColliderX for the garden's spoon) */
	int spoonColliderXAt(int x) {
		return x - getSpoonW() * 5 / 6;
	}

	int spoonColliderYAt(int y) {
		return y - getSpoonColliderH() / 2;
	}

	// ---------------------------------------------------------------- dress-up

	/** Per pet; [9] is the treasure it wears + 1 (0 none), saved */
	final short[][] nekoStates = new short[PET_MAX][10];
	/** The page the dress-up treasure list opens on */
	int focusStart;

	/** The treasure pet wears, -1 none */
	int getWornTreasure(int pet) {
		return nekoStates[pet][9] - 1;
	}

	/** A treasure cell's index (or -1, the "none" cell) */
	static boolean isValidSlotOrNone(int treasure) {
		return treasure >= -1;
	}

	/**
	 * The pet dir steps from pet in the notebook's order among the pets met, round the ends; pet
	 * itself when it is the only one (or none is met).
	 */
	int stepIndex(int pet, int dir) {
		int[] order = notebookOrder;
		int n = order.length;
		if (n == 0) return pet;
		int at = -1;
		for (int i = 0; i < n && at < 0; i++) {
			if (order[i] == pet) at = i;
		}
		if (at < 0) at = dir > 0 ? n - 1 : 0;
		for (int k = 1; k <= n; k++) {
			int p = order[CommonUtils.floorMod(at + dir * k, n)];
			if (isPetMet(p) || p == pet) return p;
		}
		return pet;
	}

	/** Dress-up block of the save: count (1), each pet (1) and the treasure it wears + 1 (1) */
	int writeDressUp(byte[] buf, int off) {
		int countAt = off++;
		int n = 0;
		for (int p = 0; p < PET_MAX; p++) {
			if (nekoStates[p][9] == 0) continue;
			buf[off++] = (byte) p;
			buf[off++] = (byte) nekoStates[p][9];
			n++;
		}
		buf[countAt] = (byte) n;
		return off;
	}

	int readDressUp(byte[] buf, int off) {
		for (short[] state : nekoStates) java.util.Arrays.fill(state, (short) 0);
		int n = buf[off++] & 0xff;
		for (int i = 0; i < n; i++, off += 2) {
			int p = buf[off] & 0xff;
			if (p < PET_MAX) nekoStates[p][9] = (short) (buf[off + 1] & 0xff);
		}
		return off;
	}

	// ---------------------------------------------------------------- playground

	/** Per figure slot: a pet of the playground's catch stands there (1) or not (0) */
	final int[] catchPetSlots = new int[NEKO_SLOTS];
	/** The catch: the spoon is out for it until the finger lets go with a pet on it */
	boolean isSpoonReady;
	/** The playground's catch is on: its pets stand in the figure slots and walk about (updatePets) */
	boolean catchActive;
	/** Where this round's pets stand: the first of the 12 spots they take (0 to 10) */
	int firstCatchSpot;
	/** The pets caught, and whether the spoon is still carrying them back */
	final PetQueue petQueue = new PetQueue();

	static final class PetQueue {
		final IntQueue caught = new IntQueue();
		boolean active;

		boolean isActive() {
			return active;
		}

		/** The figure slot of the pet caught first, -1 none */
		int getCaughtIndex() {
			return caught.isEmpty() ? -1 : caught.get(0);
		}
	}

	/** The playground's 12 spots (4 across, 3 down) where its pets stand, clear of the spoon's place */
	private static int playSpotX(int spot) {
		return 90 + spot % 4 * 130;
	}

	private static int playSpotY(int spot) {
		return 430 + spot / 4 * 140;
	}

	/** The figures leave the field (the garden puts its visitors back when entered next) */
	void initPets() {
		resetNekoStates();
		java.util.Arrays.fill(catchPetSlots, 0);
		while (!petQueue.caught.isEmpty()) petQueue.caught.pop();
		petQueue.active = false;
	}

	/**
	 * n pets of the data, different ones while there are enough, stand on the spots from
	 * firstCatchSpot on, every fifth of the 12 round.
	 */
	void setRandomFreePetsByPosition(int n) {
		int[] pets = new int[PET_MAX];
		int count = 0;
		for (int p = 0; p < PET_MAX; p++) {
			if (isNekoPlaying[p]) pets[count++] = p;
		}
		if (count == 0) return;
		int[] order = new int[count];
		System.arraycopy(pets, 0, order, 0, count);
		CommonUtils.shuffle(order);
		for (int k = 0; k < n && k < NEKO_SLOTS && k < 12; k++) {
			int pet = order[k % count];
			int spot = (firstCatchSpot + 5 * k) % 12;
			slotPets[k] = pet;
			catchPetSlots[k] = 1;
			nekoSlotStates[k] = NEKO_SIT;
			nekoDirs[k] = randomDirection();
			nekoMotions[k] = "kezukuroi";
			nekoSizes[k] = CommonUtils.clampInt((animeWidth(petAnime(pet, "walk", 1)) - 40) / 40, 0, 3);
			nekos[k].setPosition(playSpotX(spot), playSpotY(spot));
		}
	}

	/** A new catch: the spoon is out for it, nothing is caught */
	void resetCatch() {
		isSpoonReady = true;
		while (!petQueue.caught.isEmpty()) petQueue.caught.pop();
		petQueue.active = false;
	}

	/** The spoon holds a pet and has room for more */
	boolean hasFreeSlot() {
		return !spoonQueue.isEmpty() && spoonQueue.count < SPOON_MAX;
	}

	/**
	 * The catch in the playground: a finger letting go with pets on the spoon catches them and
	 * the spoon carries them back to its place; the pets not caught walk about.
	 */
	private void updatePlayground() {
		if (isSpoonReady) {
			if (spoonReleased && !spoonQueue.isEmpty()) {
				isSpoonReady = false;
				for (int i = 0; i < spoonQueue.count; i++) petQueue.caught.push(spoonQueue.get(i));
				petQueue.active = true;
				spoon.moveTo(spoonHomeX(), spoonHomeY(), 15);
			} else {
				updateDrag();
			}
		} else if (!spoonDragging) {
			boolean home = spoon.getX() == spoonHomeX() && spoon.getY() == spoonHomeY();
			if (!home && spoon.isFinished()) spoon.moveTo(spoonHomeX(), spoonHomeY(), 15);
			spoon.step();
			petQueue.active = !spoon.isFinished();
			if (!petQueue.active) catchActive = false;
		}
		for (int i = 0; i < NEKO_SLOTS; i++) {
			if (catchPetSlots[i] == 0 || slotPets[i] < 0 || nekoSlotStates[i] != NEKO_SIT) continue;
			PositionTween pos = nekos[i];
			if (!pos.isFinished()) {
				pos.step();
			} else if (CommonUtils.rollChance(1, 90)) {
				int x = CommonUtils.clampInt(pos.getX() + CommonUtils.randomBetween(-60, 60), 60, graphics.viewWidth - 60);
				nekoDirs[i] = x < pos.getX() ? -1 : 1;
				nekoMotions[i] = "walk";
				pos.moveAtSpeed(x, pos.getY(), 1);
			} else {
				nekoMotions[i] = "kezukuroi";
			}
		}
	}

	/**
	 * Rewards of attraction i are paid on the day of its first reward and the two days after:
	 * the days since that day (0 before the first reward). coins[22 + i] keeps the day (yyyymmdd).
	 */
	int getDaysSinceStart(int i) {
		int start = coins[22 + i];
		if (start == 0) return 0;
		long from = CommonUtils.dateToMillis(start / 10000, start / 100 % 100 - 1, start % 100);
		long now = CommonUtils.dateToMillis(CommonUtils.currentYear(), CommonUtils.currentMonth() - 1, CommonUtils.currentDay());
		return (int) ((now - from + 12L * 60 * 60 * 1000) / (24L * 60 * 60 * 1000));
	}

	/** A reward of attraction i was paid: its first one starts its three days */
	void startRewardDays(int i) {
		if (coins[22 + i] == 0) {
			coins[22 + i] = CommonUtils.currentYear() * 10000 + CommonUtils.currentMonth() * 100 + CommonUtils.currentDay();
		}
	}

	/** The link banners' pages: [0][Japanese 0, English 1][banner] */
	final String[][][] urls = { { { "http://www.game-maker.example/apps/1", "http://www.game-maker.example/apps/2",
			"http://www.game-maker.example/apps/3" }, { "http://www.game-maker.example/en/apps/1",
			"http://www.game-maker.example/en/apps/2", "http://www.game-maker.example/en/apps/3" } } };

	/** The toy shop's page (url, or its front page when null) */
	void openShopUrl(String url) {
		activity.openUrl(url != null ? url : "http://www.toy-shop.example");
	}

	/** The online store's page (url, or its front page when null) */
	void openExternalUrl(String url) {
		activity.openUrl(url != null ? url : "http://www.online-store.example");
	}

}
