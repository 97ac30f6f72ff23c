/*
 * Shows the credits window as a small per-frame state machine on one shared instance. begin sets
 * step to 100. Each update call then sets up music, sprite layer and close button, and moves to
 * 101. Step 101 waits for a close or menu signal, then fades out and sets step 0. isRunning
 * reports whether step is non-zero, and draw paints the window, scaled logo, publisher line and
 * version text.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CachedBitmap;

public final class CreditScreen extends ScreenBase {
    private static CreditScreen instance;
    int step;

    private CreditScreen() {
    }

    /**
     * Returns true only on the set-up frame (step 100). Step 101 and the idle step 0 return false.
     * A caller can use the result to know when the layout was rebuilt.
     */
    static boolean update(AlbumScene2 game) {
        boolean redraw;
        CreditScreen screen;
        redraw = true;
        screen = CreditScreen.instanceFor(game);
        switch (screen.step) {
            case 100:
                screen.game.playBgm(2);
                MainMenu.reset(screen.game);
                screen.game.spriteLayer.setLayer(5);
                screen.game.setCloseButton(1);
                ++screen.step;
                redraw = true;
                break;
            case 101:
                // The non-short-circuit | evaluates both checks every frame, whichever is true.
                if (screen.game.isClosePressed() | screen.game.isMenuReady()) {
                    screen.game.screenFade.setFade(1, 0, 32);
                    screen.game.playSe1();
                    screen.step = 0;
                }

                redraw = false;
                break;
            default:
                redraw = false;
        }

        return redraw;
    }

    static boolean isRunning(AlbumScene2 game) {
        return CreditScreen.instanceFor(game).step != 0;
    }

    /**
     * Creates the single instance lazily, then re-attaches the given scene on every call so
     * inherited fields point at the caller's game.
     */
    static CreditScreen instanceFor(AlbumScene2 game) {
        if (CreditScreen.instance == null) {
            CreditScreen.instance = new CreditScreen();
        }

        CreditScreen.instance.attach(game);
        return CreditScreen.instance;
    }

    final void begin() {
        MainMenu.reset(this.game);
        this.step = 100;
    }

    final void draw() {
        this.graphics.setWhite();
        this.game.spriteLayer.drawLayerItems(5);
        int windowX;
        int windowY;
        int windowW = this.game.getOptionWindowW();
        windowX = this.game.centeredLeft(windowW);
        windowY = this.game.centeredTop(400);
        this.game.drawFrame(windowY, 400);
        this.game.outlineWindow(windowX, windowY, windowW, 400);
        int centerX = windowX + windowW / 2;
        this.graphics.setTextSize(28);
        this.graphics.setBlack();
        CachedBitmap logo = this.game.getImage(332);
        int logoX = this.graphics.viewWidth / 2;
        int logoY = this.graphics.viewHeight / 2 - 70;
        // Draws the logo at two-thirds size using integer math, e.g. a 300×150 image becomes
        // 200×100, centred 70 px above the view centre.
        int width = logo.imageWidth * 2 / 3;
        int height = logo.imageHeight * 2 / 3;
        this.graphics.drawSpriteRect(logo, logoX, logoY, width, height, 3);
        this.graphics.drawText("©Example Publisher/Example Studio", (float) centerX, (float) (windowY + 200 + 30), 1);
        this.graphics.drawText("Ver. " + this.sceneSystem.getVersionName(), (float) (windowX + windowW - 30), (float) (windowY + 400 - 20), 12);
    }
}
