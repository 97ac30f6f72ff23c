/*
 * Runs the screen where a player picks which treasure a pet wears. tick() advances on
 * game.sceneStep: step 0 builds the buttons and ten touch cells, step 100 refreshes the pet arrows
 * and the selection for the current cursor, and step 101 reads input until a pet change sends it
 * back to 100 or the menu button moves it to 1000. Step 101 also reads a scroller whose firstRow
 * becomes currentPage, and createLayer() builds a scroller with one full-screen item per page.
 * draw() renders the previous, current and next pages of cells shifted by game.scrollOffset, then
 * the pet and the animation of its chosen treasure.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.MapLayer;

/**
 * Treasure-picker menu shown as a singleton. tick() runs a state machine in game.sceneStep: 0
 * sets up, 100 syncs the cursor, 101 handles input, 1000 and 1001 show the event menu.
 */
public final class SpoonMenuScene extends ScreenBase {
    /**
     * One shared scene. getInstance rebinds it to the given game on each call, so fields such as
     * cursor and animIndex keep their values between visits.
     */
    private static SpoonMenuScene instance;

    /**
     * Index into the parallel arrays animNames, animOffsetX, animOffsetY, animDurations and
     * animWeights. Entry 0 is the resting animation, restored whenever the countdown reaches 0.
     */
    private int animIndex = 0;
    /**
     * Weights for the random pick made when area 16 is tapped. Entry 0, the resting animation,
     * carries no weight.
     */
    private final int[] animWeights = {0, 10, 10, 10};

    /**
     * The pet being dressed. It indexes nekoStates, chooses the worn treasure and the animation
     * drawn, and only changes through game.stepIndex.
     */
    private int cursor;
    private final String[] animNames = {"walk", "kezukuroi", "aomuke", "back"};
    private final int[] animOffsetX = {-10, -5, 10, 0};
    private final int[] animOffsetY = {0, 0, 0, 0};
    /**
     * Countdown lengths passed to setCountDownFrameTimer. The resting animation has 0, so it sets
     * no countdown.
     */
    private final int[] animDurations = {0, 40, 40, 40};

    /**
     * Page drawn by draw(). It is copied from the scroller's firstRow on each input tick and reset
     * to 0 in setup.
     */
    private int currentPage;

    private SpoonMenuScene() {
    }

    /**
     * Maps a page and a cell to a treasure index that wraps over pageCount()*10 cells, minus
     * one. Index -1 is the "none" cell. With 25 treasures there are 3 pages; page 0, cell 0 gives
     * -1 and page 0, cell 1 gives 0.
     */
    private int treasureIndex(int page, int cell) {
        return CommonUtils.floorMod((page * 10) + cell, pageCount() * 10) - 1;
    }

    static SpoonMenuScene getInstance(AlbumScene2 game) {
        if (instance == null) {
            instance = new SpoonMenuScene();
        }
        instance.attach(game);
        return instance;
    }

    /**
     * Ceiling of (slotCount + 1) / 10, where the extra cell is the "none" entry. slotCount 19
     * gives 20 cells and 2 pages; slotCount 20 gives 21 cells and 3 pages.
     */
    private int pageCount() {
        return (((game.slotCount + 1) + 9) / 10);
    }

