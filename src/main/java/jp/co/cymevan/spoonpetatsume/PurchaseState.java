/*
 * Runs the shop screen as a per-frame state machine on game.sceneStep. It creates a
 * PurchaseManager in game.audioPlayer, refreshes the inventory with a 400-frame timeout, and then
 * builds touch areas for the owned slots. A slot tap starts a purchase that step 102 polls each
 * frame, and button 280 opens a fetched page in an overlay. Errors show a system message and
 * return to step 100 once it is dismissed, except a failed load, which fades out and moves to
 * scene 700. draw reads the manager's catalog together with waitingForPurchase and pendingItem,
 * which update sets.
 */
package jp.co.cymevan.spoonpetatsume;

/**
 * Purchase/shop state machine
 */
public final class PurchaseState extends ScreenBase {
  private static PurchaseState instance;

  private PurchaseState() {
  }

  static PurchaseState getInstance(AlbumScene2 game) {
    if (instance == null) {
      instance = new PurchaseState();
    }
    instance.attach(game);
    return instance;
  }

  @Override
  final boolean update() {
    // Connection error message shared by the error handlers below
    String errorLabel = "\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f%r\u96fb\u6ce2\u72b6\u6cc1\u3084\u7aef\u672b\u30aa\u30d7\u30b7\u30e7\u30f3\u3092%r\u3054\u78ba\u8a8d\u4e0b\u3055\u3044";

    // sceneStep is the shop step: 0 and 1 load the inventory, 50 to 52 handle a failed load, 100
    // to 103 run purchases, and 200 to 210 run the fetch and overlay.
    switch (game.sceneStep) {
      case 0:
      {
        // Nothing starts until isBlack is false.
        if (game.screenFade.isBlack()) {
          return false;
        }
        game.screenFade.setFade(0, 0, 64);
        game.spriteLayer.reset();
        game.audioPlayer = new PurchaseManager(game);
        game.audioPlayer.refreshInventory();
        // If the 400 frames run out before the activity finishes, step 1 sets the manager to state
        // 1 and takes the error path at 50.
        game.setCountDownFrameTimer(400);
        game.subPhase = 1;
        game.sceneStep++;
        return false;
      }

      case 1:
      {
        if (game.isCountDownAt(0)) {
          game.audioPlayer.setState(1);
          game.sceneStep = 50;
          return false;
        }
        // This step repeats while the activity is pending; draw shows the title during that time.
        if (game.activity.pending) {
          return false;
        }
        // Only activity state 0 opens the shop, and any other value leads to the error message at
        // 50.
        switch (game.audioPlayer.getActivityState()) {
          case 0:
            game.sceneStep = 100;
            break;
          default:
            game.sceneStep = 50;
            break;
        }
        return true;
      }

      case 50:
      {
        game.playSe9();
        game.setSystemMessage(game.localize(game.audioPlayer.errorMessage));
        game.sceneStep++;
        return true;
      }

      case 51:
      {
        // The fade waits until the error message is dismissed.
        if (game.messageOpen) {
          return false;
        }
        game.screenFade.startFade(64);
        game.sceneStep++;
        return false;
      }

      case 52:
      {
        if (game.screenFade.isBlack()) {
          return false;
        }
        // Leaves the shop for state 700 once the fade is finished; sceneStep is not advanced, so
        // this step repeats until the move takes effect.
        game.startPendingMove(700, 100, 4);
        return false;
      }

      case 100:
      {
        game.spriteLayer.reset();
        game.setCloseButton(1);
        game.setHouseButton(5);
        for (int i = 0; i < 4; i++) {
          int subIdx = i + 20;
          // Only owned slots get a touch area, ids 20 to 23; draw applies the same isOwned test,
          // so the buttons and the drawn cards match.
          if (!game.audioPlayer.isOwned(i)) continue;
          int btnW = game.getImageWidth(109);
          int btnH = game.getImageHeight(109);
          int sx = AlbumScene2.cardPositions[i][0];
          int sy = AlbumScene2.cardPositions[i][1];
          // Button id 170 carries the slot index i, which case 101 reads back through
          // spriteLayer.getCurrent().
          game.addTouchArea(subIdx, sx, sy, btnW, btnH, 170, i);
        }
        // Button 10 fires action 280 and is added only when English is not chosen; it is centred
        // horizontally at y 740.
        if (!game.isEnglishChosen()) {
          game.setButtonRect(10, 333, 280);
          int spriteW = game.spriteLayer.width[10];
          int centerX = this.graphics.centerX(spriteW);
          game.setSpritePos(10, centerX, 740);
        }
        game.sceneStep++;
        return true;
      }

      case 101:
      {
        if (game.isClosePressed()) {
          game.playSe8();
          // Close reuses the failed-load exit, with a fade and then the move to 700.
          game.sceneStep = 51;
          return false;
        }
        if (game.isHomePressed()) {
          game.playSe8();
          game.startPendingMove(300, 0, 4);
          return false;
        }
        switch (game.buttonAction) {
          case 170:
          {
            game.playSe8();
            int slotIdx = game.spriteLayer.getCurrent();
            // pendingItem is kept for the success message and for the card frame that draw shows
            // while waiting.
            game.pendingItem = slotIdx;
            boolean success = game.audioPlayer.tryPurchase(game.pendingItem);
            // If tryPurchase returns false, the screen stays at 101 for another tap.
            if (success) {
              game.sceneStep++;
            }
            return false;
          }
          case 280:
          {
            game.playSe8();
            game.sceneStep = 200;
            return false;
          }
        }
        return false;
      }

      case 102:
      {
        // A negative result means the purchase is still running, so the flag stays true and draw
        // keeps framing the pending card.
        game.waitingForPurchase = true;
        int purchaseState = game.audioPlayer.getResult();
        if (purchaseState >= 0) {
          game.waitingForPurchase = false;
          // On result 0 a success message is shown and the buttons are rebuilt at 100 at once; any
          // other result shows the error and waits at 103 until it is closed.
          switch (purchaseState) {
            case 0:
            {
              String msg = game.formatText(
                  "\u3010%s\u3011\u3092%%r\u8cfc\u5165\u3057\u307e\u3057\u305f\uff01", new Object[]{
                  game.audioPlayer.getItemName(game.pendingItem)
              });
              game.setSystemMessage(msg);
              game.sceneStep = 100;
              return false;
            }
            default:
            {
              game.setSystemMessage(game.localize(game.audioPlayer.errorMessage));
              game.sceneStep++;
              return false;
            }
          }
        }
        return false;
      }

      case 103:
      {
        if (game.messageOpen) {
          return false;
        }
        game.sceneStep = 100;
        return false;
      }

      case 200:
      {
        int fetchState = game.activity.startFetch();
        // A fetch state of 2 shows the connection error and waits at 210; any other value goes on
        // to show the page.
        if (fetchState == 2) {
          game.setSystemMessage(game.localize(errorLabel));
          game.sceneStep = 210;
        } else {
          game.sceneStep++;
        }
        return true;
      }

      case 201:
      {
        // showLoadedPage is called every frame while the overlay is showing; after it closes, a
        // failed flag shows the error and otherwise the flow returns to 100 through 202.
        game.activity.showLoadedPage();
        if (game.activity.webViewOverlay.isShowing) {
          return false;
        }
        if (game.activity.webViewOverlay.failed) {
          game.setSystemMessage(game.localize(errorLabel));
          game.sceneStep = 210;
          return false;
        }
        game.sceneStep++;
        return false;
      }

      case 202:
      {
        GActivity curActivity = game.activity;
        game.sceneStep = 100;
        return false;
      }

      case 210:
      {
        if (game.messageOpen) {
          return false;
        }
        game.sceneStep = 100;
        return false;
      }

      default:
        return false;
    }
  }

