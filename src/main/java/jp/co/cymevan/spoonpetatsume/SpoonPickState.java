package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CachedBitmap;

/**
 * Spoon picker overlay. The selected spoon index is stored in game.coins[19], and picking is
 * active while activeTimer is non-zero.
 */
public final class SpoonPickState extends ScreenBase {
    private static SpoonPickState instance;
    private int[][] spoonCoords;
    int activeTimer;

    private SpoonPickState() {
        // Each row pairs a button id with a rect id. The row number equals the spoon index, for
        // example index 2 maps to 159 and 702.
        this.spoonCoords = new int[][] { { 157, 700 },
                { 158, 701 },
                { 159, 702 },
                { 160, 703 },
                { 161, 704 },
                { 162, 705 },
                { 163, 706 },
                { 164, 707 },
                { 165, 708 } };
    }

    static boolean isActive(AlbumScene2 album) {
        SpoonPickState picker = getInstance(album);
        return picker.isPicking();
    }

    static CachedBitmap getActiveSpoonImage(AlbumScene2 album) {
        SpoonPickState picker = getInstance(album);
        return picker.getSpoonImage();
    }

    /**
     * Shared lazily created instance, re-attached to the given scene on each call.
     */
    static SpoonPickState getInstance(AlbumScene2 album) {
        if (instance == null) {
            instance = new SpoonPickState();
        }
        SpoonPickState result = instance;
        result.attach(album);
        return result;
    }

    private boolean isPicking() {
        return activeTimer != 0;
    }

    private int getSpoonIndex() {
        return game.coins[19];
    }

    private CachedBitmap getSpoonImage() {
        int idx = getSpoonIndex();
        // Indexed by coins[19], so that value must stay within 0 to 8 or this lookup throws.
        int[] spoonButtonIds = new int[] {
            284, 285, 286, 287, 288, 289, 290, 291, 292
        };
        int labelId = spoonButtonIds[idx];
        CachedBitmap img = game.getButtonLabel(labelId);
        return img;
    }

    /**
     * Label id is 157 plus the spoon index, for example index 3 gives 160, matching the first
     * column of spoonCoords.
     */
    final int getSpoonId() {
        int base = 157;
        int offset = game.coins[19];
        int result = base + offset;
        return result;
    }

    final void start() {
        MainMenu.reset(game);
        activeTimer = 100;
    }

    final void draw() {
        AlbumScene2 album = this.game;
        int boxImgId = 173;
        int boxWidth = album.getButtonWidth(boxImgId);
        int boxHeight = album.getButtonHeight(boxImgId);

        int centerBox = album.graphics.centerX(boxWidth);
        int boxOffsetX = 0;
        int boxX = centerBox + boxOffsetX;

        int centerBoxY = album.graphics.centerY(boxHeight);
        int boxOffsetY = 70;
        int boxY = centerBoxY + boxOffsetY;

        CachedBitmap boxImg = album.getButtonLabel(boxImgId);
        album.graphics.drawSpriteNatural(boxImg, boxX, boxY, 0);

        boolean ready = MainMenu.isSubMenuReady(album);
        if (!ready) {
            int flashX = boxX;
            int flashY = boxY;
            int flashW = boxWidth;
            int flashH = boxHeight;
            album.flashTimer(flashX, flashY, flashW, flashH);
        }

        album.spriteLayer.setLayer(5);

        int spoonImgId1 = 171;
        int spoonW1 = album.getButtonWidth(spoonImgId1);
        int spoonW2 = 60;
        // The touch slot is the width of button 171 minus 60, centered horizontally, at y 135 with
        // height 140.
        spoonW1 = spoonW1 - spoonW2;

        int spoonX = graphics.centerX(spoonW1);
        int spoonY = 135;
        int spoonH1 = 140;
        album.setSlotRect(spoonX, spoonY, spoonW1, spoonH1);
        album.flashTimer(spoonX, spoonY, spoonW1, spoonH1);

        // Selected spoon image right of center, its label image left of center
        int textX1 = graphics.viewWidth;
        int textX2 = 2;
        textX1 = textX1 / textX2;
        int textOffset1 = 80;
        textX1 = textX1 + textOffset1;

        CachedBitmap spoonImg1 = getSpoonImage();
        float textY1 = 205.0f;
        int alignFlags = 3;
        graphics.drawSpriteNatural(spoonImg1, textX1, textY1, alignFlags);

        int textX2b = graphics.viewWidth;
        textX2b = textX2b / textX2;
        int textOffset2 = 100;
        textX2b = textX2b - textOffset2;

        CachedBitmap spoonImg2 = album
                .getButtonLabel(getSpoonId());
        float textY2 = 205.0f;
        graphics.drawSpriteNatural(spoonImg2, textX2b, textY2, alignFlags);
    }

    final boolean activate() {
        MainMenu.reset(game);
        game.spriteLayer.reset();
        game.spriteLayer.setLayer(5);

        int closeBtnId = 1;
        game.setCloseButton(closeBtnId);

        int[][] coordinates = spoonCoords;
        int offset = getSpoonIndex();
        int reserved = 700;
        // Rect id 700 plus the index marks the current spoon in the sub menu, for example index 4
        // gives 704.
        int rectId = offset + reserved;
        MainMenu.showSubMenu(game, coordinates, rectId);

        int bgLayer = 1;
        int bgOpacity = 128;
        int bgSpeed = 32;
        game.background.setFade(bgLayer, bgOpacity, bgSpeed);

        // Keeps activeTimer non-zero, so isPicking stays true after activation.
        activeTimer = activeTimer + 1;
        return true;
    }

    final boolean handleTouch() {
        if (isPicking() != false) {
            boolean flag1 = game.isMenuReady();
            boolean flag2 = game.isStart();
            // Menu-ready or start input closes the picker. It clears activeTimer, saves, and fades
            // layer 1 back to 0.
            boolean cancel = flag1 || flag2;
            if (cancel != false) {
                game.playSe1();
                activeTimer = 0;
                boolean silent = false;
                game.saveGame(silent);
                int bgLayer = 1, opacity = 0, speed = 32;
                game.background.setFade(bgLayer, opacity, speed);
                return false;
            }
            int base1 = 50;
            // Timers 50 to 58 map to spoons 0 to 8. Touching the already selected spoon is
            // ignored, and only the first new touch per frame is applied.
            for (int i = 0; i < 9; i++) {
                int idx = base1 + i;
                boolean touched = game.isTimerActive(idx);
                if (touched != false) {
                    int base2 = 50;
                    int curIdx = getSpoonIndex() + base2;
                    if (idx != curIdx) {
                        String info = "spoon touched:" + idx;
                        AlbumScene2.ignoreValue(info);
                        game.playSe10();
                        int newCoins = idx - 50;
                        game.coins[19] = newCoins;
                        game.spriteLayer.active[idx] = false;
                        // curIdx was computed before coins[19] changed, so the previous spoon's
                        // item is made pressable again and the new one is not.
                        game.spriteLayer.active[curIdx] = true;
                        return false;
                    }
                }
            }
        }
        return false;
    }
}
