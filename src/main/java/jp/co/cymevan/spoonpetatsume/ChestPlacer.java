/*
 * Runs the chest list screen, where each row shows one pending gift from game.giftEntries and can
 * be claimed by tapping it or all at once from a button action. update moves game.sceneStep
 * through setup, button building and input handling, and both claim paths drop the step back to
 * 100 so the list and buttons are rebuilt for the new giftCount. draw renders the rows of the list
 * that loadStage returns, and createList builds a list with one row per gift slot. The list's
 * scroll position survives rebuilds through giftListFirstRow and giftListFocus, which case 0
 * zeroes.
 */
package jp.co.cymevan.spoonpetatsume;

import android.graphics.Rect;
import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;

/**
 * One shared screen for the chest list, driven by game.sceneStep as a state number: 0 sets up,
 * 100 builds the buttons, 101 handles input and 1000 runs an open menu.
 */
public final class ChestPlacer extends ScreenBase {
    private static ChestPlacer instance;

    private ChestPlacer() {
    }

    /**
     * Creates the shared screen on first use and calls attach with the given game on every call,
     * including the first.
     */
    static ChestPlacer getInstance(AlbumScene2 game) {
        if (instance == null) {
            instance = new ChestPlacer();
        }
        instance.attach(game);
        return instance;
    }

    /**
     * Runs one frame of the state machine and returns whether the screen needs redrawing. States 0
     * and 100 always return true, 101 returns true only after a single row was claimed, 1000
     * passes on what MainMenu.stepMenu reports, and unknown states return false.
     */
    final boolean update() {
        boolean redraw = true;
        boolean result = false;
        switch (this.game.sceneStep) {
            case 0:
                this.game.playBgm(2);
                this.game.clearButtons();
                this.game.clearLayer0();
                // A fresh entry to the screen starts the list at the top with the first row
                // focused.
                this.game.giftListFirstRow = this.game.giftListFocus = 0;
                this.game.sceneStep = 100;
                break;
            case 100:
                this.game.releaseItem(0);
                ScrollBarView list = this.game.loadStage(0, 0);
                if (list != null) {
                    // The scroll offset and cursor saved in giftListFirstRow and giftListFocus are put back, so the
                    // list stays where it was after the rebuild.
                    list.firstRow = this.game.giftListFirstRow;
                    list.setFocusIndex(this.game.giftListFocus);
                }
                MainMenu.reset(this.game);
                this.game.spriteLayer.clearUpToLayer();
                this.game.setMenuButton(0);
                this.game.setHouseButton(5);
                // Button 1 is centered horizontally, aligned to the bottom and then moved 55 px
                // up; it is deactivated just below when giftCount is zero or less.
                this.game.setButtonRect(1, 187, 190);
                this.game.setButtonCenterX(1);
                this.game.setButtonBottom(1);
                this.game.moveSpriteY(1, -55);
                if (this.game.giftCount <= 0) {
                    this.game.spriteLayer.active[1] = false;
                }
                // Moves on to 101, so the buttons are built once per rebuild and not on every
                // frame.
                this.game.sceneStep++;
                break;
            case 101:
                list = this.game.loadStage(0, 0);
                // A row tap is handled first and leaves the labelled block early, so button
                // actions in the same frame are ignored whenever a row was hit, even when the
                // claim itself did not run.
                touch:
                {
                    if (list != null) {
                        list.handleTouch(this.sceneSystem);
                        int index = list.findHitIndex(this.sceneSystem);
                        if (index >= 0) {
                            // Claims are gated on isCountDownAt(0), and setCountDownFrameTimer(1)
                            // is called before the claim, so a tap that arrives while the check
                            // fails is swallowed with no effect.
                            if (this.game.isCountDownAt(0)) {
                                this.game.setCountDownFrameTimer(1);
                                this.game.playSound(2);
                                // The tapped row index is mapped to its slot index with
                                // getValue before receiveGift, because row order and slot order
                                // can differ.
                                index = list.getValue(index);
                                this.game.receiveGift(index);
                                this.game.saveGame(false);
                                this.game.keepGiftListPlace(list);
                                // Stepping back to 100 rebuilds the list and the buttons for the
                                // changed gifts.
                                this.game.sceneStep--;
                                result = true;
                            }
                            break touch;
                        }
                    }
                    switch (this.game.buttonAction) {
                        case 0:
                            // If list is null this still calls keepGiftListPlace with null.
                            this.game.keepGiftListPlace(list);
                            // The menu is opened with 610, and state 1000 steps it until it
                            // closes.
                            MainMenu.showMenu(this.game, 610);
                            this.game.sceneStep = 1000;
                            break;
                        case 10:
                        case 90:
                            this.game.playSe8();
                            // Leaves the screen by starting pending move 300, the same call
                            // ShelfPlacer makes when it is left.
                            this.game.startPendingMove(300, 0, 4);
                            this.game.clearLayer5();
                            this.game.clearLayer0();
                            break;
                        case 190:
                            this.game.playSound(2);
                            AlbumScene2 game = this.game;
                            // Each of the first giftCount slots is applied through both column
                            // 2 and column 3 before the count is set to zero and the game is
                            // saved. Saving before the reset would store the old count.
                            for (int i = 0; i < game.giftCount; i++) {
                                game.addSilver(game.giftEntries[i][2]);
                                game.addPoints(game.giftEntries[i][3]);
                            }
                            game.giftCount = 0;
                            this.game.saveGame(false);
                            // Back to 100, where button 1 is now deactivated because giftCount is
                            // 0.
                            this.game.sceneStep--;
                            break;
                    }
                }
                // Input frames only ask for a redraw after a single row was claimed; the claim-all
                // path still returns false here, and its redraw comes from case 100 on the next
                // frame.
                redraw = result;
                break;
            case 1000:
                // While the menu is open its own step decides the redraw; once it closes the
                // screen goes back to 100, which restores the saved list place and rebuilds the
                // buttons.
                redraw = MainMenu.stepMenu(this.game);
                if (!MainMenu.isOpen(this.game)) {
                    this.game.sceneStep = 100;
                }
                break;
            default:
                redraw = false;
        }
        return redraw;
    }

