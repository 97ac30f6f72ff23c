package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.MapLayer;

/**
 * Treasure-picker menu shown as a singleton. tick() runs a state machine in game.adviceTimer: 0
 * sets up, 100 syncs the cursor, 101 handles input, 1000 and 1001 show the event menu.
 */
public final class SpoonMenuScene extends ScreenBase {
    private static SpoonMenuScene instance;

    private int animIndex = 0;
    private final int[] animDelays = {0, 10, 10, 10};

    private int cursor;
    private final String[] animNames = {"walk", "kezukuroi", "aomuke", "back"};
    private final int[] animOffsetX = {-10, -5, 10, 0};
    private final int[] animOffsetY = {0, 0, 0, 0};
    private final int[] animDurations = {0, 40, 40, 40};

    private int selectedIndex;

    private SpoonMenuScene() {
    }

    /**
     * Maps a page and a cell to a treasure index that wraps over pageCount()*10 cells, minus
     * one. Index -1 is the "none" cell. With 25 treasures there are 3 pages; page 0, cell 0 gives
     * -1 and page 0, cell 1 gives 0.
     */
    private int treasureIndex(int page, int cell) {
        return CommonUtils.floorMod((page * 10) + cell, columnCount() * 10) - 1;
    }

    /**
     * Built on first call. Every call re-attaches it to the given game.
     */
    static SpoonMenuScene getInstance(AlbumScene2 game) {
        if (instance == null) {
            instance = new SpoonMenuScene();
        }
        instance.attach(game);
        return instance;
    }

    private int columnCount() {
        // Pages of ten cells, one extra cell for "none", rounded up. 25 treasures give (26+9)/10 =
        // 3.
        return (((game.slotCount + 1) + 9) / 10);
    }

