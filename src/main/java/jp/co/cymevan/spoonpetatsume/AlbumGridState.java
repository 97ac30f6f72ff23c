/*
 * Runs and draws a scrolling four-column grid of treasure slots inside a clipped panel, plus a
 * detail popup for the chosen slot. runState advances game.sceneStep: step 0 builds the Walker
 * scroller, sized by computeContentHeight, and step 101 hit-tests taps against tiles shifted up by
 * the scroller's posYFloat. A hit stores the slot in game.chosenTreasure and moves to 102, where
 * the popup stays until it is closed. draw reads the same scroller and chosenTreasure, so step 0
 * must have run before draw, which uses scroller without a null check.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.script.Walker;

/**
 * Treasure grid. panelRect holds x, y, width and height of the clipped panel, then the x of the
 * scroll frame.
 */
public final class AlbumGridState extends ScreenBase {
    /**
     * One shared instance; getInstance re-attaches it to the scene passed in, so scroller and
     * panelRect outlive each call.
     */
    private static AlbumGridState instance;
    /**
     * Built once in step 0 and kept afterwards; both the step 101 hit tests and draw subtract its
     * posYFloat from tile y positions.
     */
    private Walker scroller;
    private int[] panelRect;

    private AlbumGridState() {
        // The frame x of 570 equals 9 + 561, so the scroll bar starts right where the clipped
        // panel ends.
        this.panelRect = new int[] { 9, 120, 561, 800, 570 };
    }

    /**
     * Every static entry point goes through here, so the instance is always attached to the latest
     * scene before use.
     */
    static AlbumGridState getInstance(AlbumScene2 scene) {
        if (instance == null) {
            instance = new AlbumGridState();
        }
        instance.attach(scene);
        return instance;
    }

    /**
     * Draws the detail view for one item: frame, picture, title, and the popup with the wrapped
     * description.
     */
    private void drawTreasureDetail(int index) {
        int frameId = 305;
        int frameW = game.getImageWidth(frameId);
        int frameH = game.getImageHeight(frameId);

        // Frame image 305 is centered horizontally at a fixed y of 200, and the picture and title
        // below are placed relative to it.
        int frameX = graphics.centerX(frameW);
        int frameY = 200;

        CachedBitmap frameImg = game.getImage(frameId);
        int drawMode = 0;
        graphics.drawSpriteNatural(frameImg, frameX, 200.0f, drawMode);

        game.outlineWindow(frameX, frameY, frameW, frameH);

        int picImgId = index;
        // The picture sits at the frame's center moved 30 px down; for example, a 400 by 300 frame
        // at x 40 gives (240, 380).
        int picX = frameW / 2 + frameX;
        int picYOffset = 30;
        int picY = frameH / 2 + frameY + picYOffset;
        int picMode = 3;

        CachedBitmap picImg = game.loadTakaraImage(picImgId);
        graphics.drawSpriteNatural(picImg, picX, picY, picMode);

        graphics.setBlack();

        String title = game.getTreasureName(picImgId, true);

        // The text size depends on title length: at least 9 characters in Japanese, or at least
        // 16 in English, take the smaller size.
        if (game.isJapaneseChosen() && title.length() >= 9) {
            graphics.setTextSize(20);
        } else if (game.isEnglishChosen() && title.length() >= 16) {
            graphics.setTextSize(20);
        } else {
            graphics.setTextSize(24);
        }

        // The title shares the picture's x but uses a fixed y of 255 rather than one derived from
        // the frame.
        int titleX = frameW / 2 + frameX;
        int titleAlign = 3;
        graphics.drawText(title, titleX, 255.0f, titleAlign);

        int popupImageId = 347;

        int popupW = game.getImageWidth(popupImageId);
        int popupH = game.getImageHeight(popupImageId);

        // The popup 347 is centered through game.centeredLeft, drawn at y 500 and outlined at the
        // same position.
        int popupX = game.centeredLeft(popupW);

        CachedBitmap popupImg = game.getImage(popupImageId);
        graphics.drawSpriteNatural(popupImg, popupX, 500.0f, drawMode);

        int popupY = 500;
        game.outlineWindow(popupX, popupY, popupW, popupH);

        graphics.setTextSize(28);

        graphics.setBlack();

        int popupTextX = popupX + 70;

        int popupTextY0 = 500;
        int detailTextHeight = graphics.getTextHeight();
        // The text y is the popup top plus the current text height at size 28, plus 45; with a
        // text height of 30 that gives 575, or 571 in a non-Japanese language.
        int detailTextY = detailTextHeight + popupTextY0;

        int detailOffset = 45;
        int detailY = detailTextY + detailOffset;

        int detailWidth = 60;

        boolean narrow = !game.isJapaneseChosen();
        if (narrow) {
            detailY = detailY - 4;
        }

        // index selects both the image and the description, so it must be a valid index into
        // treasureTexts.
        String detailText = game.treasureTexts[index];

        int countLineBreaks = CommonUtils
                .countOccurrences(detailText, "%r");

        // With two or more "%r" breaks the text starts 10 px higher and wraps at 45 instead of 60,
        // so the extra lines fit inside the popup.
        if (2 <= countLineBreaks) {
            detailY = detailY - 10;
            detailWidth = 45;
        }

        int detailAlign = 8;
        this.sceneSystem.drawWrappedText(graphics, detailText, popupTextX, detailY,
                detailWidth, detailAlign);
    }

