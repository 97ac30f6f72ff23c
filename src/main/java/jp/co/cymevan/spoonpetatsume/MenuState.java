/*
 * Shows a menu screen that plays BGM 2, clears graphics and layers, sets the menu button, and then
 * waits at step 101. Pressing menu opens MainMenu through steps 1000 and 1001, and when it closes
 * the loop restarts at step 0. draw shows the background, the logo and a localized message box,
 * and onMenuKey may send the game to scene 1700.
 */
package jp.co.cymevan.spoonpetatsume;

/**
 * Menu screen state
 */
public final class MenuState extends ScreenBase {
  private static MenuState instance;

  private MenuState() {
  }

  static MenuState getInstance(AlbumScene2 game) {
    if (instance == null) {
      instance = new MenuState();
    }
    instance.attach(game);
    return instance;
  }

  @Override
  final boolean update() {
    boolean needsRedraw = false;

    switch (game.sceneStep) {
      case 0: {
        game.playBgm(2);
        game.sceneStep = 100;
        needsRedraw = true;
        break;
      }

      case 100: {
        game.releaseGraphics();
        game.spriteLayer.clearUpToLayer();
        game.clearLayer0();
        game.setMenuButton(0);
        game.sceneStep++;
        needsRedraw = true;
        break;
      }

      case 101: {
        // When menu is not pressed and OptionMenu reports no timer set, the game returns to the
        // garden.
        if (game.isMenuPressed()) {
          game.sceneStep = 1000;
        } else if (!OptionMenu.isTimerSet(game)) {
          game.returnToGarden();
        }
        break;
      }

      case 1000: {
        MainMenu.showMenu(game, -1);
        game.sceneStep++;
        break;
      }

      case 1001: {
        // stepMenu decides the redraw each frame; when the menu closes, step 0 replays the BGM and
        // rebuilds the screen.
        needsRedraw = MainMenu.stepMenu(game);
        if (!MainMenu.isOpen(game)) {
          game.sceneStep = 0;
        }
        break;
      }
    }
    return needsRedraw;
  }

  @Override
  final void draw() {
    // Draw menu background
    this.graphics.setColor(255, 255, 255, 255);
    game.drawTiledBitmap(331);
    game.drawBackground(game.getImage(55));
    int px = this.graphics.viewWidth / 2;
    int py = -this.graphics.letterboxY + this.graphics.contentHeight / 3;
    this.graphics.drawSpriteNatural(game.getImage(332), px, py, 3);
    int cy = this.graphics.viewHeight / 2;
    String msg = game.localize("\u304a\u3046\u3061\u306e\u304b\u305f\u306b\u3001\u308f\u305f\u3057\u3066\u304f\u3060\u3055\u3044");
    game.drawMessageBox(msg, cy, 0);
  }

  @Override
  final void reset() {
    game.releaseGraphics();
  }

  @Override
  final boolean onMenuKey() {
    boolean result = false;
    if (OptionMenu.isIdleTimeoutStrict(game)) {
      // The move to 1700 is requested only when the strict idle timeout holds and the current
      // scene is not already 1700.
      if (game.currentScene != 1700) {
        game.playSe8();
        game.startPendingMove(1700, 0, 4);
        result = true;
      }
    }
    return result;
  }
}
