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

    static void resetState(AlbumScene2 game) {
        ResultDialog dialog = instance(game);
        MainMenu.reset(dialog.game);
        // 100 marks the dialog as pending. open() then adds one to it.
        dialog.selection = 100;
    }

    static boolean isBusy(AlbumScene2 game) {
        ResultDialog dialog = instance(game);
        return dialog.selection != 0;
    }

    static ResultDialog instance(AlbumScene2 game) {
        if (instance == null) {
            instance = new ResultDialog();
        }
        instance.attach(game);
        return instance;
    }

    final void clearState() {
        this.selection = 0;
    }

    final void draw() {
        this.graphics.setWhite();
        CachedBitmap actionsImage = this.game.getInfoImage();
        int width = actionsImage.imageWidth;
        int height = actionsImage.imageHeight;

        // タイトル画像を下に
        int x = game.getFontWidth(width);
        int y = game.getFontHeight(height);

        game.flashTimer(x, y, width, height);

        graphics.drawSpriteNatural(actionsImage, x, y, 0);

        // Tap areas and their markers appear only when isIdleTimeoutStrict is false.
        if (!OptionMenu.isIdleTimeoutStrict(game)) {
            for (int i = 0; i < game.saveData.size; i++) {
                int itemx = game.saveData.slotIds[i] + x;
                int itemy = game.saveData.slotCounts[i] + y;
                int itemw = game.saveData.slotOffsets[i];
                int itemh = game.saveData.slotLevels[i];

                // Each marker sits at the horizontal center of its area, 20 px above the area's
                // bottom edge, and moves with the frame counter.
                itemx += itemw / 2;
                itemy += (itemh - 20);

                // アニメーションの設定
                int markerY = itemy + TouchManager.serpentineIndex(game.frameCounter, 10);
                graphics.drawSpriteNatural(game.getButtonLabel(351), itemx, markerY, 1);

            }

        }

        // ボタンを上に
        x = graphics.centerX(game.getButtonWidth(122));
        // The button is drawn 15 px above the top of the image.
        y = y - game.getButtonHeight(122) - 15;

        graphics.drawSpriteNatural(game.getButtonLabel(122), x, y, 0);

    }

    final boolean open() {
        MainMenu.reset(this.game);
        this.game.spriteLayer.clearUpToLayer();
        this.game.spriteLayer.setLayer(5);
        this.game.setCloseButton(1);
        this.selection++;
        return true;
    }

    final boolean handleTouch() {
        boolean closing = false;
        boolean moveStarted = false;
        if (this.game.isStart()) {
            closing = true;
        }
        if (this.game.isMenuReady()) {
            closing = true;
        }
        // The close or back button or the menu key closes the dialog and takes priority over any tap on an area.
        if (closing) {
            this.game.background.setFade(1, 0, 32);
            this.game.playSe1();
            this.selection = 0;
        } else if (!OptionMenu.isIdleTimeoutStrict(this.game)) {
            int x = this.game.getFontWidth(this.game.getInfoImage().imageWidth);
            int y = this.game.getFontHeight(this.game.getInfoImage().imageHeight);

            for (int i = 0; i < this.game.saveData.size; i++) {
                int itemx = this.game.saveData.slotIds[i] + x;
                int itemy = this.game.saveData.slotCounts[i] + y;
                int itemw = this.game.saveData.slotOffsets[i];
                int itemh = this.game.saveData.slotLevels[i];
                // The first tapped area with an action from 1 to 5 starts its move and closes the
                // dialog. Other actions let the loop go on.
                if (this.game.gameSystem.hasClickInArea(itemx, itemy, itemw, itemh)) {
                    switch (this.game.saveData.slotFlags[i]) {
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
                    if (moveStarted) {
                        this.game.playSe8();
                        this.selection = 0;
                        return false;
                    }
                }
            }
        }
        // This always returns false. The result is seen through screenPhase.
        return false;
    }

    final int getState() {
        return this.selection;
    }

    private final int baseIndex;
    private final int limit;

}
