/*
 * Runs the pet-house screen: a menu with two catch courses, share, store and video links and name
 * entry, plus a spoon-catch minigame that can award silver or points. update() reads and advances
 * game.sceneStep each frame, usually setting up sprites in one step and polling input in the next,
 * while draw() renders the picture for that same step. The fields choice, targetPet, panelIndex
 * and rewardAmount carry values chosen in one step to later steps and to draw(). The single
 * instance is reached through getInstance, and transferNames copies the two player-name slots into
 * or out of a save buffer.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CachedBitmap;

/**
 * Singleton scene driven by game.sceneStep: update() advances the state and draw() picks what to
 * render for the same value. Every state handled in update() that should show anything needs a
 * matching case in draw(); draw() has no case for 1002, 503 is drawn but never set here, and
 * unhandled values fall to the default branch.
 */
final class PetHouseScene extends ScreenBase {
    /**
     * Holds the hamster's X offset from the centre of picture 20. drawHouseScene steps it every
     * frame and sends it between -100 and 100 whenever it stops.
     */
    PositionTween hamsterTween = new PositionTween();
	private static PetHouseScene instance;
	/**
	 * Set to 0 by action 710 and to 1 by action 720. Step 500 uses it to pick the pet id range,
	 * and getDaysSinceStart and startRewardDays use it as their index.
	 */
	private int choice;
	/**
	 * Index into playerNames, used when the name input opens in step 300 and when its result is
	 * stored in step 302.
	 */
	private int nameSlot;
	private int targetPet;
	/**
	 * Set to 0 (no reward), 1 (silver) or 2 (points) in step 510. hasResult, step 513 and draw()
	 * all branch on it.
	 */
	private int panelIndex;
	/**
	 * Amount paid out in step 513: randomBetween(1, 8) for silver or randomBetween(1, 7) for
	 * points.
	 */
	private int rewardAmount;
	/**
	 * A null entry makes step 300 offer a default name in its place.
	 */
	private String[] playerNames = new String[2];

	/**
	 * Private, so getInstance is the only way to create the scene.
	 */
	private PetHouseScene() {
	}

	// Writes (mode == true) or reads the two 30-byte name slots at offset.
	static int transferNames(AlbumScene2 game, boolean mode, byte[] data, int	offset) {
		// Both directions use the same layout: slot i sits at offset + 30 * i.
		PetHouseScene scene = getInstance(game);
		if (mode) {
			int offsetIdx = offset;
            for (int i=0; i<2; i++) {
            	jp.co.cymevan.engine.TouchManager.writeString(scene.playerNames[i], data, offsetIdx);
                offsetIdx += 30;
            }
		} else {
			int offsetIdx = offset;
            for (int i=0; i<2; i++) {
            	scene.playerNames[i] = jp.co.cymevan.engine.TouchManager.readString(data, offsetIdx, 30);
                offsetIdx += 30;
            }
		}
		// Returns the first offset after the block so callers can chain the next field; for
		// example, offset 100 uses bytes 100..159 and returns 160.
		return offset + 60;
	}

	/**
	 * Places the right-hand store link; showLeftStoreLink places the left-hand one.
	 */
	static void showRightStoreLink(AlbumScene2 game) {
		PetHouseScene scene = getInstance(game);
		scene.placeRightStoreLink();
	}

	static void showLeftStoreLink(AlbumScene2 game) {
		PetHouseScene scene = getInstance(game);
		scene.placeLeftStoreLink();
	}

	/**
	 * Creates the instance lazily, and re-attaches the given game on every call so the inherited
	 * game field always refers to the caller's game.
	 */
	static PetHouseScene getInstance(AlbumScene2 game) {
		if (instance == null) {
			instance = new PetHouseScene();
		}
		instance.attach(game);
		return instance;
	}

    private void placeLeftStoreLink() {
		int edge = 0;
		int w = game.getImageWidth(334);
		int picId = 334;
		int h = game.getImageHeight(picId);
		// halfCenterX gets 0 for the left edge and 1 for the right edge. The panel sits 10 pixels
		// above the bottom edge, and a press reports action 740 (action 750 for the right panel).
		int x = game.halfCenterX(w, edge);
		int y = game.getBottomY(h) - 10;
		game.placeButton(47, picId, x, y, 740);
    }

    private void placeRightStoreLink() {
		int edge = 1;
		// The right panel uses image 12, while the left one uses image 334.
		int w = game.getImageWidth(12);
		int picId = 12;
		int h = game.getImageHeight(picId);
		int x = game.halfCenterX(w, edge);
		int y = game.getBottomY(h) - 10;
		game.placeButton(48, picId, x, y, 750);
    }

