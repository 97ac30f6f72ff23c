/*
 * Drives the album pet list. updateState steps through game.sceneStep to set up the screen, read
 * taps on the list from game.loadStage(6, 0), and then either open the chosen pet's album page or
 * run the main menu. drawOverlay paints either that album page or the list. createList builds the
 * list from a title entry plus the met pets, refreshFlags marks each cell valid or not, and
 * drawItems uses those flags to pick the text colour.
 */
package jp.co.cymevan.spoonpetatsume;

import android.graphics.Rect;

public final class MenuScreen extends ScreenBase {
  private static MenuScreen instance;

  private MenuScreen() {
  }

  /** Returns the shared screen instance after reattaching the current scene. */
  static MenuScreen getInstance(AlbumScene2 scene) {
    if (instance == null) {
      instance = new MenuScreen();
    }
    instance.attach(scene);
    return instance;
  }

  /**
   * Shades each pet cell by its progress. A cell is invalid once the pet's photo count
   * (countPhotos) reaches the album's capacity (albumCapacity).
   */
  static void refreshFlags(AlbumScene2 scene, ScrollBarView stageList) {
    // The instance is fetched before the null check, so it is attached to the scene even when no
    // list is given.
    MenuScreen screen = getInstance(scene);
    if (stageList == null) {
      return;
    }

    int i = 0;
    while (i < stageList.itemCount) {
      int petKind = stageList.getValue(i);
      AlbumScene2 game = screen.game;
      int capacity = game.albumCapacity(petKind);
      int photoCount = game.countPhotos(petKind);
      // For example, a capacity of 10 with 10 photos gives false, and 9 photos gives true.
      if (capacity <= photoCount) {
        stageList.cellValid[i] = false;
      } else {
        stageList.cellValid[i] = true;
      }
      i++;
    }
  }

  private void drawItems(ScrollBarView stageList) {
    if (stageList == null) {
      return;
    }

    // The scroll bar is drawn and the list's clip is set before the items are drawn.
    stageList.drawScrollBarIfNeeded();
    stageList.clipToList();

    int i = 0;
    while (i < stageList.itemCount) {
      // Cells scrolled out of view are skipped, and so is a cell whose rect is null.
      if (stageList.isItemVisible(i)) {
        Rect rect = stageList.getItemRect(i, false);
        if (rect != null) {
          int cellLeft = rect.left;
          int cellTop = rect.top;
          int cellWidth = rect.width();
          int cellHeight = rect.height();
          int centerY = cellTop + cellHeight / 2;

          // Clipping to the cell keeps names and counts inside it; restoreFullView after the loop
          // removes the last clip.
          graphics.setClipRect(cellLeft, cellTop, cellWidth, cellHeight);
          graphics.setTextSize(30);

          // Flags come from refreshFlags, so a full album draws in grey.
          if (stageList.cellValid[i]) {
            graphics.setColorRgb(0, 0, 0);
          } else {
            graphics.setColorRgb(128, 128, 128);
          }

          int petKind = stageList.getValue(i);
          graphics.drawText(game.getPetName(petKind), (float) (cellLeft + 136), (float) (centerY + 5), 2);

          // Recounted on every frame, for example "3/10", and drawn 24 pixels in from the cell's
          // right edge.
          String progress = game.countPhotos(petKind) + "/" + game.albumCapacity(petKind);
          graphics.drawText(progress, (float) (cellLeft + cellWidth - 24), (float) centerY, 6);

          graphics.drawSpriteNatural(game.loadFaceImage(petKind), cellLeft + 76, centerY, 3);
        }
      }
      i++;
    }

    graphics.restoreFullView();
  }

  /** Draws the pet list. */
  static void draw(AlbumScene2 scene, ScrollBarView stageList) {
    getInstance(scene).drawItems(stageList);
  }

