/*
 * Runs a scrolling help screen made of collapsible groups: each group has a header row and, when
 * expanded, rows for its lines from the game's helpLine tables. layout flattens the groups into
 * rows of kind, item and y offset and gives the Walker scroller the total content height. draw and
 * drawRow render those rows in a clipped panel, and update toggles a group when its header is
 * tapped and runs layout again. All state lives in one shared instance, and update case 0 must run
 * before layout, draw or relayout because it creates the scroller they use.
 */
package jp.co.cymevan.spoonpetatsume;

import java.lang.reflect.Array;
import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.script.Walker;

public final class ShelfPlacer extends ScreenBase {
    /**
     * Panel left, top, width and height, then the scroll bar x: the panel's right edge is 40 + 520
     * = 560, and the bar sits at 570.
     */
    static final int[] bounds = {
            40, 140, 520, 700, 520 + 50
    };
    private static ShelfPlacer instance;
    /**
     * Sprite ids for the group headers. The order here decides the header order, and
     * expandedGroups[] uses the same indexes.
     */
    private int[] headerIds = {
            81, 82, 83, 84, 85, 86, 87, 89, 90, 88, 91, 92
    };
    /**
     * expandedGroups[g] being true means group g is expanded and its lines take rows.
     */
    private boolean[] expandedGroups = new boolean[headerIds.length];
    /**
     * Up to 300 rows of {kind, item, y}; kind 0 marks a free row. Kind 10 is a header whose item
     * is the group index, and the higher line kinds carry a packed group and line.
     */
    private int[][] rows;
    private Walker scroller;
    /**
     * Running y offset while layout adds rows; after layout it holds the total content height.
     */
    private int rowY;

    private ShelfPlacer() {
        int[] dims = {
                300, 3
        };
        // Same as new int[300][3].
        this.rows = (int[][]) Array.newInstance(Integer.TYPE, dims);
    }