    private void drawHouseScene() {
        // The banner images are assigned to touch areas 14 to 16 before the sprite layer is drawn,
        // so the banners appear inside those areas.
        game.drawTiledBitmap(27);
        game.setButtonImage(14, game.getBannerImage(0));
        game.setButtonImage(15, game.getBannerImage(1));
        game.setButtonImage(16, game.getBannerImage(2));
		game.spriteLayer.drawLayerItems(0);

		{
	        // The subtitle is anchored 10 pixels above the top of sprite 11, the first course
	        // button.
	        int y = game.spriteLayer.drawY[11];
	        int x = graphics.viewWidth / 2;
	        jp.co.cymevan.engine.CachedBitmap subtitle = game.getImage(26);
            graphics.drawSpriteNatural(subtitle, x,
                    y - 10, 9);
		}
		{
	        int x = graphics.viewWidth / 2;
	        // -letterboxY + 3 puts the title 3 pixels below the top of the visible area.
	        int midY = -graphics.letterboxY + 3;
	        jp.co.cymevan.engine.CachedBitmap title = game.getImage(25);
            graphics.drawSpriteNatural(title, x, midY, 1);
		}
        int leftX = game.spriteLayer.drawX[11];
        int leftY = game.spriteLayer.drawY[11];
		int leftW = game.spriteLayer.width[11];
		int leftH = game.spriteLayer.height[11];
        // Remaining-attempt icons equal 3 minus the days count, clamped to 0..100; for example,
        // day 1 gives 2 icons and day 5 gives 0.
        int leftIcons = jp.co.cymevan.engine.CommonUtils.clampInt((3 - game.getDaysSinceStart(0)), 0, 100);
        for (int i = 0; i < leftIcons; i++) {
            // Icons advance by their width minus 10, so neighbours overlap by 10 pixels; a
            // 40-pixel icon is drawn every 30 pixels.
            int iconX = (game.getImageWidth(99) - 10) * i + leftX;
            graphics.drawSpriteNatural(game.getImage(99), iconX, leftY + leftH + 2, 8);
        }
        {
        	int rightX = game.spriteLayer.drawX[12];
        	int rightY = game.spriteLayer.drawY[12];
        	int rightW = game.spriteLayer.width[12];
        	int rightH = game.spriteLayer.height[12];
	        int rightIcons = jp.co.cymevan.engine.CommonUtils.clampInt((3 - game.getDaysSinceStart(1)), 0, 100);
	        for (int i = 0; i < rightIcons; i++) {
	            int iconX = (game.getImageWidth(99) - 10) * i + rightX;
	            graphics.drawSpriteNatural(game.getImage(99), iconX, rightY + rightH + 2, 8);
	        }
        }
		int x = game.getPicCenterX(20);
        int y = game.getPicBottom(20) - 10;
		// The tween is stepped before the finished check, so the hamster turns around on the same
		// frame it arrives.
		hamsterTween.step();
		if (hamsterTween.isFinished()) {
			// Walk back to the other side
			if (hamsterTween.getX() < 0) {
	            hamsterTween.moveTo(100, hamsterTween.getY(), 2);
			} else {
	            hamsterTween.moveTo(-100, hamsterTween.getY(), 2);
			}
		}

		// hamham01 is used when moving right or standing still, and hamham02 only when deltaX is
		// negative.
		String dir = "hamham01";
		if (hamsterTween.getDeltaX() < 0) {
			dir = "hamham02";
		}
		jp.co.cymevan.engine.MapLayer mapLayer = game.loadAnime((new StringBuilder("anime/system/")).append(dir).toString());
		jp.co.cymevan.engine.CachedBitmap bitmap = game.loadImageCached("anime/system/hamham.png", -1);
		jp.co.cymevan.engine.CachedBitmap[] bitmapArray = mapLayer.textures;
		// Texture 0 of the animation is replaced with hamham.png each frame before it is drawn.
		bitmapArray[0] = bitmap;
		mapLayer.playFrame(0, 0);
		// Dividing by 4 advances the animation one frame every four game frames.
		mapLayer.setFrameStep(game.frameCounter / 4);
		int petX = hamsterTween.getX();
		petX += x;
		mapLayer.drawFrame(graphics, petX, y);
    }