    final boolean tick() {
        switch (game.sceneStep) {
            case 0:
                // Setup clears sprites and layers, rebuilds the buttons and touch areas, and then
                // moves to 100. It runs again each time the menu closes.
                game.playBgm(2);
                game.removeSprite(0);
                game.spriteLayer.reset();
                game.clearLayer0();
                MainMenu.reset(game);
                game.setMenuButton(0);
                game.setHouseButton(5);
                game.setLeftArrowButton(2);
                game.moveSpriteY(2, 350);
                game.nudgeSpriteLeft(2, 70);
                game.nudgeSpriteRight(2, 70);
                game.setRightArrowButton(3);
                game.moveSpriteY(3, 350);
                game.nudgeSpriteLeft(3, 70);
                game.nudgeSpriteRight(3, 70);
                // Lays out ten cells with ids 20 to 29, four per row, at x = 110 + col*140 and y =
                // 265 + row*147. Each area reports action 800 together with its cell number.
                for (int slot = 0; slot < 10; slot++) {
                    int slotId = slot + 20;
                    int row = slot / 4;
                    int col = slot % 4;
                    int x = 110 + (col * 140);
                    int y = 265 + (row * 147);
                    // Cell 9 (row 2, col 1) is moved to x = 530, the fourth column's x, so the
                    // last row holds cells only in the two outer columns.
                    if (row == 2 && col == 1) {
                        x = 530;
                    }
                    game.addTouchArea(slotId, x - 50, y - 44, 101, 89, 800, slot);
                }
                // Button 10 is the apply button read in step 101, placed 110 px above the bottom
                // of the view.
                game.showButton(10, 44);
                game.setButtonCenterX(10);
                game.setSpriteY(10, graphics.viewHeight - game.spriteLayer.height[10] - 110);
                int sx = (graphics.viewWidth / 2) - 50;
                int sy = ((graphics.viewHeight / 2) + 120) - 50;
                // A 100x100 area centred 120 px below the middle of the view, over the pet, which
                // is drawn 160 px below. Tapping it plays a random animation.
                game.addTouchArea(16, sx, sy, 100, 100, -1, 0);
                PetHouseScene.showLeftStoreLink(game);
                PetHouseScene.showRightStoreLink(game);
                this.currentPage = 0;
                game.sceneStep = 100;
                return true;
            case 100:
                // Stepping back and then forward leaves cursor on a value that stepIndex itself
                // returns.
                this.cursor = game.stepIndex(game.stepIndex(this.cursor, -1), 1);
                game.removeSprite(12);
                game.removeSprite(13);
                // When stepping back returns the same cursor, there is no other pet, so the small
                // arrows 12 and 13 stay removed.
                if (this.cursor != game.stepIndex(this.cursor, -1)) {
                    game.setSmallLeftArrowButton(12);
                    game.setSmallRightArrowButton(13);
                }
                // The highlight starts on the treasure the pet already wears. The countdown is
                // cleared so the resting animation plays.
                game.chosenTreasure = game.getWornTreasure(this.cursor);
                game.setCountDownFrameTimer(0);
                game.sceneStep++;
                return true;
            case 101:
                boolean backPressed = game.isClosePressed();
                if (game.isHomePressed() || backPressed) {
                    game.playSe8();
                    game.startPendingMove(300, 0, 4);
                } else if (game.isMenuPressed()) {
                    game.sceneStep = 1000;
                } else {
                    // The apply button returns early when the selection is out of range, not
                    // owned, or already worn. The early return also skips page scrolling for this
                    // tick.
                    if (game.isButtonFired(10)) {
                        int slotIndex = game.chosenTreasure;
                        if (!AlbumScene2.isValidSlotOrNone(slotIndex) || !game.hasTreasureAt(slotIndex) || slotIndex == game.getWornTreasure(this.cursor)) {
                            return false;
                        }
                        game.playSe3();
                        // The value is stored one higher than the treasure index, so "none" (-1)
                        // becomes 0, and draw() subtracts the 1 again. For example, choosing
                        // treasure 4 stores 5.
                        game.nekoStates[this.cursor][9] = (short) (slotIndex + 1);
                        game.saveGame(false);
                    }
                    int prev = this.currentPage;
                    ScrollBarView stage = game.loadStage(0, 0);
                    // Page actions fling the scroller at plus or minus 350, and holding arrow 2 or
                    // 3 stops it. Both are set before the touch is applied.
                    if (game.isPrevPageAction()) {
                        stage.velocity = -350.0f;
                        stage.needsRelayout = true;
                    }
                    if (game.isNextPageAction()) {
                        stage.velocity = 350.0f;
                        stage.needsRelayout = true;
                    }
                    if (game.isButtonHeldOrFired(2) || game.isButtonHeldOrFired(3)) {
                        stage.forceStop = true;
                    }
                    stage.handleTouchDirected(sceneSystem, true);
                    // Converts the scroller's pixel offset into screen pixels by the ratio
                    // contentWidth / contentHeight. Multiplying first means truncation happens
                    // only once, in the division.
                    game.scrollOffset = (stage.pixelOffset * graphics.contentWidth) / graphics.contentHeight;
                    this.currentPage = stage.firstRow;
                    // Landing on a new page clears the drag and the offset, so draw() places the
                    // new page at x = 0.
                    if (this.currentPage != prev) {
                        game.playSe10();
                        stage.resetDrag();
                        game.scrollOffset = 0;
                    }
                    // Taps on the pet, the arrows and the cells are handled only while the
                    // scroller is at rest.
                    if (!AlbumScene2.hasActiveMotion(stage)) {
                        // Once the countdown reaches 0, the pet returns to animation 0. A tap on
                        // area 16 then picks a weighted animation and runs the countdown for its
                        // duration, which is 40 for each of the other three.
                        if (game.isCountDownAt(0)) {
                            this.animIndex = 0;
                            if (game.isButtonFired(16)) {
                                this.animIndex = CommonUtils.pickWeightedIndex(this.animWeights);
                                game.setCountDownFrameTimer(this.animDurations[this.animIndex]);
                            }
                        }
                        int next;
                        int next2;
                        // Actions 780 and 790 step the cursor back or forward. Dropping to step
                        // 100 then refreshes the arrows and the worn selection for the new pet.
                        if (game.buttonAction == 780 && (next = game.stepIndex(this.cursor, -1)) != this.cursor) {
                            game.playSe10();
                            this.cursor = next;
                            game.sceneStep--;
                        } else if (game.buttonAction == 790 && (next2 = game.stepIndex(this.cursor, 1)) != this.cursor) {
                            game.playSe10();
                            this.cursor = next2;
                            game.sceneStep--;
                        } else {
                            if (game.isButtonHeldOrFired(12) || game.isButtonHeldOrFired(13)) {
                                stage.forceStop = true;
                            }
                            // The tapped index goes into chosenTreasure before the checks, so a
                            // locked cell is still highlighted in draw(). The early return then
                            // skips the link handling below.
                            if (game.buttonAction == 800) {
                                pageCount();
                                // treasureIndex already wraps with floorMod, so the pageCount()
                                // call result is not needed here.
                                int treasureIndex = treasureIndex(this.currentPage, game.spriteLayer.getCurrent());
                                AlbumScene2.ignoreValue((Object) ("click takaraIndex:" + treasureIndex));
                                game.playSe8();
                                game.chosenTreasure = treasureIndex;
                                if (!AlbumScene2.isValidSlotOrNone(treasureIndex) || !game.hasTreasureAt(treasureIndex)) {
                                    return false;
                                }
                            }
                            // Actions 740 and 750 come from the two store links placed in setup.
                            if (game.buttonAction == 740) {
                                game.playSe8();
                                game.openShopUrl((String) null);
                            }
                            if (game.buttonAction == 750) {
                                game.playSe8();
                                game.openExternalUrl((String) null);
                            }
                        }
                    }
                }
                return false;
            case 1000:
                // Shows the menu, then falls through into 1001 so the menu is stepped in the same
                // tick.
                MainMenu.showMenu(game, 600);
                game.sceneStep = 1001;
            case 1001:
                boolean step = MainMenu.stepMenu(game);
                // Closing the menu sends the scene back to 0, which rebuilds its buttons and touch
                // areas from scratch.
                if (!MainMenu.isOpen(game)) {
                    game.sceneStep = 0;
                }
                return step;
            default:
                return false;
        }
    }