    // Top cap, repeated middle segments of up to 100px, then bottom cap
    private void drawListBase(int scrollOffset, int listHeight) {
        // Image 302 is split into a 30-row top cap, a middle band read from source y 35, and the
        // image's last 30 rows as the bottom cap, all drawn at x 9.
        int listBaseImageId = 302;
        CachedBitmap listBaseImg = game.getImage(listBaseImageId);

        int topW = listBaseImg.imageWidth;
        int topH = 30;

        graphics.drawSpriteFrameSized(listBaseImg, 0, 0, topW, topH, 9.0f,
                scrollOffset, 0);

        // Starting at 29 rather than 30, and advancing by step - 1 below, overlaps each piece by
        // one pixel with the one above it.
        int currentY = scrollOffset + 29;
        int segMaxHeight = 100;

        // The loop stops once 30 px or less remain, leaving room for the bottom cap. With
        // listHeight 300: remain 271, then steps of 100, 100, 43 and 1 advance by 99, 99 and 42,
        // and the loop breaks on the last one.
        for (int remain = listHeight - 29; 30 < remain; ) {
            int step = Math.min(remain - 30, segMaxHeight);

            graphics.drawSpriteFrameSized(listBaseImg, 0, 35, listBaseImg.imageWidth, step,
                    9.0f, currentY, 0);

            int advance = step - 1;
            // A one-pixel step gives an advance of 0; without this break, remain would never
            // shrink and the loop would not end.
            if (advance <= 0) {
                break;
            }
            currentY = currentY + advance;
            remain = remain - advance;
        }

        // For listHeight 300 the bottom cap lands at scrollOffset + 269 and ends at scrollOffset +
        // 299.
        int finalSrcY = listBaseImg.imageHeight - 30;
        int finalSrcW = listBaseImg.imageWidth;
        graphics.drawSpriteFrameSized(listBaseImg, 0, finalSrcY, finalSrcW, 30,
                9.0f, currentY, 0);
    }

    static void drawTreasureDetailOf(AlbumScene2 scene, int index) {
        AlbumGridState state = getInstance(scene);
        state.drawTreasureDetail(index);
    }

    /**
     * The row count is ceil(slotCount / 4); multiplying by 4 and dividing again leaves it
     * unchanged. For example, 10 slots give 3 rows, and a 112 px tile gives 3 * 120 + 40 = 400.
     * With 0 slots the height is just the 40 px padding.
     */
    private int computeContentHeight() {
        int tileImageId = 300;
        int paddedCount = game.slotCount + 3;
        int bottomPadding = 40;
        int divisor = 4;

        int value = paddedCount / divisor;
        value = value * divisor;
        value = value / divisor;
        int rows = value;

        int defaultHeight = game.getImageHeight(tileImageId);
        int spacingY = 8;
        int rowHeight = defaultHeight + spacingY;
        rows = rows * rowHeight;
        return rows + bottomPadding;
    }

