/*
 * Extends the engine's page scroller with list clipping and a vertical scroll bar drawn to the
 * right of the list. onDrawStart clips to the list, and onDrawEnd restores the full view before
 * drawing the bar so the bar is not cut off. The bar is drawn only when there are more rows than
 * are visible.
 */
package jp.co.cymevan.spoonpetatsume;

import android.graphics.Rect;

import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.GlCanvas;
import jp.co.cymevan.engine.PageScroller;

public final class ScrollBarView extends PageScroller {
    private AlbumScene2 game;
    GlCanvas graphics;

    public ScrollBarView(AlbumScene2 game, int x, int y) {
        super(x, y);
        this.game = game;
        graphics = game.graphics;
    }

    // スクロールバーの枠の描画
    public static void drawFrame(
        AlbumScene2 game, int x, int y, int trackHeight,
        int thumbTop, int thumbHeight
    ) {
        GlCanvas graphics = game.graphics;

        // Track pieces come from image 94 and thumb pieces from image 93. Each tile is one pixel
        // taller than its step, so neighbouring tiles overlap.
        x += 10;
        int i;
        // 上端点の描画
        {
        	graphics.drawSpriteFrameSized(
                game.getImage(94), 0, 0,
                22, 26, x, y, 1);
        }
        // 間の枠の描画
        for(i = 0; i < (trackHeight - 50) / 25; ++i) {
            graphics.drawSpriteFrameSized(
            game.getImage(94), 0, 25,
            22, 26,
                x, y + 25 + i * 25, 1);
        }

		// i keeps the tile count from the loop, so the leftover piece goes after the last tile.
		// For example, trackHeight 130 draws three tiles at y+25..y+75, and its remainder of 5
		// becomes a 6-pixel piece at y+100, with the bottom cap at y+105.
		int remainder = (trackHeight - 50) % 25;
        if(remainder > 0) {
            graphics.drawSpriteFrameSized(
            game.getImage(94), 0, 25,
            22, remainder + 1,
                x, y + 25 + i * 25, 1);
        }
        // 下端点の描画
        {
            graphics.drawSpriteFrameSized(
                game.getImage(94),
                0, 215, 22, 25,
                x, y + trackHeight - 25, 1);
        }

        // つまみの描画
        {
            // 間の枠の描画
            for(i = 0; i < (thumbHeight - 24) / 12; ++i) {
                // Thumb middle tiles start 12 pixels below thumbTop and are drawn before the caps,
                // so the caps cover both ends.
                graphics.drawSpriteFrameSized(
                game.getImage(93), 0, 12,
                22, 13,
                    x, y + thumbTop + i * 12 + 12, 1);
            }
            remainder = (thumbHeight - 24) % 12;
            if(remainder > 0) {
                graphics.drawSpriteFrameSized(
                game.getImage(93), 0, 12,
                22, remainder + 1,
                    x, y + thumbTop + i * 12 + 12, 1);
            }
            // 上端点
            graphics.drawSpriteFrameSized(
            game.getImage(93), 0, 0,
            22, 12, x, y + thumbTop, 1);
            // 下端点
            graphics.drawSpriteFrameSized(
            game.getImage(93), 0, 228,
            22, 12, x, y + thumbTop + thumbHeight - 12, 1);

            // つまみ
            float centerY = y + thumbTop + thumbHeight / 2;
            // thumbHeight/2 uses integer division before the result is converted to float.
            graphics.drawSpriteNatural(
                game.getImage(228), x + 11 - 10,
                centerY, 3);
        }
    }

    @Override public final void onDrawEnd(int x, int y, int width) {
        graphics.restoreFullView();
        if(totalRows > visibleRows) {
            drawFrame(game, x + width + 30, y, contentHeight, getScrollbarOffset(), getScrollbarLength());
        }
    }

    @Override public final void onDrawStart(int x, int y, int width, int height) {
        // The clip reaches 16 pixels above and below the list, so drawing that far past either
        // edge stays visible.
        graphics.setClipRect(x, y - 16, width, height + 32);
    }

    public final boolean isItemVisible(int index) {
        Rect rect = getItemRect(index, false);
        return CommonUtils.rectanglesOverlap(
            rect.left, rect.top, rect.right, rect.bottom,
            originX, originY, originX + contentWidth, originY + contentHeight);
    }

    public final void drawScrollBarIfNeeded() {
        // スクロールバーを描画します。
        if(visibleRows < totalRows) {
        	int x = originX;
        	int y = originY;
        	// Column width without a trailing gap: 3 columns of 100 with gapX 10 give 320, and the
        	// bar is placed 30 pixels past that.
        	int w = (cellWidth + gapX) * columns - gapX;
            drawFrame(game, x + w + 30, y, contentHeight, getScrollbarOffset(), getScrollbarLength());
        }
    }

    public final void clipToList() {
        graphics.setClipRect(originX, originY, contentWidth, contentHeight);
    }
}
