/*
 * Builds and runs a button menu for whichever scene opens it. showMenu lays the primary layout
 * into sprite slots from 30 and hides entries by data-store flags, current scene and idle mode. It
 * may also add an ad flyer, and it sets screenPhase to 100. stepMenu is polled each frame: it runs
 * a nested ad flow keyed by adStep, and otherwise turns the pressed button's action code into a
 * scene move or another screen. Sub-menus go on layer 6 in slots from 40, and closeMenu sets the
 * phase back to 0, which update and hasSubMenu read as closed; one shared instance holds all of
 * this.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CommonUtils;

public final class MainMenu extends ScreenBase {

	private static MainMenu instance;
	private int openerAction;
	/**
	 * Each row is {image id, action code}, and stepMenu switches on the action code through
	 * buttonAction.
	 */
	int[][] items;
	private int[][] subItems;
	int waitTimer;
	/**
	 * items aliases row 0 of this table, so the image id that showMenu writes into entry 4 stays
	 * in the table.
	 */
	private int[][][] primaryLayout = {
			// 0
			new int[][]{
				new int[]{151, 510},
				new int[]{147, 30},
				new int[]{143, 50},
				new int[]{152, 60},
				new int[]{148, 580},
				new int[]{156, 40},
				new int[]{153, 70},
				new int[]{144, 80},
				new int[]{142, 600},
			},
	};
	/**
	 * The {-1} entry has a negative image id, so layoutItems places no button for it but still
	 * uses up its slot.
	 */
	private int[][][] secondaryLayout = {
			// 0
			new int[][]{
				new int[]{167, 20},
				new int[]{137, 520},
				new int[]{166, 380},
				new int[]{142, 600},
			},
			// 1
			new int[][]{
				new int[]{168, 610},
				new int[]{145, 620},
				new int[]{154, 500},
				new int[]{-1},
			},
	};

	private final int baseY = 85;
	/**
	 * 0 means no ad flow is running; any other value makes stepMenu skip normal button handling.
	 */
	private int adStep;
	private int flyerPet;
	/**
	 * Counts down once per showMenu call while above 0, and no flyer is offered meanwhile; it is
	 * set to 1 after a flyer is shown and to 5 after an interstitial.
	 */
	private int cooldown;

	private MainMenu() {
		this.openerAction = -1;
		this.waitTimer = 0;
	}

	/**
	 * Sub-menu buttons start at slot 40, and the one whose action equals openerAction is placed
	 * but left inactive.
	 */
	private void openSubMenu(int layoutIndex) {
		this.game.playSe9();
		this.subItems = this.secondaryLayout[layoutIndex];
		this.game.spriteLayer.setLayer(6);
		this.game.setCloseButton(1);
		this.game.setHouseButton(5);
		if (this.game.currentScene == 300) {
			this.game.removeSprite(5);
		}
		layoutItems(this.subItems, 40, this.openerAction, -50);
		this.game.screenFade.setFade(1, 128, 32);
		this.screenPhase = 100;
	}

	static void showMenu(AlbumScene2 g, int screenAction) {
		MainMenu instance = getInstance(g);
		int[][] positions = instance.primaryLayout[0];
		instance.game.playSe9();

		// The branch below overwrites entry 4's image id on every call, so a value left from an
		// earlier call never carries over.
		instance.items = positions;
		if (!instance.game.rollChance()) {
			instance.items[4][0] = 148;
		} else {
			instance.items[4][0] = 150;
		}
		instance.openerAction = screenAction;

		int selIdx = instance.openerAction;
		int[][] items = instance.items;
		instance.game.spriteLayer.setLayer(5);
		instance.game.setCloseButton(1);
		instance.game.setHouseButton(5);
		if (instance.game.currentScene == 300 || instance.game.currentScene == 1700) {
			instance.game.removeSprite(5);
		}
		// Removes sprite 5 when flag 3 or flag 4 is set, whatever the scene.
		if (instance.game.dataStore.isSet(3)
				|| instance.game.dataStore.isSet(3)
				|| instance.game.dataStore.isSet(4)) {
			instance.game.removeSprite(5);
		}

		instance.layoutItems(items, 30, selIdx, -50);

		// Slot k+30 matches the start index 30 given to layoutItems. With flag 3 only entries 2
		// and 6 (actions 50 and 70) stay active; with only flag 2, entries 1 and 6 (actions 30 and
		// 70) do.
		for (int k = 0; k < items.length; ++k) {
			int itemNo = k + 30;
			if (instance.game.dataStore.isSet(3)) {
				if (k != 2 && k != 6) {
					instance.game.spriteLayer.active[itemNo] = false;
				}
			} else if (instance.game.dataStore.isSet(2)) {
				if (k != 1 && k != 6) {
					instance.game.spriteLayer.active[itemNo] = false;
				}
			}
		}

		// In strict idle mode only the action-70 button stays active, and stepMenu routes that
		// action to OptionMenu.start.
		if (OptionMenu.isIdleTimeoutStrict(instance.game)) {
			for (int k = 0; k < items.length; ++k) {
				int itemNo = k + 30;
				if (items[k][1] != 70) {
					instance.game.spriteLayer.active[itemNo] = false;
				}
			}
		}

		instance.game.showButton(48, 155);
		instance.game.setButtonWH(48);
		instance.game.placeSprite(48, 31);
		instance.game.placeSpriteBelow(48, 37, 15);
		// A button is removed when the current scene is its own target; for example, button 48
		// moves to 2100 and is removed in scene 2100.
		if (instance.game.currentScene == 2100
				|| instance.game.currentScene == 1700) {
			instance.game.removeSprite(48);
		}
		if (instance.game.dataStore.isSet(2)
				|| instance.game.dataStore.isSet(3)) {
			instance.game.removeSprite(48);
		}

		instance.game.showButton(47, 169);
		instance.game.setButtonWH(47);
		instance.game.placeSprite(47, 32);
		instance.game.placeSpriteBelow(47, 38, 15);
		if (instance.game.currentScene == 1900
				|| instance.game.currentScene == 1700) {
			instance.game.removeSprite(47);
		}
		if (instance.game.dataStore.isSet(2)
				|| instance.game.dataStore.isSet(3)) {
			instance.game.removeSprite(47);
		}

		instance.game.setButtonRect(45, 138, 110);
		instance.game.setButtonWH(45);
		instance.game.placeSprite(45, 30);
		instance.game.placeSpriteBelow(45, 36, 15);
		if (instance.game.currentScene == 1500
				|| instance.game.currentScene == 1700) {
			instance.game.removeSprite(45);
		}
		if (instance.game.dataStore.isSet(2)
				|| instance.game.dataStore.isSet(3)) {
			instance.game.removeSprite(45);
		}

		int showFlyer;
		// A flyer needs no cooldown, rollChance(60, 100) returning false, flag 10, pickPending
		// from pickFlyerPet, and an unpaused activity.
		if (instance.cooldown > 0) {
			--instance.cooldown;
			showFlyer = 0;
		} else if (!CommonUtils.rollChance(60, 100)
				&& instance.game.dataStore.isSet(10)
				&& instance.game.pickPending
				&& !instance.game.activity.paused) {
			instance.cooldown = 1;
			showFlyer = 1;
		} else {
			showFlyer = 0;
		}
		if (showFlyer != 0) {
			// The flyer's bottom edge sits 20 px below computeY, the top of the window image. The
			// item carries action 460, which stepMenu turns into adStep 10.
			int flyerY = instance.computeY() - instance.game.getFlyerImage(0).imageHeight + 20;
			int petId = instance.flyerPet;
			int flyerW = instance.game.getFlyerImage(0).imageWidth;
			int flyerH = instance.game.getFlyerImage(0).imageHeight;
			instance.game.spriteLayer.addItemWithFlag(46, null, null, null,
					null, 440, flyerY, flyerW, flyerH, false, 460, 0);
			String flyerPath = AlbumScene2.flyerImagePath(petId);
			instance.game.spriteLayer.tags[46] = flyerPath;
			instance.game.spriteLayer.altTags[46] = flyerPath;
			// The frame flag is cleared only when a path was found for the pet.
			if (flyerPath != null) {
				instance.game.spriteLayer.lacksFrame[46] = false;
			}
		}

		int x = 185;
		boolean premium = instance.game.dataStore.isSet(10);
		// Button 49 is centred on x 185 and its bottom sits on computeY; an image 100 wide gives x
		// 135.
		if (premium) {
			int lw = instance.game.getImageWidth(101);
			x -= lw / 2;
			int y = instance.computeY();
			int lh = instance.game.getImageHeight(101);
			y -= lh;
			instance.game.setButtonRect(49, 101, -1);
			instance.game.setSpritePos(49, x, y);
		}

		// Resets the ad flow, so a flow left open earlier does not resume on this open.
		instance.adStep = 0;
		instance.game.screenFade.setFade(1, 128, 32);
		instance.screenPhase = 100;
	}

	static void showSubMenu(AlbumScene2 g, int[][] items, int selectedItem) {
		getInstance(g).layoutItems(items, 50, selectedItem, 70);
	}

	/**
	 * Nine or more items give 3 columns with 15 px gaps, and fewer give 2 columns with 30 px gaps.
	 * The width uses a fixed 30 rather than the gap, so 4 items 200 wide start 215 px left of
	 * centre. Button slots run from idx, one per item.
	 */
	private void layoutItems(int[][] items, int idx, int selectedItem, int yoff) {
		int itemW;
		int itemH;
		this.game.getImageWidth(171);
		this.game.getImageHeight(171);
		this.game.getSubMenuWindowW();
		this.game.getSubMenuWindowH();
		itemW = this.game.getImageWidth(151);
		itemH = this.game.getImageHeight(151);

		int cols = 2;
		int gapX = 30;
		int gapY = 30;
		if (9 <= items.length) {
			cols = 3;
			gapX = 15;
			gapY = 15;
		}

		int centerX = this.graphics.viewWidth/2 + 0;
		int centerY = this.graphics.viewHeight/2 + yoff;

		int startX = centerX - ((itemW * cols) + 30) / 2;
		// Uses cols for the row count too, so a 3 by 3 grid with itemH 100 spans 330 px and starts
		// 165 above centerY.
		int startY = centerY - ((itemH * cols) + 30) / 2;

		int strideX = gapX + itemW;
		int strideY = gapY + itemH;
		int current = idx;
		for (int k = 0; k < items.length; ++k) {
			int col = k % cols;
			int row = k / cols;
			int x = startX + col * strideX;
			int y = startY + row * strideY;

			int labelId = items[k][0];
			if (labelId >= 0) {
				this.game.placeButton(current, labelId, x, y, items[k][1]);
				if (items[k][1] == selectedItem) {
					this.game.spriteLayer.active[current] = false;
				}
			}
			// Advances even for skipped entries, so an item's slot is always idx plus its index.
			++current;
		}
	}

	/**
	 * Returns true on the first-frame setup and whenever control passes to another screen or the
	 * menu closes; it returns false otherwise.
	 */
	static boolean stepMenu(AlbumScene2 g) {
		boolean result = false;
		MainMenu instance = getInstance(g);
		switch (instance.screenPhase) {
		case 100:
			instance.game.clearFrameInput();
			instance.game.resetWaitTimer();
			instance.screenPhase++;
			result = true;
			break;
		case 101:
			// Flags 3 or 4 point at the button in slot 32, and otherwise flag 1 points at the
			// button in slot 31.
			if (instance.game.dataStore.isSet(3) || instance.game.dataStore.isSet(4)) {
				instance.game.setPointTarget(instance.game.getPicCenterX(32),
						instance.game.getPicCenterY(32));
			} else if (instance.game.dataStore.isSet(1)) {
				instance.game.setPointTarget(instance.game.getPicCenterX(31),
						instance.game.getPicCenterY(31));
			}

			// While the game is busy, neither the ad flow nor the buttons advance.
			if (instance.game.isBusy()) break;

			int nextStep = instance.adStep;
			int petId;
			// Ad flow: 10 asks about the flyer pet's ad, 20 waits for the dialog to close, and 21
			// goes on to 25 only on yes. At 25, state 1 keeps waiting, state 2 shows the
			// interstitial, and any other state falls back to the in-game banner at 100. Step 101
			// waits for close button 58 or banner 59, and 102 restores the saved sprites.
			switch (instance.adStep) {
			case 0:
				break;
			case 10:
				instance.waitTimer = 150;
				instance.game.showAdBanner(0);
				petId = instance.flyerPet;
				String name = instance.game.getPetName(petId);
				instance.game.openYesNo(instance.game.formatText("%sが%%r持ってきたチラシ(広告)を%%r見ますか？", new Object[]{ name }), 0);
				nextStep = 20;
				break;
			case 20:
				if (instance.game.yesNoOpen) break;
				nextStep++;
				break;
			case 21:
				if (!instance.game.isYesAnswered()) {
					nextStep = 0;
					break;
				}
				instance.game.playSe22();
				nextStep = 25;
				break;
			case 25:
				switch (instance.game.getInterstitialAdvLoadingState()) {
				case 1:
					break;
				case 2:
					instance.waitTimer = 0;
					instance.game.showInterstitialAd();
					nextStep = 30;
					break;
				default:
					nextStep = 100;
					break;
				}
				break;
			case 30:
				instance.cooldown = 5;
				nextStep = 0;
				break;
			case 100:
				instance.showAdButtonsInner();
				nextStep++;
				break;
			case 101:
				if (instance.game.isButtonFired(58)) {
					instance.game.playSe1();
					nextStep++;
					break;
				}
				if (instance.game.isButtonFired(59)) {
					nextStep++;
					instance.game.activity.openUrl("http://www.game-studio.example");
				}
				break;
			case 102:
				instance.hideAdButtonsInner();
				nextStep = 0;
			}
			instance.adStep = nextStep;
			int select = 0;
			// Any nonzero step after this frame's move skips button dispatch. Step 30 returns to 0
			// here, so dispatch runs on that same frame.
			if (0 < instance.adStep) {
				select = 2;
			}
			if (select > 0) break;

			if (instance.game.rollChance()) {
				if (!instance.game.dataStore.isSet(21)) {
					instance.game.setAdvice(41);
				}
			}
			// A ready menu is treated as pressing the close action 10.
			if (instance.game.isMenuReady()) {
				instance.game.setButtonAction(10);
			}
			if (0 <= instance.game.buttonAction) {
				instance.game.activity.switchRequested = false;
			}
			if (instance.game.isButtonFired(47)) {
				instance.game.playSe8();
				instance.game.startPendingMove(1900, 0, 4);
				break;
			}
			if (instance.game.isButtonFired(48)) {
				instance.game.playSe8();
				instance.game.startPendingMove(2100, 0, 4);
				break;
			}
			if (instance.game.isButtonFired(49)) {
				instance.game.playSe8();
				ResultDialog.startDialog(instance.game);
				result = true;
				break;
			}
			switch (instance.game.buttonAction) {
			case 30:
				instance.game.playSe8();
				instance.game.startPendingMove(700, 0, 4);
				instance.game.waitStarted = false;
				break;
			case 50:
				instance.game.playSe8();
				instance.game.startPendingMove(800, 0, 4);
				instance.game.waitStarted = false;
				break;
			case 60:
				instance.game.playSe8();
				instance.game.startPendingMove(1000, 0, 4);
				break;
			case 90:
				instance.game.playSe8();
				instance.game.startPendingMove(300, 0, 4);
				break;
			case 10:
				instance.game.playSe1();
				// With a sub-menu open, action 10 only returns to the primary layer 5; a second
				// press closes the menu.
				if (instance.hasSubMenu()) {
					instance.clearSubMenu();
					instance.game.spriteLayer.setLayer(5);
					instance.game.setCloseButton(1);
					instance.game.setHouseButton(5);
					if (instance.game.currentScene == 300) {
						instance.game.removeSprite(5);
					}
					break;
				}
				instance.closeMenu();
				instance.game.screenFade.setFade(1, 0, 32);
				instance.game.clearLayer0();
				result = true;
				break;
			case 500:
				instance.game.playSe8();
				CreditScreen.instanceFor(instance.game).begin();
				result = true;
				break;
			case 600:
				instance.game.playSe8();
				instance.game.startPendingMove(1600, 0, 4);
				break;
			case 70:
				instance.game.playSe8();
				OptionMenu.start(instance.game);
				result = true;
				break;
			case 40:
				instance.openSubMenu(1);
				break;
			case 510:
				instance.openSubMenu(0);
				break;
			case 20:
				instance.game.playSe8();
				instance.game.startPendingMove(400, 0, 4);
				break;
			case 520:
				instance.game.playSe8();
				instance.game.startPendingMove(500, 0, 4);
				break;
			case 110:
				instance.game.playSe8();
				instance.game.startPendingMove(1500, 0, 4);
				break;
			case 580:
				instance.game.playSe8();
				instance.game.startPendingMove(1400, 0, 4);
				break;
			case 610:
				instance.game.playSe8();
				instance.game.startPendingMove(1100, 0, 4);
				break;
			case 380:
				instance.game.playSe8();
				instance.game.startPendingMove(600, 0, 4);
				break;
			case 80:
				instance.game.playSe8();
				instance.game.startPendingMove(1200, 0, 4);
				break;
			case 620:
				instance.game.playSe8();
				SpoonPickState.getInstance(instance.game).start();
				result = true;
				break;
			case 460:
				instance.game.playSe9();
				// Action 460 comes from the flyer item and starts the ad flow at its question
				// step.
				instance.adStep = 10;
				break;
			}
			break;
		}
		return result;
	}

	static void reset(AlbumScene2 g) {
		getInstance(g).closeMenu();
	}

	/**
	 * True while screenPhase is nonzero, that is, from showMenu until closeMenu.
	 */
	static boolean isOpen(AlbumScene2 g) {
		return getInstance(g).update();
	}

	static boolean isSubMenuOpen(AlbumScene2 g) {
		return getInstance(g).hasSubMenu();
	}

	static void showAdButtons(AlbumScene2 g) {
		getInstance(g).showAdButtonsInner();
	}

	static void hideAdButtons(AlbumScene2 g) {
		getInstance(g).hideAdButtonsInner();
	}

	private boolean hasSubMenu() {
		return update() && this.subItems != null;
	}

	/**
	 * Gives the same y at which render draws the window image 171.
	 */
	private int computeY() {
		int rowH = this.game.getImageHeight(171);
		int y = this.graphics.centerY(rowH) + this.baseY;
		return y;
	}

	static MainMenu getInstance(AlbumScene2 g) {
		if (instance == null) instance = new MainMenu();
		instance.attach(g);
		return instance;
	}

	@Override
	final void render() {
		// Skips the backdrop fade while a sub-menu is open, because drawSubMenuWindow draws its
		// own.
		if (!hasSubMenu()) {
			this.game.screenFade.drawFade(1);
		}

		int wo = this.game.getImageWidth(171);
		int ho = this.game.getImageHeight(171);
		int x = this.game.graphics.centerX(wo) + 0;
		int y = this.game.graphics.centerY(ho) + this.baseY;
		this.game.graphics.drawSpriteNatural(this.game.getImage(171),
				x,
				y,
				0);
		if (!getInstance(this.game).hasSubMenu()) {
			this.game.outlineWindow(x, y, wo, ho);
		}

		this.game.spriteLayer.drawLayerItems(5);
	}

	final void drawSubMenuWindow() {
		if (hasSubMenu()) {
			this.game.screenFade.drawFade(1);

			int rowH = this.game.getImageHeight(171);
			int wWin = this.game.getSubMenuWindowW();
			int hWin = this.game.getSubMenuWindowH();
			// The window's centre is the window image's centre moved up 50. With rowH 200 and hWin
			// 400, the top is centerY(200) - 150.
			int centerY = this.game.graphics.centerY(rowH) + -50;
			int top = centerY + rowH/2 - hWin/2;

			int x = this.game.graphics.viewWidth;
			x = this.game.graphics.centerX(wWin);
			int y = top;

			this.game.outlineWindow(x, y, wWin, hWin);
			this.game.graphics.drawSpriteNatural(this.game.getImage(172),
					x,
					y,
					0);
			this.game.spriteLayer.drawLayerItems(6);
		}
	}

	/**
	 * A phase of 0 makes update, isOpen and hasSubMenu all return false.
	 */
	private void closeMenu() {
		this.items = null;
		this.game.clearButtons();
		clearSubMenu();
		this.game.clearFrameInput();
		this.screenPhase = 0;
	}

	private void clearSubMenu() {
		this.subItems = null;
		this.game.clearLayer6();
	}

	private void showAdButtonsInner() {
		// Saves the sprite state before slots 58 and 59 are overwritten; hideAdButtonsInner
		// removes them and restores it.
		this.game.spriteLayer.saveState();
		// The banner is 640 by 640 and centred, and the close button sits at x 10, 10 px below the
		// banner's top.
		int bannerY = this.game.centeredTop(640) + 10;
		this.game.setPlainCloseButton(58);
		this.game.setButtonWH(58);
		this.game.setSpritePos(58, 10, bannerY);
		int w = this.game.centeredLeft(640);
		int h = this.game.centeredTop(640);
		this.game.showButton(59, 29);
		this.game.setSpritePos(59, w, h);
		this.game.setSpriteSize(59, 640, 640);
		// Marked -1 so the banner is drawn stretched to its item rectangle.
		this.game.spriteLayer.expandRates[59] = -1;
		this.game.activity.switchRequested = true;
	}

	private void hideAdButtonsInner() {
		this.game.spriteLayer.clearItem(58);
		this.game.spriteLayer.clearItem(59);
		this.game.spriteLayer.restoreState();
		this.game.activity.switchRequested = false;
	}

	@Override
	final boolean update() {
		return this.screenPhase != 0;
	}

	/**
	 * Collects the pets with ids from 0 to 149 that are away, unlocked and met, and picks one at
	 * random, or pet 0 if none qualify. It sets pickPending, which showMenu needs before it offers
	 * a flyer, and does nothing while the activity is paused.
	 */
	final void pickFlyerPet() {
		int selected = 0;

		if (!this.game.activity.paused) {
			// pick a random item
			IntStack pickList = new IntStack(50);
			for (int k = 0; k < 150; k++) {
				if ((this.game.isAwayFromGarden(k))
						&& (!this.game.isLocked(k))) {
					if (this.game.isPetMet(k)) {
						pickList.push(k);
					}
				}
			}
			if (!pickList.isEmpty()) {
				selected = pickList.data[CommonUtils.randomBetween(0, pickList.top)];
			}
			this.flyerPet = selected;
			this.game.pickPending = true;
		}
	}

	/**
	 * True from the interstitial phase onward, or while the scene's step is in 550 to 559.
	 */
	final boolean isFinished() {
		return (25 <= adStep) || this.game.sceneStep/10 == 55;
	}

	/**
	 * Clearing pickPending stops flyers until pickFlyerPet runs again.
	 */
	final void clearState() {
		this.game.inputEnabled = false;
		this.waitTimer = 0;
		this.game.pickPending = false;
	}
}
