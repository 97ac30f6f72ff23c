package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CommonUtils;

/**
 * Singleton screen that asks whether to update. screenPhase 0 means idle; 100 sets up the buttons
 * and 101 waits for a choice.
 */
public final class TutorialScreen
  extends ScreenBase
{
  private static TutorialScreen instance;
  
  private TutorialScreen() {}
  
  /**
   * Any screenPhase other than 0 counts as running.
   */
  static boolean isRunning(AlbumScene2 scene)
  {
    return getInstance(scene).screenPhase != 0;
  }
  
  /**
   * True only when newestVersion holds a version newer than getVersionName and the stored note,
   * month or day differs from now. An empty newestVersion always gives false.
   */
  static boolean needsUpdate(AlbumScene2 scene)
  {
    TutorialScreen screen = getInstance(scene);
    String latestVersion = screen.game.newestVersion;
    if (!CommonUtils.isEmpty(latestVersion))
    {
      // compare the two version strings part by part, missing parts count as 0
      int[] current = CommonUtils.parseVersion(screen.sceneSystem.getVersionName());
      int[] latest = CommonUtils.parseVersion(latestVersion);
      int max = Math.max(current.length, latest.length);
      int compare = 0;
      // Parts are compared as numbers, not as text: "1.2" against "1.10" gives 2 < 10, so compare
      // is -1. "1.2" against "1.2.0" gives 0.
      for (int i = 0; i < max; i++)
      {
        int currentPart = i < current.length ? current[i] : 0;
        int latestPart = i < latest.length ? latest[i] : 0;
        if (latestPart < currentPart)
        {
          compare = 1;
          break;
        }
        if (currentPart < latestPart)
        {
          compare = -1;
          break;
        }
      }
      // A newer version alone is not enough. Any one mismatch in the note, month or day is enough
      // to prompt again.
      if (compare < 0)
      {
        if (!CommonUtils.equalsNullSafe(screen.game.newestVersion, screen.game.answeredVersion)) {
          return true;
        }
        if (screen.game.answeredMonth != CommonUtils.currentMonth()) {
          return true;
        }
        if (screen.game.answeredDay != CommonUtils.currentDay()) {
          return true;
        }
      }
      return false;
    }
    return false;
  }
  
  /**
   * Undoes start: restores the sprite layer saved there and removes both buttons. screenPhase 0
   * marks the screen idle.
   */
  final void reset()
  {
    game.clearFrameInput();
    game.spriteLayer.restoreState();
    game.spriteLayer.clearItem(58);
    game.spriteLayer.clearItem(59);
    screenPhase = 0;
  }
  
  /**
   * saveState here pairs with restoreState in reset, so each start must be followed by reset.
   */
  static void start(AlbumScene2 scene)
  {
    TutorialScreen screen = getInstance(scene);
    screen.game.spriteLayer.saveState();
    screen.screenPhase = 100;
  }
  
  static TutorialScreen getInstance(AlbumScene2 scene)
  {
    if (instance == null) {
      instance = new TutorialScreen();
    }
    instance.attach(scene);
    return instance;
  }
  
  /**
   * Returns true only on the frame the buttons are shown.
   */
  final boolean update()
  {
    switch (screenPhase)
    {
    case 0: 
      break;
    case 100: 
      game.showButton(58, 45);
      game.showButton(59, 41);
      screenPhase += 1;
      return true;
    case 101: 
    {
      boolean backPressed = game.isClosePressed();
      // Button 59 or isClosePressed is checked first, so it wins over 58 when both happen in the same
      // frame.
      if (game.isButtonFired(59) || backPressed)
      {
        game.saveVersionCheck();
        game.loadVersionCheck();
        game.screenFade.setFade(1, 0, 32);
        game.playSe1();
        reset();
        break;
      }
      if (game.isButtonFired(58))
      {
        game.saveVersionCheck();
        game.loadVersionCheck();
        game.screenFade.setFade(1, 0, 32);
        game.playSe8();
        reset();
        // openMarket runs after reset, so the screen is already closed when control leaves.
        game.activity.openMarket();
      }
      break;
    }
    default: 
      break;
    }
    return false;
  }
  
  final void draw()
  {
    game.dimScreen(96);
    int width = game.getImageWidth(345);
    int height = game.getImageHeight(345);
    int x = game.centeredLeft(width);
    int y = game.centeredTop(height) + 55;
    graphics.drawSpriteNatural(game.getImage(345), x, y, 0);
    GActivity activity = game.activity;
    // number of non-zero version parts, used to lay out the icons
    int count;
    if (activity.getVersionInfo() == null)
    {
      count = 0;
    }
    else
    {
      count = 0;
      for (int i = 0; i < 3; i++) {
        if (activity.getVersionPart(i) != 0) {
          count++;
        }
      }
    }
    int iconY = y - 10;
    // index advances only for icons actually drawn, so present icons stay packed with no gaps.
    // count is the total used to spread them.
    int index;
    if (game.activity.getVersionPart(0) != 0)
    {
      int iconX = LayoutUtil.spreadPosition(game.getImageWidth(123), 0, graphics.viewWidth, 0, count);
      graphics.drawSpriteNatural(game.getImage(123), iconX, iconY, 8);
      index = 1;
    }
    else
    {
      index = 0;
    }
    if (game.activity.getVersionPart(1) != 0)
    {
      int iconX = LayoutUtil.spreadPosition(game.getImageWidth(124), 0, graphics.viewWidth, index, count);
      graphics.drawSpriteNatural(game.getImage(124), iconX, iconY, 8);
      index++;
    }
    if (game.activity.getVersionPart(2) != 0)
    {
      int iconX = LayoutUtil.spreadPosition(game.getImageWidth(125), 0, graphics.viewWidth, index, count);
      graphics.drawSpriteNatural(game.getImage(125), iconX, iconY, 8);
    }
    int buttonY = y + height + 10;
    int buttonWidth = game.getImageWidth(45);
    // Two button slots across the view width, each pulled 10 pixels toward the centre.
    game.setSpritePos(58, LayoutUtil.distributeSpacing(buttonWidth, 0, graphics.viewWidth, 0, 2) + 10, buttonY);
    game.setSpritePos(59, LayoutUtil.distributeSpacing(buttonWidth, 0, graphics.viewWidth, 1, 2) - 10, buttonY);
  }
}