    private void drawPetsWalking() {
    	CachedBitmap background = game.getImage(19);
    	int halfWidth = graphics.viewWidth / 2;
    	int viewHeight = graphics.getViewHeight();
        // The same background is drawn twice with anchors 8 and 12, the second 2 pixels to the
        // right of centre.
        graphics.drawSpriteNatural(background, halfWidth, viewHeight, 8);
        graphics.drawSpriteNatural(background, halfWidth + 2, viewHeight, 12);
		AlbumScene2 game = this.game;
		int[] cursorIndices = game.getSlotYs();
		// Cats are drawn in the order argsort gives for their slot Y values, so later ones overlap
		// earlier ones; cats in state 600 are skipped.
		cursorIndices = jp.co.cymevan.engine.CommonUtils.argsort(cursorIndices);
		for (int i = 0; i < cursorIndices.length; i++) {
			int idx = cursorIndices[i];
			if (game.getNekoState(idx) != 600) {
				game.drawNeko(idx);
			}
		}
		game.drawSpoonWithRiders(graphics);
		game.drawSpoonEffects();
		// The info window is 460 by 130, shifted 40 pixels right of centre and placed 10 pixels
		// below the visible top.
		int windowX = graphics.centerX(460) + 40;
		int windowY = (-graphics.letterboxY) + 10;
		game.drawWindow(windowX, windowY, 460, 130);
		// The target pet walks at 70 pixels right of and 105 pixels below the window's corner; the
		// overlay, if any, shares its frame step and position.
		int petX = windowX + 70;
		int petY = windowY + 65 + 40;
        // targetPet indexes slotPets; in state 500 it is set to a slot whose cursorType is
        // nonzero, or to 0 when there is none.
        int petId = game.slotPets[targetPet];
        String animeName = "walk";
        jp.co.cymevan.engine.MapLayer walkAnim = game.loadAnimation(petId, animeName);
        int frameValue = game.frameCounter / 2;
        walkAnim.setFrameStep(frameValue);
        walkAnim.playFrame(0, 0);
        walkAnim.drawFrame(graphics, petX, petY);
        jp.co.cymevan.engine.MapLayer walkOverlay = game.loadAnimationOverlay(petId, animeName);
        if (walkOverlay != null) {
            walkOverlay.setFrameStep(frameValue);
            walkOverlay.drawFrame(graphics, petX, petY);
        }
        int textX = 140 + windowX;
        int textY = windowY + 65 - 10;
		game.setDefaultFont();
		graphics.setBlack();
        // Other languages get a smaller font and text 20 pixels higher, so the prompt fits in the
        // window.
        if (!game.isJapaneseChosen()) {
        	game.setSmallFont();
        	textY -= 20;
        }
        jp.co.cymevan.engine.TouchManager touchManagerRef = sceneSystem;
        String msg = game.localize("をスプーンですくおう");
    	int lineHeight = graphics.getTextHeight();
        touchManagerRef.drawText(graphics, msg, textX, textY, lineHeight, 2);
        int remainW = game.getImageWidth(191);
        // The remaining label ends 200 pixels before the window's right edge, and its icons follow
        // it to the right.
        int remainX = windowX + 460 - remainW - 200;
        int remainY = windowY + 130 - 5;
        CachedBitmap remainLabel = game.getImage(191);
        graphics.drawSpriteNatural(remainLabel, remainX, remainY, 8);
        remainX += remainW;
        // Counts attempts for the chosen course only, using the same 3-minus-days rule as the
        // house screen.
        int icons = jp.co.cymevan.engine.CommonUtils.clampInt((3 - game.getDaysSinceStart(choice)), 0, 100);
        for (int i = 0; i < icons; i++) {
            int iconX = (game.getImageWidth(99) - 5) * i + (remainX + 5);
            graphics.drawSpriteNatural(game.getImage(99), iconX, remainY, 8);
        }
		// Layer items are drawn last so buttons stay on top of the window.
		game.spriteLayer.drawLayerItems(0);
    }

    /**
     * True only when step 510 rolled a silver or points reward.
     */
    private boolean hasResult() {
		return 0 != panelIndex;
	}

    private void drawResultScene() {
        // Draws the catch screen, then the mark under the spoon and a centred signboard naming the
        // target pet, with its icon near the top-right corner.
        drawPetsWalking();
        {
        	int centerX = graphics.viewWidth / 2;
            // The mark sits half the active spoon image's width below the spoon's Y.
            int y = game.spoon.getY() + SpoonPickState.getActiveSpoonImage(this.game).imageWidth / 2;
            CachedBitmap mark = game.getImage(135);
            graphics.drawSpriteNatural(mark, centerX, y, 3);
        }
        int id = 21;
		int w = game.getImageWidth(id);
		int h = game.getImageHeight(id);
		int x = game.centeredLeft(w);
		int y = game.centeredTop(h);
        CachedBitmap signboard = game.getImage(id);
        graphics.drawSpriteNatural(signboard, x, y, 0);
        game.outlineWindow(x, y, w, h);
        game.setDefaultFont();
		graphics.setBlack();
		int petId = game.slotPets[targetPet];
		String petName = game.getPetName(petId);
        Object[] formatArgs = new Object[1];
        formatArgs[0] = petName;
		String format = "%sが%%rチラシをくわえているよ%%r広告を見にいきますか？";
		String msg = game.formatText(format, formatArgs);
        int sw = sceneSystem.measureTextWidth(graphics, msg);
        int sh = jp.co.cymevan.engine.TouchManager.calcTextHeight(msg);
        int textX = LayoutUtil.centerInRange(sw, x, x + w);
        // sh is reused to hold the top that vertically centres the text in the signboard, and the
        // text is then raised 30 pixels from there.
        sh = LayoutUtil.centerInRange(sh, y, y + h);
        int lineHeight = 36;
        int textY = sh - 30;
        sceneSystem.drawText(graphics, msg, textX, textY, lineHeight, 0);
        CachedBitmap petIcon = game.getPetIcon(petId);
        // The pet icon is inset 20 pixels from the signboard's right edge and its top edge.
        int iconX = (x + w) - 20;
        int iconY = y + 20;
        graphics.drawSpriteNatural(petIcon, iconX, iconY, 12);
    }