    final void draw() {
        game.drawTiledBitmap(58);
        game.drawFullscreen(game.getImage(55));
        game.drawCenteredImage(game.getImage(56), game.graphics.getViewHeight() + 2, 8);
        game.getImage(54);
        int fontWidth = game.centeredLeft(game.getImageWidth(54));
        graphics.drawSpriteNatural(game.getImage(54), (float) fontWidth, 0.0f, 0);
        game.drawCenteredImage(game.getImage(57), 3, 0);
        pageCount();
        // Draws 30 cells: i from -10 to -1 is the previous page, 0 to 9 the current page and 10 to
        // 19 the next. treasureIndex wraps each one past either end of the list.
        for (int i = -10; i < 20; i++) {
            int treasureIndex = treasureIndex(this.currentPage, i);
            if (AlbumScene2.isValidSlotOrNone(treasureIndex)) {
                int slotId = CommonUtils.floorMod(i, 10) + 20;
                // ((i + 10) / 10 - 1) is the page offset: i = -3 gives -1, i = 5 gives 0 and i =
                // 12 gives 1. Each page is shifted by one content width, and all of them by
                // scrollOffset.
                int x = game.spriteLayer.drawX[slotId] + (((((i + 10) / 10) - 1) * graphics.contentWidth) - game.scrollOffset);
                int y = game.spriteLayer.drawY[slotId];
                int w = game.spriteLayer.width[slotId];
                int h = game.spriteLayer.height[slotId];
                int cx = x + (w / 2);
                int cy = y + (h / 2);
                // Skips cells that lie wholly right of the view or left of the letterbox edge.
                if (graphics.getViewWidth() >= x && x + w >= (-graphics.letterboxX)) {
                    // The tint pushed here is popped below under the same condition.
                    if (game.isButtonHeldOrFired(slotId)) {
                        graphics.setColorScaleAndPush(0.8f, 0.8f, 0.95f);
                    }
                    // Frame 40 marks the chosen cell. Cell -1 shows image 36, an owned treasure
                    // shows its own image and an unowned one shows image 33. If the treasure image
                    // does not load, only the frame is drawn.
                    if (game.chosenTreasure == treasureIndex) {
                        graphics.drawSpriteNatural(game.getImage(40), (float) cx, (float) cy, 3);
                    } else {
                        graphics.drawSpriteNatural(game.getImage(39), (float) cx, (float) cy, 3);
                    }
                    if (treasureIndex == -1) {
                        graphics.drawSpriteNatural(game.getImage(36), (float) cx, (float) cy, 3);
                    } else {
                        CachedBitmap treasureImage = game.loadTakaraImage(treasureIndex);
                        if (treasureImage != null) {
                            if (game.hasTreasureAt(treasureIndex)) {
                                graphics.drawSpriteRect(treasureImage, (float) cx, (float) cy, (float) (treasureImage.imageWidth / 2), (float) (treasureImage.imageHeight / 2), 3);
                            } else {
                                CachedBitmap lockedLabel = game.getImage(33);
                                graphics.drawSpriteNatural(lockedLabel, (float) cx, (float) cy, 3);
                            }
                        }
                    }
                    if (game.isButtonHeldOrFired(slotId)) {
                        graphics.popColor();
                    }
                    // Marks the treasure the pet wears by undoing the +1 stored on apply.
                    if (game.nekoStates[this.cursor][9] - 1 == treasureIndex) {
                        graphics.drawSpriteNatural(game.getImage(110), (float) cx, (float) cy, 3);
                    }
                }
            }
        }
        // The pet and treasure animations share the name, position and frame, so the treasure
        // layer follows the pet's motion.
        String animName = this.animNames[this.animIndex];
        MapLayer petAnim = game.loadAnimation(this.cursor, animName);
        // Speed 0 with setFrameStep drives the animation from frameCounter / 4.
        petAnim.speed = 0;
        int animX = (graphics.viewWidth / 2) + this.animOffsetX[this.animIndex];
        int animY = ((graphics.viewHeight / 2) + 160) + this.animOffsetY[this.animIndex];
        int frame = game.frameCounter / 4;
        petAnim.setFrameStep(frame);
        petAnim.drawFrame(graphics, animX, animY);
        if (game.hasTreasureAt(game.chosenTreasure)) {
            MapLayer treasureAnim = game.loadTreasureAnime(game.chosenTreasure, animName);
            if (treasureAnim != null) {
                treasureAnim.setFrameStep(frame);
                treasureAnim.drawFrame(graphics, animX, animY);
            }
        }
        game.setSmallFont();
        graphics.setBlack();
        // Draws the name of the chosen treasure, centred 120 px from the top.
        graphics.drawTextOutlined(game.getTreasureName(game.chosenTreasure, true), graphics.viewWidth / 2, 120, 1);
        int unused = game.sceneStep;
    }