    /**
     * Step machine in game.sceneStep. Step 0 sets up and goes to 100. Step 100 builds the page,
     * 101 takes grid input, 102 shows the detail view, and 1000 runs the menu.
     */
    final boolean runState() {
        // true is returned only from steps 0 and 100, or from the menu result in step 1000.
        boolean returnValue = false;
        switch (game.sceneStep) {
            case 100: {
                MainMenu.reset(game);
                game.spriteLayer.reset();
                game.setMenuButton(0);
                int buttonId = 5;
                game.setHouseButton(buttonId);
                // Clears any selection left over from step 102, so draw shows no popup on the grid
                // page.
                game.chosenTreasure = -1;
                game.setCountDownFrameTimer(1);
                game.sceneStep++;
                returnValue = true;
                break;
            }

            case 101: {
                // Grid input is read only once the countdown set in 100 has run out.
                if (game.isCountDownAt(0)) {
                    // The scroller is updated before the hit tests so tile positions use this
                    // frame's scroll offset.
                    scroller.update();

                    // Touched flags are cleared every frame, so a tile's tint lasts only while it
                    // is being touched.
                    for (int i = 0; i < game.slotCount; i++) {
                        game.treasureTilesTouched[i] = false;
                    }

                    game.chosenTreasure = -1;

                    int rx = panelRect[0];
                    int ry = panelRect[1];
                    int rw = panelRect[2];
                    int rh = panelRect[3];

                    // Taps outside the panel are ignored, so tiles scrolled outside the clipped
                    // area cannot be hit.
                    boolean clicked = sceneSystem
                            .hasClickInArea(rx, ry, rw, rh);
                    if (clicked) {
                        // Only slots holding a treasure can be chosen, and the first hit wins.
                        // Slot 5, for example, is column 1, row 1: x 9 + 20 + 132 = 161 and y 120
                        // + 24 + 120 - posY = 264 - posY, in a 126 by 112 box.
                        for (int i = 0; i < game.slotCount; i++) {
                            boolean canSelect = game.hasTreasureAt(i);
                            if (canSelect) {
                                int tileX = panelRect[0];
                                tileX = tileX + 20;
                                int col = i % 4;
                                int colSize = 132;
                                tileX = tileX + (col * colSize);

                                int tileY = panelRect[1];
                                tileY = tileY + 24;
                                int row = i / 4;
                                int rowSize = 120;
                                tileY = tileY + (row * rowSize);

                                int posY = (int) scroller.posYFloat;
                                tileY = tileY - posY;

                                int tileW = 126;
                                int tileH = 112;

                                boolean hit = sceneSystem
                                        .hasClickInArea(tileX, tileY, tileW,
                                                tileH);
                                if (hit) {
                                    game.treasureTilesTouched[i] = true;
                                    game.chosenTreasure = i;
                                    game.playSe8();
                                    break;
                                }
                            }
                        }
                    }

                    // This second pass only flags held tiles for draw's tint; it never changes
                    // chosenTreasure.
                    boolean dragging = sceneSystem
                            .checkTouchSlots(rx, ry, rw, rh);
                    if (dragging) {
                        for (int i = 0; i < game.slotCount; i++) {
                            if (game.hasTreasureAt(i)) {
                                int hx = panelRect[0];
                                hx = hx + 20;
                                int col = i % 4;
                                int colStep = 132;
                                hx = hx + (col * colStep);

                                int hy = panelRect[1];
                                hy = hy + 24;
                                int rowStep = 120;
                                hy = hy + ((i / 4) * rowStep);
                                int posYAdj = (int) scroller.posYFloat;
                                hy = hy - posYAdj;

                                int btnW = 126;
                                int btnH = 112;

                                if (sceneSystem
                                        .checkTouchSlots(hx, hy, btnW, btnH)) {
                                    game.treasureTilesTouched[i] = true;
                                }
                            }
                        }
                    }

                    int selected = game.chosenTreasure;
                    // A selection dims fade layer 2 to alpha 168 and moves to 102; without one,
                    // the button actions are checked instead.
                    if (selected >= 0) {
                        int overlay = 2;
                        int alpha = 168;
                        int easing = 64;
                        game.screenFade.setFade(overlay, alpha, easing);
                        game.spriteLayer.reset();
                        game.setCloseButton(0);
                        game.sceneStep++;
                    } else {
                        int action = game.buttonAction;
                        switch (action) {
                            // Action 0 opens the main menu and parks the machine at 1000 until the
                            // menu closes.
                            case 0:
                                int menuAnim = 380;
                                MainMenu.showMenu(game, menuAnim);
                                game.sceneStep = 1000;
                                break;
                            // Actions 90 and 10 both leave for scene 300 at step 0.
                            case 90:
                            case 10:
                                game.playSe8();
                                int sceneId = 300;
                                int step = 0;
                                int moveMode = 4;
                                game.startPendingMove(sceneId, step, moveMode);
                                game.clearLayer5();
                                game.clearLayer0();
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            }

            // The detail view stays until isMenuReady or action 10. Closing clears the fade and
            // returns to 100, which clears chosenTreasure again.
            case 102: {
                for (int i = 0; i < game.slotCount; i++) {
                    game.treasureTilesTouched[i] = false;
                }
                // isMenuReady is mapped onto action 10 so both ways of closing share one path.
                boolean confirm = game.isMenuReady();
                if (confirm) {
                    game.buttonAction = 10;
                }
                int action = game.buttonAction;
                switch (action) {
                    case 10: {
                        game.playSe1();
                        int overlay = 2;
                        int alpha = 0;
                        int easing = 64;
                        game.screenFade.setFade(overlay, alpha, easing);
                        int returnState = 100;
                        game.sceneStep = returnState;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            case 0: {
                game.playBgm(2);
                game.clearLayer0();
                for (int i = 0; i < game.slotCount; i++) {
                    game.treasureTilesTouched[i] = false;
                }
                // The scroller is made only on the first pass, so a later pass through step 0
                // keeps the old world height even if slotCount has changed.
                if (scroller == null) {
                    int contentX = panelRect[0];
                    int contentY = panelRect[1];
                    int contentWidth = panelRect[2];
                    int contentHeight = panelRect[3];
                    int worldWidth = panelRect[2];
                    // The viewport is the 561 by 800 panel, and only the content height scrolls.
                    int worldHeight = computeContentHeight();
                    float friction = 0.95f;
                    scroller = new Walker(sceneSystem, contentX, contentY, contentWidth,
                            contentHeight, worldWidth, worldHeight,
                            friction);
                    int xFrame = panelRect[4];
                    int yFrame = panelRect[1];
                    int frameLength = panelRect[3];
                    // The bar is placed at x 570 with the panel's top and height.
                    scroller.attach(xFrame, yFrame, frameLength);
                }
                game.sceneStep = 100;
                returnValue = true;
                break;
            }

            case 1000: {
                returnValue = MainMenu.stepMenu(game);
                boolean visible = MainMenu.isOpen(game);
                if (!visible) {
                    int returnState = 100;
                    game.sceneStep = returnState;
                }
                break;
            }

            default:
                break;
        }
        return returnValue;
    }

    final void draw() {
        AlbumScene2 album = this.game;
        album.drawTiledBitmap(304);

        int border = 3;
        // The title image sits 3 px below the top of the visible area, offset by the letterbox.
        int titleY = -graphics.letterboxY + border;
        int drawFlags = 0;

        CachedBitmap titleImg = album.getImage(303);
        album.drawCenteredImage(titleImg, titleY, drawFlags);

        int panelX = panelRect[0];
        int panelY = panelRect[1];
        int panelW = panelRect[2];
        int panelH = panelRect[3];

        // Clipping to the panel cuts off tiles that are only partly inside it; restoreFullView
        // after the loop lifts the clip.
        graphics.setClipRect(panelX, panelY, panelW, panelH);

        int tileImageId = 300;
        int columns = 4;

        // Rounding up to a multiple of 4 fills the last row; 10 slots give 12, and slots 10 and 11
        // are drawn as plain tile 300.
        int numSlots = album.slotCount;
        numSlots = numSlots + 3;
        numSlots = numSlots / 4;
        numSlots = numSlots * 4;

        int marginX = 20;

        int yAdjust = (int) scroller.posYFloat;
        int offsetY = panelRect[1] - yAdjust;

        String debugLabel = "tileNum:" + numSlots;
        AlbumScene2.ignoreValue(debugLabel);

        int totalHeight = computeContentHeight();
        // offsetY is the panel top minus the scroll, so the list background scrolls together with
        // the tiles.
        drawListBase(offsetY, totalHeight);

        int slotW = album.getImageWidth(tileImageId);
        int slotH = album.getImageHeight(tileImageId);

        // The pitch comes from image 300's size plus 6 and 8. When that image is 126 by 112, this
        // matches the fixed 132 by 120 pitch used in the step 101 hit tests.
        int tileXOffset = slotW + 6;

        int tileYOffset = slotH + 8;

        int baseX = panelX;
        int baseY = panelY;
        int maxX = baseX + panelW;
        int maxY = baseY + panelH;

        for (int i = 0; i < numSlots; i++) {
            int col = i % columns;
            int row = i / columns;

            int tileX = panelRect[0];
            tileX = tileX + marginX;
            tileX = tileX + (col * tileXOffset);

            int py = panelRect[1];
            py = py + 24;
            py = py + (row * tileYOffset);
            int posOffset = (int) scroller.posYFloat;
            py = py - posOffset;

            // The panel and the tile are given as corner pairs, and tiles entirely outside the
            // panel are skipped.
            boolean intersecting = CommonUtils
                    .rectanglesOverlap(baseX, baseY, maxX, maxY, tileX, py,
                            tileX + slotW, py + slotH);
            if (!intersecting) {
                continue;
            }

            if (album.slotCount <= i) {
                CachedBitmap emptyImg = album
                        .getImage(tileImageId);
                graphics.drawSpriteNatural(emptyImg, tileX, py, 0);
                continue;
            }

            // The tint is applied and restored under the same touched flag, so the color scale
            // stays balanced.
            if (album.treasureTilesTouched[i] == true) {
                graphics.setColorScaleRgb(0.8f, 0.8f, 0.95f);
            }

            boolean readyItem = album.hasTreasureAt(i);

            if (readyItem) {
                CachedBitmap frameImg = album
                        .getImage(299);
                graphics.drawSpriteNatural(frameImg, tileX, py, 0);

                // The picture is drawn at half its own width and height at the center of frame
                // 299.
                CachedBitmap treasureImg = album.loadTakaraImage(i);
                if (treasureImg != null) {
                    int halfW = treasureImg.imageWidth;
                    halfW = halfW / 2;
                    int halfH = treasureImg.imageHeight;
                    halfH = halfH / 2;

                    int centerX = tileX;
                    int wImg1 = album.getImageWidth(299);
                    int centerW = wImg1 / 2;
                    centerX = centerX + centerW;

                    int centerY = py;
                    int halfH2 = album.getImageHeight(299)
                            / 2;
                    centerY = centerY + halfH2;

                    int mode3 = 3;
                    graphics.drawSpriteRect(treasureImg, centerX, centerY, halfW, halfH, mode3);
                }
            } else {
                // Slots without a treasure show icon 301 instead of a frame and picture.
                CachedBitmap unknownIcon = album
                        .getImage(301);
                graphics.drawSpriteNatural(unknownIcon, tileX, py, 0);
            }

            if (album.treasureTilesTouched[i] == true) {
                graphics.restoreColorScale();
            }
        }

        graphics.restoreFullView();

        Walker sc = scroller;
        int frameX = sc.barX + 20;
        int frameY = sc.barY;
        int barLen = sc.barLength;
        int thumbPos = sc.posY;
        int thumbLen = sc.thumbSize;

        ScrollBarView.drawFrame(album, frameX, frameY, barLen, thumbPos,
                thumbLen);

        // The fade is drawn after the grid but before the popup, so the popup and face image sit
        // above the dimmed grid.
        album.screenFade.drawFade(2);

        int selected = album.chosenTreasure;
        boolean validSelection = AlbumScene2.isValidIndex(selected);
        if (validSelection) {
            drawTreasureDetail(album.chosenTreasure);

            // Detail view face image goes through slotTreasures and then treasurePets, so both must
            // cover chosenTreasure.
            int petIndex = album.slotTreasures[album.chosenTreasure];
            int frameSprite = album.treasurePets[petIndex];

            CachedBitmap img = album.loadFaceImage(frameSprite);
            graphics.drawSpriteNatural(img, 420.0f, 200.0f, 3);
        }
    }
}