    final boolean tick() {
        switch (game.adviceTimer) {
            case 0:
                game.playBgm(2);
                game.clearFlag(0);
                game.spriteLayer.reset();
                game.triggerEvent0();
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
                for (int slot = 0; slot < 10; slot++) {
                    int slotId = slot + 20;
                    int row = slot / 4;
                    int col = slot % 4;
                    // Four columns 140 px apart and rows 147 px apart. The tenth slot (row 2, col
                    // 1) is moved to x 530.
                    int x = 110 + (col * 140);
                    int y = 265 + (row * 147);
                    if (row == 2 && col == 1) {
                        x = 530;
                    }
                    game.drawSpriteEx(slotId, x - 50, y - 44, 101, 89, 800, slot);
                }
                game.showButton(10, 44);
                game.setButtonCenterX(10);
                game.setSpriteY(10, graphics.viewHeight - game.spriteLayer.height[10] - 110);
                int sx = (graphics.viewWidth / 2) - 50;
                int sy = ((graphics.viewHeight / 2) + 120) - 50;
                game.drawSpriteEx(16, sx, sy, 100, 100, -1, 0);
                PetHouseScene.onRightButton(game);
                PetHouseScene.onLeftButton(game);
                this.selectedIndex = 0;
                game.adviceTimer = 100;
                return true;
            case 100:
                // Clamps the cursor into range using a step of -1 then +1.
                this.cursor = game.stepIndex(game.stepIndex(this.cursor, -1), 1);
                game.clearFlag(12);
                game.clearFlag(13);
                if (this.cursor != game.stepIndex(this.cursor, -1)) {
                    game.setSmallLeftArrowButton(12);
                    game.setSmallRightArrowButton(13);
                }
                game.bgIndex = game.getSlotIndex(this.cursor);
                // The state advances to 101 after this.
                game.setCountDownFrameTimer(0);
                game.adviceTimer++;
                return true;
            case 101:
                boolean backPressed = game.isStart();
                if (game.isPhase90() || backPressed) {
                    game.playSe8();
                    game.startPendingMove(300, 0, 4);
                } else if (game.canBuyGold()) {
                    game.adviceTimer = 1000;
                } else {
                    if (game.isFlagSet(10)) {
                        int slotIndex = game.bgIndex;
                        // Leaves the frame without saving when the background slot is invalid, not
                        // ready, or already stored for this cursor.
                        if (!AlbumScene2.isValidSlotOrNone(slotIndex) || !game.isSlotReady(slotIndex) || slotIndex == game.getSlotIndex(this.cursor)) {
                            return false;
                        }
                        game.playSe3();
                        // Stored as index + 1 so that 0 means none. draw() subtracts 1 to compare.
                        game.nekoStates[this.cursor][9] = (short) (slotIndex + 1);
                        game.saveGame(false);
                    }
                    int prev = this.selectedIndex;
                    ScrollBarView stage = game.loadStage(0, 0);
                    if (game.canBuySilver()) {
                        stage.velocity = -350.0f;
                        stage.needsRelayout = true;
                    }
                    if (game.isPhase140()) {
                        stage.velocity = 350.0f;
                        stage.needsRelayout = true;
                    }
                    if (game.isTimerActive(2) || game.isTimerActive(3)) {
                        stage.forceStop = true;
                    }
                    stage.handleTouchDirected(font, true);
                    // Converts the scroller's pixel offset into content-width units for draw().
                    game.scrollOffset = (stage.pixelOffset * graphics.contentWidth) / graphics.contentHeight;
                    this.selectedIndex = stage.firstRow;
                    if (this.selectedIndex != prev) {
                        game.playSe10();
                        stage.resetDrag();
                        game.scrollOffset = 0;
                    }
                    if (!AlbumScene2.hasActiveMotion(stage)) {
                        if (game.isCountDownAt(0)) {
                            this.animIndex = 0;
                            if (game.isFlagSet(16)) {
                                this.animIndex = CommonUtils.pickWeightedIndex(this.animDelays);
                                game.setCountDownFrameTimer(this.animDurations[this.animIndex]);
                            }
                        }
                        int next;
                        int next2;
                        if (game.buttonAction == 780 && (next = game.stepIndex(this.cursor, -1)) != this.cursor) {
                            game.playSe10();
                            this.cursor = next;
                            // Going back to state 100 re-syncs the background for the new cursor.
                            game.adviceTimer--;
                        } else if (game.buttonAction == 790 && (next2 = game.stepIndex(this.cursor, 1)) != this.cursor) {
                            game.playSe10();
                            this.cursor = next2;
                            game.adviceTimer--;
                        } else {
                            if (game.isTimerActive(12) || game.isTimerActive(13)) {
                                stage.forceStop = true;
                            }
                            if (game.buttonAction == 800) {
                                columnCount();
                                // treasureIndex already wraps with floorMod, so the pageCount()
                                // call result is not needed here.
                                int treasureIndex = treasureIndex(this.selectedIndex, game.spriteLayer.getCurrent());
                                AlbumScene2.ignoreValue((Object) ("click takaraIndex:" + treasureIndex));
                                game.playSe8();
                                game.bgIndex = treasureIndex;
                                if (!AlbumScene2.isValidSlotOrNone(treasureIndex) || !game.isSlotReady(treasureIndex)) {
                                    return false;
                                }
                            }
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
                MainMenu.showMenu(game, 600);
                game.adviceTimer = 1001;
            // Falls through from 1000 so the menu steps in the same frame it opens. When it
            // closes, setup is redone from state 0.
            case 1001:
                boolean step = MainMenu.stepMenu(game);
                if (!MainMenu.isOpen(game)) {
                    game.adviceTimer = 0;
                }
                return step;
            default:
                return false;
        }
    }

    final void draw() {
        game.drawTiledBitmap(58);
        game.drawFullscreen(game.getButtonLabel(55));
        game.drawCenteredImage(game.getButtonLabel(56), game.graphics.getViewHeight() + 2, 8);
        game.getButtonLabel(54);
        int fontWidth = game.getFontWidth(game.getButtonWidth(54));
        graphics.drawSpriteNatural(game.getButtonLabel(54), (float) fontWidth, 0.0f, 0);
        game.drawCenteredImage(game.getButtonLabel(57), 3, 0);
        columnCount();
        // Draws the previous, current and next pages (i from -10 to 19) so that scrolling shows
        // the neighbouring pages.
        for (int i = -10; i < 20; i++) {
            int treasureIndex = treasureIndex(this.selectedIndex, i);
            if (AlbumScene2.isValidSlotOrNone(treasureIndex)) {
                int slotId = CommonUtils.floorMod(i, 10) + 20;
                // (i+10)/10 - 1 gives page offset -1, 0 or 1, shifted by the current scroll.
                int x = game.spriteLayer.drawX[slotId] + (((((i + 10) / 10) - 1) * graphics.contentWidth) - game.scrollOffset);
                int y = game.spriteLayer.drawY[slotId];
                int w = game.spriteLayer.width[slotId];
                int h = game.spriteLayer.height[slotId];
                int cx = x + (w / 2);
                int cy = y + (h / 2);
                // Skips cells that lie wholly off screen horizontally.
                if (graphics.getViewWidth() >= x && x + w >= (-graphics.letterboxX)) {
                    if (game.isTimerActive(slotId)) {
                        graphics.setColorScaleAndPush(0.8f, 0.8f, 0.95f);
                    }
                    if (game.bgIndex == treasureIndex) {
                        graphics.drawSpriteNatural(game.getButtonLabel(40), (float) cx, (float) cy, 3);
                    } else {
                        graphics.drawSpriteNatural(game.getButtonLabel(39), (float) cx, (float) cy, 3);
                    }
                    if (treasureIndex == -1) {
                        graphics.drawSpriteNatural(game.getButtonLabel(36), (float) cx, (float) cy, 3);
                    } else {
                        CachedBitmap treasureImage = game.loadTakaraImage(treasureIndex);
                        if (treasureImage != null) {
                            if (game.isSlotReady(treasureIndex)) {
                                graphics.drawSpriteRect(treasureImage, (float) cx, (float) cy, (float) (treasureImage.imageWidth / 2), (float) (treasureImage.imageHeight / 2), 3);
                            } else {
                                CachedBitmap lockedLabel = game.getButtonLabel(33);
                                graphics.drawSpriteNatural(lockedLabel, (float) cx, (float) cy, 3);
                            }
                        }
                    }
                    if (game.isTimerActive(slotId)) {
                        graphics.popColor();
                    }
                    if (game.nekoStates[this.cursor][9] - 1 == treasureIndex) {
                        graphics.drawSpriteNatural(game.getButtonLabel(110), (float) cx, (float) cy, 3);
                    }
                }
            }
        }
        String animName = this.animNames[this.animIndex];
        MapLayer petAnim = game.loadAnimation(this.cursor, animName);
        // Speed 0 with setFrameStep drives the animation from frameCounter / 4.
        petAnim.speed = 0;
        int animX = (graphics.viewWidth / 2) + this.animOffsetX[this.animIndex];
        int animY = ((graphics.viewHeight / 2) + 160) + this.animOffsetY[this.animIndex];
        int frame = game.frameCounter / 4;
        petAnim.setFrameStep(frame);
        petAnim.drawFrame(graphics, animX, animY);
        if (game.isSlotReady(game.bgIndex)) {
            MapLayer treasureAnim = game.loadAnime2(game.bgIndex, animName);
            if (treasureAnim != null) {
                treasureAnim.setFrameStep(frame);
                treasureAnim.drawFrame(graphics, animX, animY);
            }
        }
        game.setSmallFont();
        graphics.setBlack();
        graphics.drawTextOutlined(game.getDisplayText(game.bgIndex, true), graphics.viewWidth / 2, 120, 1);
        int unused = game.adviceTimer;
    }

    final ScrollBarView createLayer() {
        // One item per page. Each item's value is its page index.
        int pageSize = columnCount();
        ScrollBarView scroll = new ScrollBarView(game, pageSize, 1);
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
        scroll.wrapAround = true;
        return scroll;
    }
}