    /**
     * Returns consumed. It starts true; waiting steps and the default branch set it false. In 501
     * it is true only on the close frame, in 1001 it comes from MainMenu.stepMenu, and the 710 and
     * 720 actions return true early.
     */
    final boolean update() {
		boolean needsPush = false;
		boolean consumed = true;
        switch(game.sceneStep) {
		case 0:
		{
			// Plays the music, picks a random hamster start X in -100..100, and then goes to step
			// 100.
			game.playBgm(0);
	        int startX = jp.co.cymevan.engine.CommonUtils.randomBetween(-100, 100);
	        hamsterTween.setPosition(startX, hamsterTween.getY());
        	game.sceneStep = 100;
            break;
		}
		case 100:
		{
			// Clears input, the layer, the menu and all sprites before rebuilding the menu, so
			// every return to step 100 builds a fresh set of buttons. It then moves on to 101.
			game.clearFrameInput();
			game.clearLayer0();
			MainMenu.reset(game);
			game.spriteLayer.reset();
			game.setMenuButton(0);
			game.setHouseButton(5);
            int windowId = 23;
            int windowW = game.getImageWidth(windowId);
            game.getImageHeight(windowId);
            int buttonX = game.halfCenterX(windowW, 0);
            int viewBottom = graphics.viewHeight;
            CachedBitmap menuIcon = game.getImage(149);
            // The course row's Y comes from the width of image 149 plus 90.
            int houseRowY = menuIcon.imageWidth + 90;
            game.placeButton(11, windowId, buttonX, houseRowY, 710);
            buttonX = game.halfCenterX(windowW, 1);
            game.placeButton(12, 24, buttonX, houseRowY, 720);
            int id237 = 237;
            // Button 10 (share) and button 13 (market) sit at one third and two thirds of the view
            // width, 7 pixels below button 11.
            buttonX = LayoutUtil.positionFraction(game.getImageWidth(id237), graphics.viewWidth, 1, 3);
            int rowY = game.getPicBottom(11) + 7;
            game.placeButton(10, id237, buttonX, rowY, -1);
            int id182 = 182;
            buttonX = LayoutUtil.positionFraction(game.getImageWidth(id182), graphics.viewWidth, 2, 3);
            game.placeButton(13, id182, buttonX, rowY, 300);
            // The three 144-pixel banner areas sit at the quarter points and all report action
            // 320. Each has its own parameter, 0 to 2, which getCurrent later reads.
            buttonX = LayoutUtil.positionFraction(144, graphics.viewWidth, 1, 4);
            rowY = game.getPicBottom(10) + 7;
            game.addTouchArea(14, buttonX, rowY, 144, 144, 320, 0);
            buttonX = LayoutUtil.positionFraction(144, graphics.viewWidth, 2, 4);
            game.addTouchArea(15, buttonX, rowY, 144, 144, 320, 1);
            buttonX = LayoutUtil.positionFraction(144, graphics.viewWidth, 3, 4);
            game.addTouchArea(16, buttonX, rowY, 144, 144, 320, 2);
			int videoId = 350;
			int videoW = game.getImageWidth(videoId);
			int videoX = game.centeredLeft(videoW);
			int videoY = game.getPicBottom(14) + 7;
			// The video button is centred 7 pixels below banner area 14. The store links are
			// placed last.
			game.placeButton(20, videoId, videoX, videoY, 730);
			placeLeftStoreLink();
			placeRightStoreLink();
			game.sceneStep++;
			break;
    	}
        case 101:
        {
            // Checks run in priority order: home or close, then menu, then the share button, and
            // only then buttonAction.
            boolean isStartPhase = game.isClosePressed();
            if (game.isHomePressed() || isStartPhase) {
            	game.playSe8();
            	game.startPendingMove(300, 0, 4);
            } else if (game.isMenuPressed()) {
    			game.sceneStep = 1000;
            } else if (game.isButtonFired(10)) {
    			game.sceneStep = 200;
            } else {
                switch(game.buttonAction) {
                case 300:
                    game.playSe8();
                    game.playSe22();
                    game.activity.openMarket();
                    break;
                case 320:
                {
                    game.playSe8();
                    String urlKey = null;
                    // Maps the touched banner to urls[0][language][banner]. Any other value leaves
                    // urlKey null, so nothing is opened.
                    switch(game.spriteLayer.getCurrent()) {
                    case 0:
                        if (game.isJapaneseChosen())
                        	urlKey = game.urls[0][0][0];
                        else
                        	urlKey = game.urls[0][1][0];
                        break;
                    case 1:
                        if (game.isJapaneseChosen())
                        	urlKey = game.urls[0][0][1];
                        else
                        	urlKey = game.urls[0][1][1];
                        break;
                    case 2:
                        if (game.isJapaneseChosen())
                        	urlKey = game.urls[0][0][2];
                        else
                        	urlKey = game.urls[0][1][2];
                        break;
                    default:
                        break;
                    }
                    if (!jp.co.cymevan.engine.CommonUtils.isEmpty(urlKey)) {
                        game.activity.openUrl(urlKey);
                    }
                    break;
                }
                // The course actions set choice and return true at once, which skips the consumed
                // = false below.
                case 710:
                	game.playSe8();
        			choice = 0;
        			game.sceneStep = 500;
    				return consumed;
                case 720:
                    game.playSe8();
                    choice = 1;
        			game.sceneStep = 500;
					return consumed;
                case 730:
                {
                    game.playSe8();
                    String url = null;
                    jp.co.cymevan.engine.CommonUtils.isEmpty(url);
                    game.activity.openUrl("https://youtu.be/v9dXC4XySmM");
                    break;
                }
                case 740:
                    game.playSe8();
                    game.openShopUrl(null);
                    break;
                case 750:
                    game.playSe8();
                    game.openExternalUrl(null);
                    break;
                default:
                    break;
                }
            }
			consumed = false;
			break;
        }
		case 200:
		{
			// Builds the share panel on layer 1: button 18 is centred, 17 sits 20 pixels to its
			// left and 19 sits 20 pixels to its right.
			game.spriteLayer.setLayer(1);
            int id236 = 236;
            int w =game.getImageWidth(id236);
            int h =game.getImageHeight(id236);
            int x =game.centeredLeft(w);
            int y =game.centeredTop(h);
            game.placeButton(18, id236, x, y, -1);
            int id239 = 239;
            w = game.getImageWidth(id239);
            h = game.getImageHeight(id239);
            x = game.centeredLeft(w);
            y = game.centeredTop(h);
            game.placeButton(17, id239, x, y, -1);
            game.placeLeftOf(17, 18, -20);
			int id238 = 238;
            w = game.getImageWidth(id238);
            h = game.getImageHeight(id238);
            x = game.centeredLeft(w);
            y = game.centeredTop(h);
            game.placeButton(19, id238, x, y, -1);
            game.placeRightOf(19, 18, 20);
            game.playSe9();
			game.sceneStep++;
			break;
		}
		case 201:
		{
			// Close or isMenuReady returns to step 100, which rebuilds the menu. A failed share
			// only shows a localized message, and the panel stays open.
			boolean isMenuReady = game.isMenuReady();
        	if (game.isClosePressed() || isMenuReady) {
        		game.playSe1();
        		game.sceneStep = 100;
        	} else if (game.isButtonFired(18)) {
                game.playSe8();
                if (!game.activity.shareContent(1, "http://www.game-maker.example/games/spoonpets/index.html", null)) {
                    game.setSystemMessage(game.localize("失敗しました"));
                }
    		} else if (game.isButtonFired(17)) {
                game.playSe8();
    			GActivity activity = game.activity;
                boolean result = activity.shareContent(0, activity.getHashtag(), null);
                if (!result) {
                	game.setSystemMessage(game.localize("失敗しました"));
                }
    		} else if (game.isButtonFired(19)) {
                game.playSe8();
                if (!game.activity.launchInstagram()) {
                    game.setSystemMessage(game.localize("失敗しました"));
                }
    		}
        	consumed = false;
			break;
		}
		case 300:
		{
    		// Slot 1 has its own default name; slot 0 and any other index fall back to the same
    		// default.
    		String selName = playerNames[nameSlot];
    		if (nameSlot == 0) {
    			if (selName == null) {
    				selName = "わたし";
    			}
    		} else if (nameSlot == 1) {
    			if (selName == null) {
    				selName = "おうちのかた";
    			}
    		} else {
    			if (selName == null) {
    				selName = "わたし";
    			}
    		}
			game.openNameInput(selName);
			game.sceneStep++;
			consumed = false;
			break;
		}
		case 301:
			// Waits until the activity is no longer busy or the input has been dismissed.
			if (!game.activity.busy || game.nameInputDismissed) {
				game.sceneStep++;
			}
			consumed = false;
			break;
		case 302:
		{
			String selName = game.getInputText();
			// An empty entry is stored as null, so the default name comes back next time. Names
			// are cut to the byte limit before saving.
			if (jp.co.cymevan.engine.CommonUtils.isEmpty(selName)) {
				selName = null;
			}
			int limit = game.getNameBytesLimit();
			String name = jp.co.cymevan.engine.CommonUtils.truncateToBytes(selName, limit);
			playerNames[nameSlot] = name;
			game.saveGame(false);
			game.sceneStep = 100;
			consumed = false;
			break;
		}
		case 500:
		{
			// Resets the field for a new catch and picks a pet id from 3..5 for course 0 or 6..10
			// for course 1.
			game.scrollX = 0;
			game.clearLayer0();
			game.spriteLayer.reset();
			game.setCloseButton(1);
            game.updateActivePets();
            game.firstCatchSpot = jp.co.cymevan.engine.CommonUtils.randomBetween(0, 10);
			game.initPets();
			int petId;
	        if (choice == 0) {
	    		petId = jp.co.cymevan.engine.CommonUtils.randomBetween(3, 5);
	    	} else {
	    		petId = jp.co.cymevan.engine.CommonUtils.randomBetween(6, 10);
	    	}
	        game.setRandomFreePetsByPosition(petId);
	        // First pass counts the non-zero catch slots out of 30 to size the array, and the
	        // second pass fills it; for example, slots 4 and 9 give [4, 9], and one of them is
	        // picked at random.
	        int typeIdx = 0;
	    	for (int i = 0; i < 30; i++) {
				if (game.catchPetSlots[i] != 0) {
					typeIdx++;
				}
			}
    		int [] validCursorIds = new int[typeIdx];
    		typeIdx = 0;
	    	for (int i = 0; i < 30; i++) {
				if (game.catchPetSlots[i] != 0) {
					validCursorIds[typeIdx] = i;
					typeIdx++;
				}
			}
    		if (validCursorIds.length == 0) {
    			petId = 0;
    		} else {
    			petId = jp.co.cymevan.engine.CommonUtils.pickRandom(validCursorIds);
    		}
	    	targetPet = petId;
			// Spoon, catch state and spoonFace are reset on every entry, so retries from 515 and
			// 521 start clean.
			game.resetSpoon();
			game.resetCatch();
			game.spoonFace = 0;
			game.catchActive = true;
			game.sceneStep++;
			break;
		}
		case 501:
		{
			// Closing returns to step 100 and makes this frame report consumed as true.
			if (game.isClosePressed()) {
    			game.playSe8();
				game.sceneStep = 100;
				needsPush = true;
			} else {
				boolean catchDone;
				// The catch ends only when the spoon is not ready, the pet queue is idle and the
				// spoon is back at its home X and Y. Until then, pets and spoon are updated.
				if (game.isSpoonReady) {
					catchDone = false;
				} else if (game.petQueue.isActive()) {
					catchDone = false;
				} else {
					PositionTween spoon = game.spoon;
					int spoonInitX = game.spoonHomeX();
					int spoonInitY = game.spoonHomeY();
					catchDone = spoon.getX() == spoonInitX && spoon.getY() == spoonInitY;
				}
				if (catchDone) {
					game.sceneStep++;
				} else {
					game.updatePets();
					game.updateSpoon();
					// spoonFace becomes 1 once a free slot exists and is reset only in step 500.
					if (game.hasFreeSlot()) {
						game.spoonFace = 1;
					}
					int state = game.spoonFace;
					game.setSpoonImage(state, state);
				}
			}
			consumed = needsPush;
			break;
		}
		case 502:
			// A catch of the target slot plays sound 12 and goes to 510; any other result plays
			// sound 11 and goes to 520.
			if (game.petQueue.getCaughtIndex() == targetPet) {
				game.playSound(12);
	        	game.sceneStep = 510;
			} else {
				game.playSound(11);
	        	game.sceneStep = 520;
			}
			break;
		case 510:
		{
			panelIndex = 0;
            // Only fewer than 3 days on this course can give a reward, chosen 70 to 30 between
            // silver (1) and points (2).
            if (game.getDaysSinceStart(choice) < 3) {
				panelIndex = jp.co.cymevan.engine.CommonUtils.pickWeighted(new int[]{70, 30}, new int[]{1, 2});
                if (1 == panelIndex) {
					rewardAmount = jp.co.cymevan.engine.CommonUtils.randomBetween(1, 8);
                } else if (2 == panelIndex) {
					rewardAmount = jp.co.cymevan.engine.CommonUtils.randomBetween(1, 7);
                }
            }
            // Only a points reward, and then only on a 50 in 100 roll, offers the ad choice:
            // sprites 10 and 11 are set up and the step goes to 511. Every other case jumps
            // straight to 512.
            boolean conditionsMet = 2 == panelIndex && jp.co.cymevan.engine.CommonUtils.rollChance(50, 100);
            if (conditionsMet) {
                int heightFixed = 140;
                int xPos10 = 10;
				int labelId10 = 49;
				int btnId10 = -1;
			    // Sprite 10 (image 49) and sprite 11 (image 47) sit 140 pixels below the centred
			    // top, at the left and right side margins.
			    game.setButtonRect(xPos10, labelId10, btnId10);
			    int yPos = game.centeredTop(game.getImageHeight(49)) + heightFixed;
				game.setSpriteY(xPos10, yPos);
        		int i_4712 = game.sideMarginX(game.getImageWidth(49), 0);
        		game.spriteLayer.setOffsetX(xPos10, i_4712);

			    int labelId11 = 47;
				int btnId11 = -1;
				int heightFixed2 = 140;
				int xPos11 = 11;
				game.setButtonRect(xPos11, labelId11, btnId11);
				int yPos2 = game.centeredTop(game.getImageHeight(47)) + heightFixed2;
				game.setSpriteY(xPos11, yPos2);
				int defaultOption = 1;
        		i_4712 = game.sideMarginX(game.getImageWidth(47), defaultOption);
				game.spriteLayer.setOffsetX(xPos11, i_4712);

				game.sceneStep++;
            } else {
            	game.sceneStep += 2;
            }
            break;
		}
		case 511:
		{
	        // Button 10 starts the ad flow at 550. Close or button 11 goes to 512 with input
	        // cleared, and the break keeps consumed true.
	        boolean declined = game.isClosePressed();
	        if (game.isButtonFired(11)) {
	            declined = true;
	        }
	        if (game.isButtonFired(10)) {
        		game.playSe22();
	        	game.sceneStep = 550;
	        } else if (declined) {
	            game.playSe8();
	            game.sceneStep++;
            	game.clearFrameInput();
            	break;
	        }
			consumed = false;
			break;
		}
        case 512:
			// Without a reward, this skips to 514. Otherwise it removes sprites 10 and 11 and
			// shows button 10 with image 186 as the accept button.
			if (!hasResult()) {
	            game.sceneStep += 2;
			} else {
                game.loading = true;
	            int panelId = 10;
				game.removeSprite(panelId);
				panelId = 11;
                game.removeSprite(panelId);
				panelId = 186;
                game.showButton(10, panelId);
            	game.sceneStep++;
			}
			break;
		case 513:
		{
	        boolean hasStart = game.isClosePressed();
	        if (game.isButtonFired(10)) {
	            hasStart = true;
	        }
	        // On accept, close or isMenuReady, pays silver for panel 1 or points for panel 2,
	        // starts the reward days for the course, saves, and clears loading.
	        if (game.isMenuReady() || hasStart) {
                game.playSe8();
				if (1 == panelIndex) {
					game.addSilver(rewardAmount);
		            game.startRewardDays(choice);
				} else if (2 == panelIndex) {
					game.addPoints(rewardAmount);
		            game.startRewardDays(choice);
	            }
	            game.saveGame(false);
				game.loading = false;
            	game.sceneStep++;
        	}
			consumed = false;
			break;
		}
		case 514:
		{
			// Steps 514 and 520 build the same pair: retry button 10 (image 170) on the left and
			// back button 11 (image 136) on the right, 70 pixels above the centred top.
			int retryButton = 10;
			int image = 170;
            game.showButton(retryButton, image);
            int buttonY = game.centeredTop(game.getImageHeight(image)) - 70;
        	game.setSpriteY(retryButton, buttonY);
            int x = game.sideMarginX(game.getImageWidth(image), 0);
            game.spriteLayer.setOffsetX(retryButton, x);
            image = 136;
            game.showButton(11, image);
        	game.setSpriteY(11, buttonY);
            x = game.sideMarginX(game.getImageWidth(image), 1);
            game.spriteLayer.setOffsetX(11, x);
            game.sceneStep++;
			break;
		}
		case 515:
		{
	        // Back is checked before retry and returns to step 100 with consumed still true; retry
	        // goes to step 500.
	        boolean back = game.isClosePressed();
	        if (game.isButtonFired(11)) {
	            back = true;
	        }
	        if (back) {
	            game.playSe8();
	        	game.sceneStep = 100;
	        	break;
	        }
	        if (game.isButtonFired(10)) {
				game.playSe8();
        		game.sceneStep = 500;
	        }
			consumed = false;
			break;
		}
		case 520:
		{
			int retryButton = 10;
			int image = 170;
            game.showButton(retryButton, image);
            int buttonY = game.centeredTop(game.getImageHeight(image)) - 70;
        	game.setSpriteY(retryButton, buttonY);
            int x = game.sideMarginX(game.getImageWidth(image), 0);
            game.spriteLayer.setOffsetX(retryButton, x);
            image = 136;
            game.showButton(11, image);
        	game.setSpriteY(11, buttonY);
            x = game.sideMarginX(game.getImageWidth(image), 1);
            game.spriteLayer.setOffsetX(11, x);
            game.sceneStep++;
            break;
		}
		case 521:
		{
	        boolean back = game.isClosePressed();
	        if (game.isButtonFired(11)) {
	            back = true;
	        }
	        if (back) {
        		game.playSe8();
	        	game.sceneStep = 100;
	        	break;
	        }
	        if (game.isButtonFired(10)) {
        		game.playSe8();
	        	game.sceneStep = 500;
	        }
			consumed = false;
			break;
		}
        case 550:
        	// Shows banner 0 and moves to 551 to poll the interstitial.
        	game.sceneStep++;
            game.showAdBanner(0);
        	consumed = false;
			break;
        case 551:
            // State 1 keeps waiting. State 2 shows the ad and starts a 5-tick countdown. Any other
            // state goes to 555.
            switch (game.getInterstitialAdvLoadingState()) {
            case 1:
                break;
            case 2:
                game.showInterstitialAd();
                game.setCountDownFrameTimer(5);
            	game.sceneStep++;
                break;
            default:
            	game.sceneStep = 555;
                break;
            }
            consumed = false;
            break;
        case 552:
        	// When the countdown reaches 0, goes to 512, which then pays the reward.
        	if (game.isCountDownAt(0)) {
        		game.sceneStep = 512;
        	}
        	consumed = false;
			break;
        // Reached from 556 by the increment, so both of its buttons end here and lead on to the
        // reward at 512.
        case 557:
            MainMenu.hideAdButtons(game);
			game.sceneStep = 512;
			consumed = false;
            break;
        case 556:
            if (game.isButtonFired(58)) {
        		game.playSe1();
            	game.sceneStep++;
            } else if (game.isButtonFired(59)) {
            	game.sceneStep++;
                game.activity.openUrl("http://www.game-maker.example");
            }
			consumed = false;
            break;
        case 555:
            // Shows the ad buttons and waits for buttons 58 or 59 in step 556.
            MainMenu.showAdButtons(game);
        	game.sceneStep++;
			consumed = false;
            break;
        case 1000:
			// Opens the shared menu with 110, steps it in 1001 until it closes, and then rebuilds
			// the house at step 100.
			MainMenu.showMenu(game, 110);
			game.sceneStep++;
			break;
        case 1001:
			consumed = MainMenu.stepMenu(game);
			if (!MainMenu.isOpen(game)) {
				game.sceneStep = 100;
			}
			break;
        default:
        	consumed = false;
        	break;
		}
		return consumed;
	}

