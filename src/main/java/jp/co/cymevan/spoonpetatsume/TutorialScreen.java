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
    return getInstance(scene).selection != 0;
  }
  
  /**
   * True only when profileName holds a version newer than getVersionName and the stored note,
   * month or day differs from now. An empty profileName always gives false.
   */
  static boolean needsUpdate(AlbumScene2 scene)
  {
    TutorialScreen screen = getInstance(scene);
    String latestVersion = screen.game.profileName;
    if (!CommonUtils.isEmpty(latestVersion))
    {
      // compare the two version strings part by part, missing parts count as 0
      int[] current = CommonUtils.parseVersion(screen.font.getVersionName());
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
        if (!CommonUtils.equalsNullSafe(screen.game.profileName, screen.game.profileNote)) {
          return true;
        }
        if (screen.game.saveFlagA != CommonUtils.currentMonth()) {
          return true;
        }
        if (screen.game.saveFlagB != CommonUtils.currentDay()) {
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
    game.clearPhase();
    game.spriteLayer.restoreState();
    game.spriteLayer.clearItem(58);
    game.spriteLayer.clearItem(59);
    selection = 0;
  }
  
  /**
   * saveState here pairs with restoreState in reset, so each start must be followed by reset.
   */
  static void start(AlbumScene2 scene)
  {
    TutorialScreen screen = getInstance(scene);
    screen.game.spriteLayer.saveState();
    screen.selection = 100;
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
    switch (selection)
    {
    case 0: 
      break;
    case 100: 
      game.showButton(58, 45);
      game.showButton(59, 41);
      selection += 1;
      return true;
    case 101: 
    {
      boolean backPressed = game.isStart();
      // Button 59 or isStart is checked first, so it wins over 58 when both happen in the same
      // frame.
      if (game.isFlagSet(59) || backPressed)
      {
        game.saveVersionCheck();
        game.loadVersionCheck();
        game.background.setFade(1, 0, 32);
        game.playSe1();
        reset();
        break;
      }
      if (game.isFlagSet(58))
      {
        game.saveVersionCheck();
        game.loadVersionCheck();
        game.background.setFade(1, 0, 32);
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
    game.applyTransform(96);
    int width = game.getButtonWidth(345);
    int height = game.getButtonHeight(345);
    int x = game.getFontWidth(width);
    int y = game.getFontHeight(height) + 55;
    graphics.drawSpriteNatural(game.getButtonLabel(345), x, y, 0);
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
      int iconX = LayoutUtil.spreadPosition(game.getButtonWidth(123), 0, graphics.viewWidth, 0, count);
      graphics.drawSpriteNatural(game.getButtonLabel(123), iconX, iconY, 8);
      index = 1;
    }
    else
    {
      index = 0;
    }
    if (game.activity.getVersionPart(1) != 0)
    {
      int iconX = LayoutUtil.spreadPosition(game.getButtonWidth(124), 0, graphics.viewWidth, index, count);
      graphics.drawSpriteNatural(game.getButtonLabel(124), iconX, iconY, 8);
      index++;
    }
    if (game.activity.getVersionPart(2) != 0)
    {
      int iconX = LayoutUtil.spreadPosition(game.getButtonWidth(125), 0, graphics.viewWidth, index, count);
      graphics.drawSpriteNatural(game.getButtonLabel(125), iconX, iconY, 8);
    }
    int buttonY = y + height + 10;
    int buttonWidth = game.getButtonWidth(45);
    // Two button slots across the view width, each pulled 10 pixels toward the centre.
    game.setNekoPos(58, LayoutUtil.distributeSpacing(buttonWidth, 0, graphics.viewWidth, 0, 2) + 10, buttonY);
    game.setNekoPos(59, LayoutUtil.distributeSpacing(buttonWidth, 0, graphics.viewWidth, 1, 2) - 10, buttonY);
  }
}
