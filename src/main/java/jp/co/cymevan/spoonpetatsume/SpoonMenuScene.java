package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.GlCanvas;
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
     * Maps a page and a column to a treasure index that wraps over columnCount()*10 cells, minus
     * one. Index -1 is the "none" cell. With 25 treasures there are 3 pages; row 0, col 0 gives -1
     * and row 0, col 1 gives 0.
     */
    private int treasureIndex(int row, int col) {
        return CommonUtils.floorMod((row * 10) + col, columnCount() * 10) - 1;
    }

    /**
     * Built on first call. Every call re-attaches it to the given game.
     */
    static SpoonMenuScene getInstance(AlbumScene2 game2) {
        if (instance == null) {
            instance = new SpoonMenuScene();
        }
        instance.attach(game2);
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
                    AlbumScene2 albumScene2 = game;
                    int i = slot;
                    albumScene2.drawSpriteEx(slotId, x - 50, y - 44, 101, 89, 800, i);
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
                boolean timerActive = game.isStart();
                if (game.isPhase90() || timerActive) {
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
                        AlbumScene2 albumScene22 = game;
                        int i2 = this.cursor;
                        // Stored as index + 1 so that 0 means none. draw() subtracts 1 to compare.
                        albumScene22.nekoStates[i2][9] = (short) (slotIndex + 1);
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
                                // treasureIndex already wraps with floorMod, so the columnCount()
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
        AlbumScene2 albumScene2 = game;
        CachedBitmap buttonLabel = game.getButtonLabel(56);
        int viewHeight = albumScene2.graphics.getViewHeight() + 2;
        albumScene2.drawCenteredImage(buttonLabel, viewHeight, 8);
        game.getButtonLabel(54);
        int fontWidth = game.getFontWidth(game.getButtonWidth(54));
        GlCanvas glCanvas = graphics;
        CachedBitmap buttonLabel2 = game.getButtonLabel(54);
        float f = (float) fontWidth;
        glCanvas.drawSpriteNatural(buttonLabel2, f, 0.0f, 0);
        AlbumScene2 albumScene22 = game;
        CachedBitmap buttonLabel3 = game.getButtonLabel(57);
        albumScene22.drawCenteredImage(buttonLabel3, 3, 0);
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
                        GlCanvas glCanvas2 = graphics;
                        CachedBitmap buttonLabel4 = game.getButtonLabel(40);
                        float f2 = (float) cx;
                        glCanvas2.drawSpriteNatural(buttonLabel4, f2, (float) cy, 3);
                    } else {
                        GlCanvas glCanvas3 = graphics;
                        CachedBitmap buttonLabel5 = game.getButtonLabel(39);
                        float f3 = (float) cx;
                        glCanvas3.drawSpriteNatural(buttonLabel5, f3, (float) cy, 3);
                    }
                    if (treasureIndex == -1) {
                        CachedBitmap buttonLabel6 = game.getButtonLabel(36);
                        GlCanvas glCanvas4 = graphics;
                        float f4 = (float) cx;
                        glCanvas4.drawSpriteNatural(buttonLabel6, f4, (float) cy, 3);
                    } else {
                        CachedBitmap buttonLabel7 = game.loadTakaraImage(treasureIndex);
                        if (buttonLabel7 != null) {
                            if (game.isSlotReady(treasureIndex)) {
                                GlCanvas glCanvas5 = graphics;
                                float f5 = (float) cx;
                                float f6 = (float) cy;
                                int i2 = buttonLabel7.textWidth / 2;
                                float f7 = (float) (buttonLabel7.textHeight / 2);
                                glCanvas5.drawSpriteRect(buttonLabel7, f5, f6, (float) i2, f7, 3);
                            } else {
                                CachedBitmap lockedLabel = game.getButtonLabel(33);
                                GlCanvas glCanvas8 = graphics;
                                glCanvas8.drawSpriteNatural(lockedLabel, (float) cx, (float) cy, 3);
                            }
                        }
                    }
                    if (game.isTimerActive(slotId)) {
                        graphics.popColor();
                    }
                    if (game.nekoStates[this.cursor][9] - 1 == treasureIndex) {
                        GlCanvas glCanvas6 = graphics;
                        CachedBitmap buttonLabel8 = game.getButtonLabel(110);
                        float f8 = (float) cx;
                        glCanvas6.drawSpriteNatural(buttonLabel8, f8, (float) cy, 3);
                    }
                }
            }
        }
        String animName = this.animNames[this.animIndex];
        MapLayer loadAnimation = game.loadAnimation(this.cursor, animName);
        // Speed 0 with setFrameStep drives the animation from frameCounter / 4.
        loadAnimation.speed = 0;
        int x2 = (graphics.viewWidth / 2) + this.animOffsetX[this.animIndex];
        int y2 = ((graphics.viewHeight / 2) + 160) + this.animOffsetY[this.animIndex];
        int frame = game.frameCounter / 4;
        loadAnimation.setFrameStep(frame);
        loadAnimation.drawFrame(graphics, x2, y2);
        if (game.isSlotReady(game.bgIndex)) {
            MapLayer loadAnime2 = game.loadAnime2(game.bgIndex, animName);
            if (loadAnime2 != null) {
                loadAnime2.setFrameStep(frame);
                loadAnime2.drawFrame(graphics, x2, y2);
            }
        }
        game.setSmallFont();
        graphics.setBlack();
        GlCanvas glCanvas7 = graphics;
        String displayText = game.getDisplayText(game.bgIndex, true);
        int viewWidth = graphics.viewWidth / 2;
        glCanvas7.drawTextOutlined(displayText, viewWidth, 120, 1);
        int unused = game.adviceTimer;
    }

    final ScrollBarView createLayer() {
        // One page per column group. Each item's value is its page index.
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
            int iid = scroll.addItem("");
            scroll.setValue(iid, i);
        }
        scroll.redraw = true;
        scroll.friction = 1.0f;
        scroll.stopThreshold = 32.0f;
        scroll.snapStep = 31;
        scroll.dragScale = game.scale;
        scroll.attach();
        scroll.setFocusIndex(game.focusStart);
        scroll.reverse = true;
        return scroll;
    }
}