    final void draw() {
        // All house-menu steps draw the house scene; steps 200 and 201 also dim it by 96 and add
        // share window 240 on top.
        switch(game.sceneStep) {
        case 0:
        case 100:
        case 101:
            drawHouseScene();
            break;
        case 200:
        case 201:
        {
            drawHouseScene();
            game.dimScreen(96);
	        int w = game.getImageWidth(240);
	        int h = game.getImageHeight(240);
	        int x = game.centeredLeft(w);
	        int y = game.centeredTop(h);
            int id240 = 240;
            CachedBitmap shareWindow = game.getImage(id240);
            graphics.drawSpriteNatural(shareWindow, x, y, 0);
	        game.outlineWindow(x, y, w, h);
            break;
        }
        case 300:
        case 301:
        case 302:
            drawHouseScene();
            break;
        case 500:
	    case 501:
	    case 502:
	    case 503:
            drawPetsWalking();
			break;
        case 510:
        case 511:
            drawResultScene();
            break;
        case 512:
        case 513:
            {
				// Draws the reward signboard with the pet's name and the reward icon; rewardType
				// is 1 for points and 0 for silver.
				drawPetsWalking();
		        {
		        	int centerX = graphics.viewWidth / 2;
		            int y = game.spoon.getY() + SpoonPickState.getActiveSpoonImage(this.game).imageWidth / 2;
		            CachedBitmap mark = game.getImage(135);
		            graphics.drawSpriteNatural(mark, centerX, y, 3);
		        }
	            int id = 21;
	    		int w = game.getImageWidth(id);
	    		int h = game.getImageHeight(id);
	    		int x = game.centeredLeft(w);
	    		int y = game.centeredTop(h);
	            CachedBitmap signboard = game.getImage(id);
	            graphics.drawSpriteNatural(signboard, x, y, 0);
	            game.outlineWindow(x, y, w, h);
				game.setDefaultFont();
				graphics.setBlack();
		        String petName = game.getPetName(game.slotPets[targetPet]);
	            Object[] formatArgs = new Object[1];
	            formatArgs[0] = petName;
	        	String format = "%sが%%rスプーンをくれました";
	        	String msg = game.formatText(format, formatArgs);
	            int sw = sceneSystem.measureTextWidth(graphics, msg);
	            int textX = LayoutUtil.centerInRange(sw, x, x + w);
	            int lineHeight = 36;
				sceneSystem.drawText(graphics, msg, textX, y + 30, lineHeight, 0);

				int iconX = (w / 2) + x;
       			int iconY = (h / 2) + y;
                int rewardType = panelIndex == 2 ? 1 : 0;
                game.drawSpoonIcon(rewardType, rewardAmount, iconX, iconY);
		        // Button 10 is moved every frame so it stays centred 20 pixels above the
		        // signboard's bottom, using its own layer height.
		        int buttonY = y + h - game.spriteLayer.height[10] - 20;
		        game.setButtonCenterX(10);
		        game.setSpriteY(10, buttonY);
		    	PetScene.drawCoinCounters(game);
	        }
	        break;
        case 514:
	    case 515:
            drawPetsWalking();
	        {
	        	int centerX = graphics.viewWidth / 2;
	            int y = game.spoon.getY() + SpoonPickState.getActiveSpoonImage(this.game).imageWidth / 2;
	            CachedBitmap mark = game.getImage(135);
	            graphics.drawSpriteNatural(mark, centerX, y, 3);
	        }
			// Coin counters are shown only when a reward was paid.
			if (hasResult()) {
				PetScene.drawCoinCounters(game);
	    	}
			break;
	    case 520:
	    case 521:
            drawPetsWalking();
	        {
	        	int centerX = graphics.viewWidth / 2;
	            int y = game.spoon.getY() + SpoonPickState.getActiveSpoonImage(this.game).imageWidth / 2;
	            // A miss shows mark 32 instead of mark 135.
	            CachedBitmap mark = game.getImage(32);
	            graphics.drawSpriteNatural(mark, centerX, y, 3);
	        }
			break;
        case 550:
        case 551:
        case 552:
        case 555:
        case 556:
        case 557:
            // The ad steps keep the result signboard visible behind the ad.
            drawResultScene();
            break;
		case 1000:
		case 1001:
	        drawHouseScene();
	        break;
		default:
			break;
        }
    }
}
