/*
 * Shows a centered dialog built from the game's info image, with a bobbing marker over each
 * tappable info area and a button image drawn above the window. startDialog resets the menu and
 * sets screenPhase to 100, open adds the close button and advances the phase, and handleTouch sets
 * the phase back to 0 when the dialog is closed or an area starts a move. Callers poll isBusy,
 * which is true for any nonzero phase. draw and handleTouch place the areas from the same centered
 * origin, so markers and hit boxes line up.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.TouchManager;

/**
 * Dialog over the info image. screenPhase 0 means closed and any other value means busy.
 */
public final class ResultDialog extends ScreenBase {
    private static ResultDialog instance;

    private ResultDialog() {
        this.baseIndex = 0;
        this.limit = 100;
    }

    /**
     * The shared instance keeps its phase between calls, so calling this again sets the phase back
     * to 100 whatever it was.
     */
    static void startDialog(AlbumScene2 game) {
        ResultDialog dialog = instance(game);
        MainMenu.reset(dialog.game);
        dialog.screenPhase = 100;
    }

    static boolean isBusy(AlbumScene2 game) {
        ResultDialog dialog = instance(game);
        return dialog.screenPhase != 0;
    }

    static ResultDialog instance(AlbumScene2 game) {
        if (instance == null) {
            instance = new ResultDialog();
        }
        instance.attach(game);
        return instance;
    }

    final void clearState() {
        this.screenPhase = 0;
    }

    final void draw() {
        this.graphics.setWhite();
        CachedBitmap actionsImage = this.game.getInfoImage();
        int width = actionsImage.imageWidth;
        int height = actionsImage.imageHeight;

        // タイトル画像を下に
        int x = game.centeredLeft(width);
        int y = game.centeredTop(height);

        game.outlineWindow(x, y, width, height);

        graphics.drawSpriteNatural(actionsImage, x, y, 0);

        // Markers are left out while OptionMenu.isIdleTimeoutStrict is true, matching handleTouch,
        // which then ignores area taps as well.
        if (!OptionMenu.isIdleTimeoutStrict(game)) {
            for (int i = 0; i < game.infoAreas.size; i++) {
                int itemx = game.infoAreas.areaLefts[i] + x;
                int itemy = game.infoAreas.areaTops[i] + y;
                int itemw = game.infoAreas.areaWidths[i];
                int itemh = game.infoAreas.areaHeights[i];

                // The marker is anchored at the horizontal center of the area, 20 px above its
                // bottom edge.
                itemx += itemw / 2;
                itemy += (itemh - 20);

                // アニメーションの設定
                int markerY = itemy + TouchManager.serpentineIndex(game.frameCounter, 10);
                graphics.drawSpriteNatural(game.getImage(351), itemx, markerY, 1);

            }

        }

        // ボタンを上に
        x = graphics.centerX(game.getImageWidth(122));
        // y still holds the window top here, so the button image ends 15 px above the window.
        y = y - game.getImageHeight(122) - 15;

        graphics.drawSpriteNatural(game.getImage(122), x, y, 0);

    }

    /**
     * Sets up the dialog's buttons on sprite layer 5 and moves the phase one step on, for example
     * from 100 to 101.
     */
    final boolean open() {
        MainMenu.reset(this.game);
        this.game.spriteLayer.clearUpToLayer();
        this.game.spriteLayer.setLayer(5);
        this.game.setCloseButton(1);
        this.screenPhase++;
        return true;
    }

    final boolean handleTouch() {
        boolean closing = false;
        boolean moveStarted = false;
        if (this.game.isClosePressed()) {
            closing = true;
        }
        if (this.game.isMenuReady()) {
            closing = true;
        }
        // The close or back button or the menu key closes the dialog and takes priority over any tap on an area.
        if (closing) {
            // Closing starts a fade on screenFade, plays the close sound and drops the phase to 0,
            // so isBusy turns false.
            this.game.screenFade.setFade(1, 0, 32);
            this.game.playSe1();
            this.screenPhase = 0;
        } else if (!OptionMenu.isIdleTimeoutStrict(this.game)) {
            int x = this.game.centeredLeft(this.game.getInfoImage().imageWidth);
            int y = this.game.centeredTop(this.game.getInfoImage().imageHeight);

            for (int i = 0; i < this.game.infoAreas.size; i++) {
                int itemx = this.game.infoAreas.areaLefts[i] + x;
                int itemy = this.game.infoAreas.areaTops[i] + y;
                int itemw = this.game.infoAreas.areaWidths[i];
                int itemh = this.game.infoAreas.areaHeights[i];
                if (this.game.gameSystem.hasClickInArea(itemx, itemy, itemw, itemh)) {
                    // Area kinds 1 to 5 each start a different pending move; any other kind leaves
                    // moveStarted false and the loop goes on to the next area.
                    switch (this.game.infoAreas.areaKinds[i]) {
                        case 1:
                            this.game.startPendingMove(700, 0, 4);
                            moveStarted = true;
                            break;
                        case 2:
                            this.game.startPendingMove(1400, 0, 4);
                            moveStarted = true;
                            break;
                        case 3:
                            this.game.startPendingMove(1500, 0, 4);
                            moveStarted = true;
                            break;
                        case 4:
                            this.game.startPendingMove(2100, 0, 4);
                            moveStarted = true;
                            break;
                        case 5:
                            this.game.startPendingMove(1900, 0, 4);
                            moveStarted = true;
                            break;
                    }
                    // Returning here means the first matching area in infoAreas order wins.
                    if (moveStarted) {
                        this.game.playSe8();
                        this.screenPhase = 0;
                        return false;
                    }
                }
            }
        }
        // This always returns false. The result is seen through screenPhase.
        return false;
    }

    final int getState() {
        return this.screenPhase;
    }

    private final int baseIndex;
    private final int limit;

}