    final ScrollBarView createLayer() {
        // One item per page. Each item's value is its page index.
        int pageSize = pageCount();
        ScrollBarView scroll = new ScrollBarView(game, pageSize, 1);
        // Each cell covers the whole content area from the letterbox corner, so one scroll step is
        // one page and firstRow reads as the page number.
        scroll.setOrigin(-graphics.letterboxX, -graphics.letterboxY);
        scroll.setCellSize(graphics.contentWidth, graphics.contentHeight);
        scroll.setAnchor(-graphics.letterboxX, -graphics.letterboxY, graphics.contentWidth, graphics.contentHeight);
        scroll.setGrid(1, 1);
        scroll.enabled = false;
        scroll.lastOffset = 1;
        scroll.setGap(0, 0);
        scroll.layoutMode = 1;
        for (int i = 0; i < pageSize; i++) {
            scroll.setValue(scroll.addItem(""), i);
        }
        scroll.redraw = true;
        scroll.friction = 1.0f;
        scroll.stopThreshold = 32.0f;
        scroll.snapStep = 31;
        scroll.dragScale = game.scale;
        scroll.attach();
        scroll.setFocusIndex(game.focusStart);
        // Wrapping is on, matching how treasureIndex wraps cells with floorMod.
        scroll.wrapAround = true;
        return scroll;
    }
}
