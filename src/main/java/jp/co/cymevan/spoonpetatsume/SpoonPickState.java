package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CachedBitmap;

/**
 * Spoon picker overlay. The selected spoon index is stored in game.coins[19], and picking is
 * active while pickPhase is non-zero: 100 after start, 101 once activate has shown the menu.
 */
public final class SpoonPickState extends ScreenBase {
    private static SpoonPickState instance;
    private int[][] spoonCoords;
    int pickPhase;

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
        return getInstance(album).isPicking();
    }

    static CachedBitmap getActiveSpoonImage(AlbumScene2 album) {
        return getInstance(album).getSpoonImage();
    }

    /**
     * Shared lazily created instance, re-attached to the given scene on each call.
     */
    static SpoonPickState getInstance(AlbumScene2 album) {
        if (instance == null) {
            instance = new SpoonPickState();
        }
        instance.attach(album);
        return instance;
    }

    private boolean isPicking() {
        return pickPhase != 0;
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
        return game.getImage(spoonButtonIds[idx]);
    }

    /**
     * Label id is 157 plus the spoon index, for example index 3 gives 160, matching the first
     * column of spoonCoords.
     */
    final int getSpoonId() {
        return 157 + game.coins[19];
    }

    final void start() {
        MainMenu.reset(game);
        pickPhase = 100;
    }

    final void draw() {
        AlbumScene2 album = this.game;
        int boxImgId = 173;
        int boxWidth = album.getImageWidth(boxImgId);
        int boxHeight = album.getImageHeight(boxImgId);

        int boxX = album.graphics.centerX(boxWidth);
        int boxY = album.graphics.centerY(boxHeight) + 70;

        album.graphics.drawSpriteNatural(album.getImage(boxImgId), boxX, boxY, 0);

        if (!MainMenu.isSubMenuOpen(album)) {
            album.outlineWindow(boxX, boxY, boxWidth, boxHeight);
        }

        album.spriteLayer.setLayer(5);

        // The touch slot is the width of button 171 minus 60, centered horizontally, at y 135 with
        // height 140.
        int spoonW = album.getImageWidth(171) - 60;

        int spoonX = graphics.centerX(spoonW);
        int spoonY = 135;
        int spoonH = 140;
        album.setSlotRect(spoonX, spoonY, spoonW, spoonH);
        album.outlineWindow(spoonX, spoonY, spoonW, spoonH);

        // Selected spoon image right of center, its label image left of center
        int imageX = graphics.viewWidth / 2 + 80;

        int alignFlags = 3;
        graphics.drawSpriteNatural(getSpoonImage(), imageX, 205.0f, alignFlags);

        int labelX = graphics.viewWidth / 2 - 100;

        graphics.drawSpriteNatural(album.getImage(getSpoonId()), labelX, 205.0f, alignFlags);
    }

    final boolean activate() {
        MainMenu.reset(game);
        game.spriteLayer.reset();
        game.spriteLayer.setLayer(5);

        game.setCloseButton(1);

        // Rect id 700 plus the index marks the current spoon in the sub menu, for example index 4
        // gives 704.
        MainMenu.showSubMenu(game, spoonCoords, getSpoonIndex() + 700);

        game.screenFade.setFade(1, 128, 32);

        // Keeps pickPhase non-zero, so isPicking stays true after activation.
        pickPhase = pickPhase + 1;
        return true;
    }

    final boolean handleTouch() {
        if (isPicking()) {
            boolean menuPressed = game.isMenuReady();
            boolean backPressed = game.isClosePressed();
            // The menu key or the back button closes the picker. It clears pickPhase, saves, and
            // fades layer 1 back to 0.
            if (menuPressed || backPressed) {
                game.playSe1();
                pickPhase = 0;
                game.saveGame(false);
                game.screenFade.setFade(1, 0, 32);
                return false;
            }
            // Timers 50 to 58 map to spoons 0 to 8. Touching the already selected spoon is
            // ignored, and only the first new touch per frame is applied.
            for (int i = 0; i < 9; i++) {
                int idx = 50 + i;
                if (game.isButtonHeldOrFired(idx)) {
                    int curIdx = getSpoonIndex() + 50;
                    if (idx != curIdx) {
                        AlbumScene2.ignoreValue("spoon touched:" + idx);
                        game.playSe10();
                        game.coins[19] = idx - 50;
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
