package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CachedBitmap;

/**
 * Credit window with one shared instance: step 0 is closed, 100 sets up the window and 101 waits
 * for the close input.
 */
public final class CreditScreen extends ScreenBase {
    private static CreditScreen instance;
    int step;

    private CreditScreen() {
    }

    /**
     * Returns true only on the setup frame; every later frame returns false, including after the
     * window closes.
     */
    static boolean update(AlbumScene2 layoutScene) {
        boolean done;
        CreditScreen uiScreen;
        done = true;
        uiScreen = CreditScreen.instanceFor(layoutScene);
        switch (uiScreen.step) {
            case 100:
                uiScreen.game.playBgm(2);
                MainMenu.reset(uiScreen.game);
                uiScreen.game.spriteLayer.setLayer(5);
                uiScreen.game.setCloseButton(1);
                ++uiScreen.step;
                done = true;
                break;
            case 101:
                // The non-short-circuit or evaluates both inputs on every frame.
                if (uiScreen.game.isStart() | uiScreen.game.isMenuReady()) {
                    uiScreen.game.background.setFade(1, 0, 32);
                    uiScreen.game.playSe1();
                    // Step 0 marks the screen as closed, so isRunning returns false from now on.
                    uiScreen.step = 0;
                }

                done = false;
                break;
            default:
                done = false;
        }

        return done;
    }

    static boolean isRunning(AlbumScene2 layoutScene) {
        boolean running;
        CreditScreen uiScreen = CreditScreen.instanceFor(layoutScene);
        running = uiScreen.step != 0;
        return running;
    }

    static CreditScreen instanceFor(AlbumScene2 layoutScene) {
        if (CreditScreen.instance == null) {
            CreditScreen.instance = new CreditScreen();
        }

        CreditScreen.instance.attach(layoutScene);
        return CreditScreen.instance;
    }

    final void begin() {
        MainMenu.reset(this.game);
        this.step = 100;
    }

    final void draw() {
        this.graphics.setWhite();
        this.game.spriteLayer.markReported(5);
        int nepIntendedX;
        int nepIntendedY;
        int windowW = this.game.getOptionWindowW();
        nepIntendedX = this.game.getFontWidth(windowW);
        nepIntendedY = this.game.getFontHeight(400);
        this.game.drawFrame(nepIntendedY, 400);
        this.game.flashTimer(nepIntendedX, nepIntendedY, windowW, 400);
        int centerX = nepIntendedX + windowW / 2;
        this.graphics.setTextSize(28);
        this.graphics.setBlack();
        CachedBitmap t = this.game.getButtonLabel(332);
        int snapX = this.graphics.viewWidth / 2;
        int snapY = this.graphics.viewHeight / 2 - 70;
        // The logo is drawn at two thirds of its size; a 300 by 150 sprite becomes 200 by 100.
        int width = t.textWidth * 2 / 3;
        int height = t.textHeight * 2 / 3;
        this.graphics.drawSpriteRect(t, snapX, snapY, width, height, 3);
        this.graphics.drawText("©Example Publisher/Example Studio", (float) centerX, (float) (nepIntendedY + 200 + 30), 1);
        this.graphics.drawText("Ver. " + this.font.getVersionName(), (float) (nepIntendedX + windowW - 30), (float) (nepIntendedY + 400 - 20), 12);
    }
}