    /**
     * Draws the background, the title image, every visible gift row and then the coin counters,
     * reading each row's data from giftEntries through the slot index stored as that row's value.
     */
    final void draw() {
        this.game.drawTiledBitmap(189);
        // The title sits 15 px below the top of the visible area, so it follows the letterbox
        // offset.
        int y = -this.graphics.letterboxY + 15;
        this.game.drawCenteredImage(this.game.getImage(185), y, 0);
        ScrollBarView list = this.game.loadStage(0, 0);
        if (list != null) {
            list.drawScrollBarIfNeeded();
            list.clipToList();
            // Rows that isItemVisible rejects are skipped. The clip set for the list is undone by
            // restoreFullView after the loop.
            for (int r = 0; r < list.itemCount; r++) {
                if (list.isItemVisible(r)) {
                    Rect rc = list.getItemRect(r, false);
                    if (rc != null) {
                        int rowX = rc.left;
                        int rowY = rc.top;
                        int w = rc.width();
                        int h = rc.height();
                        // y becomes the row's vertical center, which the face and the item icon
                        // are drawn at with anchor 3.
                        y = rowY + h / 2;
                        int index = list.getValue(r);
                        short petType = this.game.giftEntries[index][0];
                        this.graphics.drawSpriteNatural(this.game.getImage(190), rowX, rowY, 0);
                        this.graphics.setTextSize(30);
                        this.graphics.setColorRgb(0, 0, 0);
                        this.graphics.drawText(this.game.getPetName(petType), (float) (rowX + 152), (float) (rowY + 44), 3);
                        // Pets for which isPetMet is false get their face drawn at 20% brightness.
                        // The color scale is restored right after, so later sprites are not
                        // dimmed.
                        if (!this.game.isPetMet(petType)) {
                            this.graphics.setColorScaleRgb(0.2F, 0.2F, 0.2F);
                        }
                        this.graphics.drawSpriteNatural(this.game.loadFaceImage(petType), rowX + 80, y, 3);
                        if (!this.game.isPetMet(petType)) {
                            this.graphics.restoreColorScale();
                        }
                        short itemType = this.game.giftEntries[index][1];
                        if (AlbumScene2.isValidIndex(itemType)) {
                            CachedBitmap itemImage = this.game.getItemIcon(this.game.itemImageNames[itemType]);
                            int x = rowX + 415;
                            int dw = itemImage.imageWidth;
                            int dh = itemImage.imageHeight;
                            // Wide icons are scaled down to 150 px, keeping the aspect ratio
                            if (dw > 150) {
                                dw = CommonUtils.clampInt(itemImage.imageWidth, 0, 150);
                                // For example a 200 by 100 icon becomes 150 by 75, since dh is 100
                                // / 200 * 150.
                                dh = (int) (((float) itemImage.imageHeight / (float) itemImage.imageWidth) * 150.0F);
                            }
                            this.graphics.drawSpriteRect(itemImage, x, y, dw, dh, 3);
                        }
                        // Column 2 picks the badge: a positive silver amount shows badge 133 with
                        // that amount, otherwise badge 134 shows column 3 through drawGold. Each
                        // badge is centered in the row, shifted 15 px left, and its amount is
                        // drawn 136 px right and 46 px below the badge corner.
                        if (this.game.giftEntries[index][2] > 0) {
                            int badgeX = LayoutUtil.centerInRange(this.game.getImageWidth(133), rowX, rowX + w) - 15;
                            int badgeY = LayoutUtil.centerInRange(this.game.getImageHeight(133), rowY, rowY + h);
                            this.graphics.drawSpriteNatural(this.game.getImage(133), badgeX, badgeY, 0);
                            this.game.drawSilver(this.game.giftEntries[index][2], badgeX + 136, badgeY + 46, 0);
                        } else {
                            int badgeX = LayoutUtil.centerInRange(this.game.getImageWidth(134), rowX, rowX + w) - 15;
                            int badgeY = LayoutUtil.centerInRange(this.game.getImageHeight(134), rowY, rowY + h);
                            this.graphics.drawSpriteNatural(this.game.getImage(134), badgeX, badgeY, 0);
                            this.game.drawGold(this.game.giftEntries[index][3], badgeX + 136, badgeY + 46, 0);
                        }
                        // Only the focused row's button is tinted toward blue while the list is
                        // highlighted, and the scale is restored right after so other rows draw
                        // normally.
                        if (list.highlighted && list.getFocusIndex() == r) {
                            this.graphics.setColorScaleRgb(0.8F, 0.8F, 0.95F);
                        }
                        int buttonX = LayoutUtil.centerInRange(this.game.getImageWidth(186), rowX, rowX + w) - 15;
                        this.graphics.drawSpriteNatural(this.game.getImage(186), buttonX, rowY + 140, 0);
                        if (list.highlighted && list.getFocusIndex() == r) {
                            this.graphics.restoreColorScale();
                        }
                    }
                }
            }
            this.graphics.restoreFullView();
        }
        PetScene.drawCoinCounters(this.game);
    }

    /**
     * Builds the gift list as a grid of 520 by 214 cells starting at (26, 120), with each row's
     * value pointing back at a gift slot index.
     */
    final ScrollBarView createList() {
        ScrollBarView list = new ScrollBarView(this.game, 100, 1);
        list.setOrigin(26, 120);
        list.setCellSize(520, 214);
        list.setGrid(3, 1);
        list.lastOffset = 2;
        list.setGap(12, 12);
        list.layoutMode = 0;
        // Slots are walked from giftCount - 1 down to 0, so with giftCount 3 the rows are added
        // with values 2, 1, 0 in that order; with giftCount 0 the list stays empty.
        for (int i = this.game.giftCount - 1; i >= 0; i--) {
            list.setValue(list.addItem(""), i);
        }
        list.nextHighlight = true;
        list.keepFocus = true;
        list.attach();
        // Focus starts on row 0; update case 100 then overrides it with the saved giftListFocus.
        list.setFocusIndex(0);
        list.minThumb = 60;
        list.innerPadX = 150;
        list.innerPadY = 138;
        list.innerWidth = 216;
        list.innerHeight = 67;
        list.innerLayout = true;
        list.friction = 0.93F;
        return list;
    }
}