  @Override
  final void draw() {
    game.drawTiledBitmap(107);

    // Draw shop title bar (id=106)
    int titleW = game.getImageWidth(106);
    int px = LayoutUtil.centerInRange(titleW, game.getPicRight(0), game.getPicLeft(5));
    int py = -this.graphics.letterboxY;
    this.graphics.drawSpriteNatural(game.getImage(106), px, py, 0);

    // Draw pet slots
    if (game.audioPlayer != null && game.audioPlayer.isInventoryLoaded()) {
      for (int i = 0; i < 4; i++) {
        if (!game.audioPlayer.isOwned(i)) continue;
        // For i from 0 to 3 this equals i, so each card is drawn at the position of its own touch
        // area.
        int displaySlot = (i + 4) % 4;
        int btnW = game.getImageWidth(109);
        int btnH = game.getImageHeight(109);
        int slotX = AlbumScene2.cardPositions[displaySlot][0];
        int slotY = AlbumScene2.cardPositions[displaySlot][1];
        int centerX = slotX + btnW / 2;
        int centerY = slotY + btnH / 2;

        // Draw slot background
        this.graphics.drawSpriteNatural(game.getImage(109), slotX, slotY, 0);

        // Draw pet icon
        this.graphics.drawSpriteNatural(
            game.getImage(game.audioPlayer.catalog.iconIds[i]),
            centerX, centerY, 3);

        this.graphics.setBlack();
        this.graphics.setTextSize(30);
        if (!game.isJapaneseChosen()) {
          game.graphics.setTextSize(26);
        }

        // Draw item name
        this.graphics.drawText(game.audioPlayer.getItemName(i),
            centerX, slotY + 52, 3);
        game.graphics.setTextSize(32);

        // Draw price
        String priceStr = game.audioPlayer.getPrice(game.audioPlayer.catalog.productIds[i]);
        this.graphics.drawTextShadowed(priceStr, centerX, slotY + 241, 3, 32, 32, 16, 16, 16, 0);
      }
      // The frame marks the card whose purchase step 102 is still polling.
      if (game.waitingForPurchase) {
        game.drawCardFrame(game.pendingItem);
      }
    }

    if (game.activity.pending) {
      game.drawTitle();
    }

    PetScene.drawCoinCounters(game);
    game.spriteLayer.drawLayerItems(0);
  }
}