    /**
     * Rebuilds every row from scratch. It must run again after any change to expandedGroups[],
     * because the y offsets shift.
     */
    private void layout() {
        // Content starts 30 px down, and clearing column 0 frees every row so addRow refills from
        // row 0.
        this.rowY = 30;
        for (int row = 0; row < this.rows.length; row++) {
            this.rows[row][0] = 0;
        }
        for (int group = 0; group < this.headerIds.length; group++) {
            // Every header takes 110 px, so with all 12 groups collapsed the content is 30 + 12 *
            // 110 + 20 = 1370 px high.
            addRow(10, group, 110);
            if (this.expandedGroups[group]) {
                // A group's lines end at the first negative helpLineKinds entry.
                for (int line = 0; this.game.helpLineKinds[group][line] >= 0; line++) {
                    int h = this.game.helpLineHeights[group][line];
                    int typ = this.game.helpLineKinds[group][line] + 1;
                    // An image line is as tall as its label plus 8 px when the label is found,
                    // otherwise it keeps its table height. A text line grows by one line height
                    // per @nl@, so height 30 with two @nl@ becomes 90, and text equal to @ep@
                    // takes no height.
                    if (typ == 2) {
                        CachedBitmap label = this.game.findLabelByName(this.game.helpLineImages[group][line]);
                        if (label != null) {
                            h = label.imageHeight + 8;
                        }
                    } else if (typ == 1) {
                        h += CommonUtils.countOccurrences(this.game.helpLineTexts[group][line], "@nl@") * h;
                        if (CommonUtils.equalsNullSafe(this.game.helpLineTexts[group][line], "@ep@")) {
                            h = 0;
                        }
                    }
                    // The group index is packed into the high 16 bits, the line into the low bits
                    addRow(this.game.helpLineKinds[group][line] + 1, group << 16 | line, h);
                }
            }
        }
        // The 20 px bottom margin is added before the scroller gets rowY as its content height.
        this.rowY += 20;
        this.scroller.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], bounds[2], this.rowY);
        this.scroller.attach(bounds[4], bounds[1], bounds[3]);
    }

    /**
     * Draws one row at the given point: kind 1 draws tagged text in the small black font, kind 2
     * draws a label image 4 px lower, kind 10 draws the header sprite of group item, and other
     * kinds draw nothing. Centred lines move x to the middle of width and use anchor 1.
     */
    private void drawRow(int kind, int item, float x, float y, int width) {
        boolean centered;
        int group = item >> 16;
        int line = item & 0xFF;
        switch (kind) {
            case 1:
                centered = false;
                if (this.game.helpLineCentred[group][line]) {
                    x += (width / 2);
                    centered = true;
                }
                this.game.setSmallFont();
                this.graphics.setColor(0, 0, 0, 255);
                String text = this.game.helpLineTexts[group][line];
                // Text is skipped when its whole block ends above the panel top or starts below
                // the panel bottom at 840. With a text height of 20 and one @nl@ the block is 40
                // px, so any y below 100 is skipped.
                if (!((y < (bounds[1] - (this.graphics.getTextHeight() + (CommonUtils.countOccurrences(text, "@nl@") * this.graphics.getTextHeight()))))
                        || ((bounds[1] + bounds[3]) < y))) {
                    this.game.drawTextWithTags(text, x, y, centered ? 1 : 0);
                }
                break;
            case 2:
                boolean labelCentered = false;
                if (this.game.helpLineCentred[group][line]) {
                    x += (width / 2);
                    labelCentered = true;
                }
                CachedBitmap label = this.game.findLabelByName(this.game.helpLineImages[group][line]);
                this.graphics.drawSpriteNatural(label, x, y + 4.0F, !labelCentered ? 0 : 1);
                break;
            case 10:
                this.graphics.drawSpriteNatural(this.game.getImage(headerIds[item]), x, y, 0);
                break;
        }
    }

    /**
     * Fills the first free row and advances rowY by height. When all 300 rows are taken the row is
     * dropped and rowY is left as it was.
     */
    private void addRow(int kind, int item, int height) {
        for (int i = 0; i < this.rows.length; i++) {
            if (this.rows[i][0] == 0) {
                this.rows[i][0] = kind;
                this.rows[i][1] = item;
                this.rows[i][2] = this.rowY;
                this.rowY += height;
                return;
            }
        }
    }

    static void paint(AlbumScene2 game, int kind, int item,
                      float x, float y, int width) {
        getInstance(game).drawRow(kind, item, x, y, width);
    }

    /**
     * Runs one frame of the screen's state machine and returns whether to redraw; input frames in
     * 101 return false.
     */
    static boolean update(AlbumScene2 game) {
        boolean redraw = true;
        ShelfPlacer shelf = getInstance(game);
        switch (shelf.game.sceneStep) {
            case 0:
                shelf.game.playBgm(2);
                shelf.game.clearButtons();
                shelf.game.clearLayer0();
                shelf.game.spriteLayer.reset();
                MainMenu.reset(shelf.game);
                // Entering the screen collapses every group, and the scroller is created before
                // layout because layout calls setBounds and attach on it.
                for (int i = 0; i < shelf.expandedGroups.length; i++) {
                    shelf.expandedGroups[i] = false;
                }
                shelf.scroller = new Walker(shelf.sceneSystem, bounds[0], bounds[1], bounds[2], bounds[3], bounds[2], 1500, 0.95F);
                shelf.layout();
                shelf.game.sceneStep = 100;
                break;
            case 100:
                MainMenu.reset(shelf.game);
                shelf.game.spriteLayer.reset();
                shelf.game.setMenuButton(0);
                shelf.game.setHouseButton(5);
                shelf.game.sceneStep++;
                break;
            case 101:
                boolean leaving = false;
                if (shelf.game.isClosePressed()) {
                    leaving = true;
                }
                if (shelf.game.isHomePressed()) {
                    leaving = true;
                }
                // Close and home take priority over the menu key, which takes priority over
                // scrolling and header taps.
                if (leaving) {
                    shelf.game.playSe8();
                    shelf.game.startPendingMove(300, 0, 4);
                } else if (shelf.game.isMenuPressed()) {
                    MainMenu.showMenu(shelf.game, 80);
                    shelf.game.sceneStep = 1000;
                } else {
                    shelf.scroller.update();
                    for (int i = 0; i < shelf.rows.length; i++) {
                        if (shelf.rows[i][0] == 10) {
                            // The header hit box matches where draw puts the header: x 60, 20 px
                            // wider than the sprite and 104 px tall, moved by the scroll position.
                            int x = bounds[0] + 20;
                            int y = bounds[1] + shelf.rows[i][2] - (int) shelf.scroller.posYFloat;
                            int w = shelf.game.getImage(shelf.headerIds[shelf.rows[i][1]]).imageWidth + 20;
                            // The touch must also lie inside the clipped area, y 153 to 825, so a
                            // header scrolled partly out of view reacts only on its visible part.
                            if (shelf.sceneSystem.hasClickInArea(x, y, w, 104)
                                    && shelf.sceneSystem.currentY[shelf.sceneSystem.activeSlot] >= bounds[1] + 13
                                    && shelf.sceneSystem.currentY[shelf.sceneSystem.activeSlot] <= bounds[1] + 13 + (bounds[3] - 28)) {
                                shelf.expandedGroups[shelf.rows[i][1]] = !shelf.expandedGroups[shelf.rows[i][1]];
                                if (shelf.expandedGroups[shelf.rows[i][1]]) {
                                    shelf.game.playSe8();
                                } else {
                                    shelf.game.playSe1();
                                }
                                // Running layout again recomputes every row's y for the changed
                                // group.
                                shelf.layout();
                            }
                        }
                    }
                }
                redraw = false;
                break;
            case 1000:
                redraw = MainMenu.stepMenu(shelf.game);
                if (!MainMenu.isOpen(shelf.game)) {
                    shelf.game.sceneStep = 100;
                }
                break;
            default:
                redraw = false;
                break;
        }
        return redraw;
    }

    /**
     * Draws the tiled background and the title image, the window panel, every row clipped to the
     * panel's inner area, and then the scroll bar frame from the scroller's state.
     */
    static void draw(AlbumScene2 game) {
        int x, y;
        ShelfPlacer shelf = getInstance(game);
        shelf.game.drawTiledBitmap(96);
        x = shelf.game.centeredLeft(shelf.game.getImageWidth(95));
        y = -shelf.graphics.letterboxY + 3;
        shelf.graphics.drawSpriteNatural(shelf.game.getImage(95), x, y, 0);
        x = bounds[0];
        y = bounds[1];
        int panelWidth = bounds[2];
        int panelHeight = bounds[3];
        shelf.game.drawWindow(x, y, panelWidth, panelHeight);
        // The clip starts 13 px below the panel top and is 28 px shorter, the same range update
        // accepts for header taps.
        shelf.graphics.setClipRect(x, y + 13, panelWidth, panelHeight - 28);
        int dy;
        int i;
        for (i = 0; i < shelf.rows.length; i++) {
            int kind = shelf.rows[i][0];
            dy = shelf.rows[i][2];
            int px = x + 30;
            int py = (dy + y) - ((int) shelf.scroller.posYFloat);
            int item = shelf.rows[i][1];
            int width = panelWidth - 60;
            // Kind 3 rows take up height in layout but are never drawn; headers sit at x + 16, 14
            // px left of the lines.
            switch (kind) {
                case 3:
                    continue;
                case 10:
                    px = x + 16;
                    break;
            }
            shelf.drawRow(kind, item, (float) px, (float) py, width);
        }
        shelf.graphics.restoreFullView();
        // i and dy are reused here for the bar x, 20 px right of the scroller's bar, and for the
        // scroll position.
        i = shelf.scroller.barX + 20;
        y = shelf.scroller.barY;
        int scale = shelf.scroller.barLength;
        dy = shelf.scroller.posY;
        ScrollBarView.drawFrame(shelf.game, i, y, scale, dy, shelf.scroller.thumbSize);
    }

    /**
     * Recomputes the rows from outside update; the scroller must already exist, which update case
     * 0 sees to.
     */
    static void relayout(AlbumScene2 game) {
        ShelfPlacer shelf = getInstance(game);
        shelf.layout();
    }

    private static ShelfPlacer getInstance(AlbumScene2 game) {
        if (instance == null) {
            instance = new ShelfPlacer();
        }
        instance.attach(game);
        return instance;
    }
}