  final ScrollBarView createList(int currentStage) {
    ScrollBarView list = new ScrollBarView(game, 100, 1);
    list.setOrigin(32, 120);
    list.setCellSize(510, 96);
    list.setGrid(8, 1);
    list.lastOffset = 4;
    list.setGap(12, 8);
    list.layoutMode = 0;

    // The first item carries the value 99 and is labelled with its album title; setFocusIndex(0)
    // below focuses this item.
    int albumTitlePet = 99;
    list.setValue(list.addItem(game.getAlbumTitle(albumTitlePet)), albumTitlePet);

    int i = 0;
    while (i < game.notebookOrder.length) {
      int petKind = game.notebookOrder[i];
      // Pets keep notebookOrder, and unmet pets and the pet equal to currentStage are left out.
      // Labels are empty because drawItems takes the names from getPetName.
      if (game.isPetMet(petKind) && petKind != currentStage) {
        list.setValue(list.addItem(""), petKind);
      }
      i++;
    }

    list.wrapAround = true;
    list.keepFocus = true;
    list.attach();
    list.setFocusIndex(0);
    list.minThumb = 60;
    list.friction = 0.93F;
    return list;
  }

  /**
   * State machine on game.sceneStep: 0 initialises, then goes to 100, which resets and goes to
   * 101 to wait for input. From 101, 200 clears photoPageStep and moves to 201, and 300 runs a menu
   * until it closes. Returns false when the screen is leaving or idle this frame.
   */
  final boolean updateState() {
    boolean active = true;

    switch (game.sceneStep) {
      case 0:
        game.playBgm(2);
        game.clearLayer0();
        game.clearButtons();
        game.updateActivePets();
        game.releaseItem(6);
        game.sceneStep = 100;
        game.drawMode = 0;
        break;
      case 100:
        game.spriteLayer.reset();
        game.setMenuButton(0);
        game.setHouseButton(5);
        MainMenu.reset(game);
        game.sceneStep++;
        game.drawMode = 0;
        break;
      case 101:
        boolean backPressed = game.isClosePressed();
        // Leaving takes priority over the menu button and list taps.
        if (game.isHomePressed() || backPressed) {
          game.playSe8();
          game.startPendingMove(300, 0, 4);
          active = false;
          break;
        }

        if (game.isMenuPressed()) {
          MainMenu.showMenu(game, 520);
          game.sceneStep = 300;
          active = false;
          break;
        }

        // A null list leaves sceneStep at 101, so the next frame tries again.
        ScrollBarView stageList = game.loadStage(6, 0);
        if (stageList == null) {
          active = false;
          break;
        }

        stageList.handleTouch(sceneSystem);
        int selectedIndex = stageList.findHitIndex(sceneSystem);
        // A negative index means no cell was hit this frame.
        if (selectedIndex < 0) {
          active = false;
          break;
        }

        game.playSe8();
        // The item's value is stored, not its index, so choosing the title entry passes 99.
        game.openPet = stageList.getValue(selectedIndex);
        game.openedFromAlbumList = true;
        game.sceneStep = 200;
        break;
      case 200:
        game.photoPageStep = 0;
        game.sceneStep++;
        break;
      case 201:
        boolean selecting = AlbumScene.getInstance(game).updateAlbumPage();
        switch (game.photoPageStep) {
          // 1000 ends the album page; going back to 100 reruns the reset that sets up the buttons
          // and the menu again.
          case 1000:
            game.sceneStep = 100;
            break;
          default:
            active = selecting;
            break;
        }
        break;
      case 300:
        active = MainMenu.stepMenu(game);
        // The step returns to 100 only once the menu reports closed.
        if (!MainMenu.isOpen(game)) {
          game.sceneStep = 100;
        }
        break;
      default:
        active = false;
        break;
    }

    return active;
  }

  final void drawOverlay() {
    // drawMode 2 shows the album page with its layer-0 sprites; any other value draws the tiled
    // background, the header image shifted by letterboxY, and the list.
    switch (game.drawMode) {
      case 2:
        AlbumScene.getInstance(game).drawAlbumPage();
        game.spriteLayer.drawLayerItems(0);
        break;
      default:
        game.drawTiledBitmap(8);
        game.drawCenteredImage(game.getImage(7), -graphics.letterboxY + 3, 0);
        drawItems(game.loadStage(6, 0));
        break;
    }
  }
}
