/*
 * Runs the lucky-pet fortune scene as a single shared instance whose runStep is a switch on
 * game.sceneStep. Each group of hundreds is one screen (menu 100, fortune 500, result 800, main
 * menu 1000, photo 2000), and small offsets inside a group are its sub-steps, which advanceStep
 * and setStepOffset move between. A fortune costs one credit unless today's free play is still
 * unused, and credits can be bought with gold or ordinary spoons through yes/no dialogs. runStep
 * stores the draw outcome in fields (luckyPetIndex, drawnPetIndex, actionIndex, isHit, pieceCell,
 * panelPage, resultText), and the draw methods read them back. Photo saving records the current
 * step in savedState and returns to it when it finishes.
 */
package jp.co.cymevan.spoonpetatsume;

import java.util.Locale;
import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.GlCanvas;
import jp.co.cymevan.engine.MapLayer;
import jp.co.cymevan.engine.TouchManager;

/**
 * ラッキーペット占いシーン
 *
 */
public final class PetGameState extends ScreenBase
{
  /** シーンのインスタンス */
  private static PetGameState instance;

  /** 写真保存前のステート */
  private int savedState;

  /**
   * Step 0 is the entry step: runStep does one-time setup there and then moves to STATE_MENU.
   */
  private final int STATE_NONE = 0;

  /**
   * Every state constant is a multiple of 100, so setStepOffset can keep the group while replacing
   * the sub-step, for example 111 back to 100.
   */
  private final int STATE_MENU = 100;

  /**
   * The base step draws the result and charges for it, and +1 plays the effect until it is skipped
   * or a photo is requested.
   */
  private final int STATE_FORTUNE = 500;

  /**
   * The base step builds the result screen. Groups +10 (retry), +20 (piece) and +30 (panel
   * complete) each have a +1 step that waits for input.
   */
  private final int STATE_RESULT = 800;

  /**
   * The main menu overlay runs here until MainMenu reports it closed, and then control returns to
   * STATE_MENU.
   */
  private final int STATE_MAIN_MENU = 1000;

  /**
   * Photo capture runs through +1 to +3 and then restores savedState.
   */
  private final int STATE_PHOTO = 2000;

  /** フッター画像の種類 */
  int pageType;
  /** 占い演出 */
  SpoonPlayScene fortuneEffect;

  /**
   * Today's lucky pet comes from LuckyPicker.currentPick. The menu draws it, and it is passed to
   * the formatter as petIndex.
   */
  private int luckyPetIndex;

  /**
   * Indexes actionNames, offsetsX and offsetsY, which all have four entries, so it must stay
   * between 0 and 3.
   */
  private int actionIndex;

  /**
   * The pet returned by randomPick in STATE_FORTUNE. drawResultScreen uses it for the name, the
   * image and the animation.
   */
  private int drawnPetIndex;

  /**
   * Set only on a hit, from getUnlockedCount. drawPieceWindow uses it to pick the page of the cell
   * it draws.
   */
  private int panelPage;

  /**
   * True when LuckyPicker.isPicked(drawnPetIndex). It chooses the result image, the stamp, the
   * sound and the route out of STATE_RESULT + 1.
   */
  private boolean isHit;

  /**
   * Stays -1 unless a piece was awarded in this draw. STATE_RESULT + 1 tests >= 0 to choose the
   * piece screen.
   */
  private int pieceCell;

  /**
   * When true, the panel-complete screen is shown instead of the piece screen, even though a piece
   * was also awarded.
   */
  private boolean panelCompleted;

  /**
   * The formatted fortune text that drawResultScreen splits and draws one line at a time.
   */
  private String resultText;

  /** プレイフェーズ */
  int phase = STATE_NONE;

  /**
   * アクションの選択確率
   */
  private final int[] actionWeights = {
    25, 25, 25, 25
  };

  /** 最初のアクションの選択確率 */
  private final int[] initialActionWeights = {
    0, 0, 50, 50
  };

  /** アクション名 */
  private final String[] actionNames = {
    "azatoi",
    "kezukuroi",
    "sleep",
    "walk"
  };

  /** アニメーション位置オフセット(X) */
  private final int[] offsetsX = {
    0, -5, 0, -10
  };

  /** アニメーション位置オフセット(Y) */
  private final int[] offsetsY = {
    0, 0, 0, 0
  };

  /** クレジットの上限 */
  private final int maxCredits = 99;
  /** クレジット増加に使うスプーンの数 */
  private final int spoonsPerCredit = 50;

  /**
   * The number of credits removed from coins[21] by one paid fortune in STATE_FORTUNE.
   */
  private final int creditsPerPlay = 1;

  /**
   * コンストラクタ
   */
  private PetGameState()
  {
  }

  /**
   * レターボックスに応じた上端のYオフセットを計算する
   *
   * @param canvas グラフィックスクラス
   * @return Yオフセット
   */
  public static int calcTopOffset(GlCanvas canvas)
  {
    // Twice the letterbox height minus 40, clamped to -40..0. For example, letterboxY 0 gives -40,
    // 10 gives -20, and 20 or more gives 0.
    int offset = (canvas.letterboxY << 1) - 40;
    return CommonUtils.clampInt(offset, -40, 0);
  }

  /**
   * インスタンス獲得
   *
   * @param game ゲームのインスタンス
   * @return インスタンス
   */
  public static PetGameState getInstance(AlbumScene2 game)
  {
    // The single instance is kept across scenes, so fields such as luckyPetIndex and savedState survive
    // between visits. The game reference is refreshed on every call.
    if (instance == null)
    {
      // The constructor is private, so this is the only place an instance is created.
      instance = new PetGameState();
    }
    instance.attach(game);

    return instance;
  }

  /**
   * レターボックスに応じたヘッダーのYオフセットを計算する
   *
   * @param canvas グラフィックスクラス
   * @return Yオフセット
   */
  public static int calcHeaderOffset(GlCanvas canvas)
  {
    // 80 minus twice the letterbox height, clamped to 20..80. For example, letterboxY 0 gives 80,
    // 15 gives 50, and 30 or more gives 20.
    int offset = 80 - (canvas.letterboxY << 1);
    return CommonUtils.clampInt(offset, 20, 80);
  }

  /**
   * クレジットが指定値以上あるか確認する
   *
   * @param threshold 比較する数値
   *
   * @return true:クレジットが指定値以上
   */
  private boolean hasCredits(int threshold)
  {
    // This is true when coins[21] is at least threshold. With threshold maxCredits it means the
    // credits are full, and with 1 it means at least one credit is left.
    return (threshold <= game.coins[21]);
  }

  /**
   * クレジットを変更する
   *
   * @param add 加算値 (減算する場合は負の値を渡す)
   */
  private void addCredits(int add)
  {
    // The credit count is kept between 0 and maxCredits (99) whatever the sign or size of add.
    game.coins[21] = CommonUtils.clampShiftedInt(game.coins[21],
        0,
        maxCredits,
        add);
  }

  /**
   * フェーズを進める
   *
   * @param delta 加算値
   */
  private void advanceStep(int delta)
  {
    // The phase is stored in game.sceneStep. Adding 1 moves to the next step inside the same
    // group, for example 100 to 101.
    game.sceneStep += delta;
  }

  /**
   * フェーズを切り替える
   *
   * @param state 新しいフェーズ
   */
  private void setState(int state)
  {
    // Replaces the whole step, unlike advanceStep, which adds to it.
    game.sceneStep = state;
  }

  /**
   * 現在のフェーズの百の位を保ったまま新しいフェーズへ遷移させる
   *
   * @param relativeState 百の位からの相対位置
   */
  private void setStepOffset(int relativeState)
  {
    // Integer division drops the sub-step. For example, step 111 with offset 0 gives 100, and step
    // 101 with offset 30 gives 130.
    int currentStep = game.sceneStep / 100;
    setState((currentStep * 100) + relativeState);
  }

  /**
   * アクションのインデックスをランダムに決める
   */
  private void pickFirstAction()
  {
    // The initial weights give the first two actions zero, so only the last two actions carry any
    // weight when the menu pet is chosen.
    actionIndex = CommonUtils.pickWeightedIndex(initialActionWeights);
  }

  /**
   * 結果ボードの幅
   *
   * @return 幅
   */
  private int getBoxWidth()
  {
    // Width and height of image 66, the result board, are used in STATE_FORTUNE to aim the effect
    // at the board's centre.
    return game.getImage(66).imageWidth;
  }

  /**
   * 結果ボードの高さ
   *
   * @return 高さ
   */
  private int getBoxHeight()
  {
    return game.getImage(66).imageHeight;
  }

  /**
   * ピース入手画面を描画する
   */
  private void drawPieceWindow()
  {
    // Shared by showPieceObtained and showPuzzleComplete. The window is centred, lifted 100 px,
    // and both the marker and the panel cell are drawn at its centre.
    CachedBitmap window = game.getImage(212);
    int width = window.imageWidth;
    int height = window.imageHeight;

    int windowX = game.centeredLeft(width);
    int windowY = game.centeredTop(height) - 100;

    graphics.drawSpriteNatural(window,
        windowX,
        windowY,
        0);

    game.drawMarker(graphics,
        windowX + (width / 2),
        windowY + (height / 2));

    // 入手したパネルのマスを描画
    WallpaperSaveScene.drawCell(game,
        panelPage,
        pieceCell,
        windowX + (width / 2),
        windowY + (height / 2));
  }

  /**
   * 右上のボタンを配置する
   */
  private void placePhotoButton()
  {
    // Button 14 goes to the top-right corner. For example, a view 720 wide and a button 80 wide
    // give x = 720 - 80 - 10 = 630, and y sits 10 px below the letterboxed top edge.
    game.showButton(14, 206);
    int offsetX = graphics.getViewWidth() - game.spriteLayer.width[14] - 10;
    int offsetY = -graphics.letterboxY + 10;
    game.setSpritePos(14,
        offsetX,
        offsetY);
  }

  /**
   * 占いを実行できるか判断する
   *
   * @return true:実行できる
   */
  private boolean canAfford()
  {
    // Used both before the confirmation at 130 and on the retry screen, so a free play or at least
    // one credit is enough either time.
    return (isFreePlayAvailable() || hasCredits(1));
  }

  /**
   * 本日のピースをまだ入手できるか判断する
   *
   * @return true:入手できる
   */
  private boolean isPieceAvailableToday()
  {
    // Once all five pages are done this stays false. Otherwise the date of the last piece is
    // passed to isNewDay.
    boolean result = false;

    if (!WallpaperSaveScene.hasFivePages(game))
    {
      // The date is split using the Japanese locale, so the day boundary used by isNewDay is
      // checked against those fields.
      int year = CommonUtils.getYear(getLastPieceTime(), Locale.JAPAN);
      int month = CommonUtils.getMonth(getLastPieceTime(), Locale.JAPAN);
      int dayOfMonth = CommonUtils.getDayOfMonth(getLastPieceTime(), Locale.JAPAN);

      result = game.isNewDay(year,
          month,
          dayOfMonth);
    }

    return result;

  }

  /**
   * ピースを最後に入手した日時を獲得
   *
   * @return 最終日時
   */
  private long getLastPieceTime()
  {
    // Written in STATE_FORTUNE when a piece is awarded, which limits pieces to one per day.
    return game.nekoData[4];
  }

  /**
   * 無料で占った最後の日時を獲得
   *
   * @return 開始日時
   */
  private long getLastFreePlayTime()
  {
    // Written in STATE_FORTUNE when the free play is used.
    return game.nekoData[3];
  }

  /**
   * 日付が変わって最初の実行か確認する
   *
   * @return true:変わって最初の実行 false:そうでない
   */
  private boolean isFreePlayAvailable()
  {
    // Called by the menu to choose the fortune button image and by STATE_FORTUNE to decide whether
    // to charge a credit.
    int year = CommonUtils.getYear(getLastFreePlayTime(), Locale.JAPAN);
    int month = CommonUtils.getMonth(getLastFreePlayTime(), Locale.JAPAN);
    int dayOfMonth = CommonUtils.getDayOfMonth(getLastFreePlayTime(), Locale.JAPAN);

    return game.isNewDay(year,
        month,
        dayOfMonth);
  }

  /**
   * スプーンでクレジットを増やせるか確認する
   *
   * @return 増やせたらtrue
   */
  private boolean canBuyCreditWithSpoons()
  {
    // Growth needs the credits to be below the maximum and at least spoonsPerCredit (50) spoons to be
    // held.
    return ((!hasCredits(maxCredits))
    && (game.hasSilver(spoonsPerCredit)));
  }

  /**
   * 金スプーンでクレジットを増やせるか確認する
   *
   * @return 増やせたらtrue
   */
  private boolean canBuyCreditWithGold()
  {
    // Needs at least one gold spoon. STATE_MENU + 11 removes it with addPoints(-1).
    return ((!hasCredits(maxCredits))
    && (game.getGold() >= 1));
  }

  /**
   * 現在のステートを保存して写真保存へ移る
   */
  private void startPhotoSave()
  {
    // The current phase is stored so that STATE_PHOTO + 3 can return to it after the photo is
    // taken.
    savedState = game.sceneStep;
    // Setting the state directly means the photo steps run on the next call to runStep.
    setState(STATE_PHOTO);
  }

  // --------------------------------------------------
  // 更新処理
  // --------------------------------------------------
  final boolean runStep()
  {
    // Returned to the caller. Steps that set up a new screen set it to true, and steps that only
    // poll input leave it false.
    boolean updated = false;

    switch (game.sceneStep)
    {
      case 0: // 初期化
        // Entered once per visit. drawFooter checks fortuneEffect for null because it stays null
        // until this step has run.
        game.playBgm(1);
        // アクションを決める
        pickFirstAction();
        fortuneEffect = new SpoonPlayScene(game);
        // 続けて更新処理を行う
        setState(STATE_MENU);
        phase = 0;
        updated = true;
        break;

      case STATE_MENU: // メニューの準備
        // Every return to the menu (setStepOffset(0) and setState(STATE_MENU)) passes through
        // here, so the buttons, the credits and the lucky pet are rebuilt each time.
        game.loading = false;
        game.clearLayer0();
        game.spriteLayer.reset();
        MainMenu.reset(game);
        game.setMenuButton(0);
        game.setHouseButton(5);
        // 本日の無料分が残っているかで画像を切り替える
        int buttonImage = isFreePlayAvailable() ? 63
            : 64;
        // Button 10 (fortune) sits 120 right of centre and 70 up. Buttons 11 (gold) and 12
        // (spoons) sit 120 left and 120 right, both 90 down.
        game.showButton(10, buttonImage);
        game.setButtonCenterX(10);
        game.moveSpriteX(10, 120);
        game.setButtonCenterY(10);
        game.moveSpriteY(10, -70);
        game.showButton(11, 62);
        game.setButtonCenterX(11);
        game.moveSpriteX(11, -120);
        game.setButtonCenterY(11);
        game.moveSpriteY(11, 90);
        game.showButton(12, 68);
        game.setButtonCenterX(12);
        game.moveSpriteX(12, 120);
        game.setButtonCenterY(12);
        game.moveSpriteY(12, 90);
        game.showButton(13, 201);
        game.setButtonCenterX(13);
        // Button 13 is lined up so that its bottom sits 5 px above the default message window.
        int offsetY = game.getDefaultMessageWindowY();
        game.setSpriteY(13, offsetY);
        game.moveSpriteY(13,
          // ボタンの大きさ分だけ上にずらす
            -game.spriteLayer.height[13]);
        game.moveSpriteY(13, -5);
        // ペット数で抽選テーブルを初期化
        LuckyPicker.initTable(game.getNormalPetLength());
        // ラッキーペットが変わったらアクションを決め直す
        int previous = luckyPetIndex;
        // The previous index is kept so that the action is chosen again only when the pet actually
        // changes.
        luckyPetIndex = LuckyPicker.currentPick();
        if (previous != luckyPetIndex)
        {
          pickFirstAction();
        }
        // Moves from 100 to 101, where input is polled every frame.
        advanceStep(1);
        phase = 0;
        updated = true;
        break;

      case STATE_MENU + 1: // メインメニュー
        // Close and home both leave the scene the same way, through startPendingMove.
        boolean isFinish = game.isClosePressed();
        isFinish |= game.isHomePressed();
        if (isFinish)
        {
          game.playSe8();
          game.startPendingMove(300,
              0,
              4);
        }
        else if (game.isMenuPressed())
        {
          MainMenu.showMenu(game, -1);
          setState(STATE_MAIN_MENU);
          updated = true;
        }
        else if (game.isButtonFired(13))
        {
          game.playSe8();
          game.startPendingMove(2000,
              0,
              4);
        }
        else if (game.isButtonFired(10))
        { // 占う
          // Moving to 130 opens the confirmation. The credit check is made again in
          // STATE_FORTUNE before anything is spent.
          if (canAfford())
          { // 実行できる場合
            // Moves from 101 to 130, which either starts the fortune or asks for confirmation.
            setStepOffset(30);
          }
          else
          { // 実行できない場合
            game.playSe9();
            String message = "【クレジット】が足りません...";
            game.setSystemMessage(game.localize(message));
          }
        }
        else if (game.isButtonFired(11))
        { // 金スプーンでクレジットを増やす
          // The full check runs before the cost check, so the message names the real reason the
          // purchase is refused.
          if (hasCredits(maxCredits))
          {
            game.playSe9();
            String message = "【クレジット】がいっぱいです...";
            game.setSystemMessage(game.localize(message));
          }
          else if (canBuyCreditWithGold())
          {
            // 使用可能
            setStepOffset(10);
          }
          else
          {
            // 使用不能
            game.playSe9();
            String message = "【金スプーン】が足りません...";
            game.setSystemMessage(game.localize(message));
          }
        }
        else if (game.isButtonFired(12))
        { // スプーンでクレジットを増やす
          if (hasCredits(maxCredits))
          {
            game.playSe9();
            String message = "【クレジット】がいっぱいです...";
            game.setSystemMessage(game.localize(message));
          }
          else if (canBuyCreditWithSpoons())
          {
            // 使用可能
            setStepOffset(20);
          }
          else
          {
            // 使用不能
            game.playSe9();
            String message = "【スプーン】が足りません...";
            game.setSystemMessage(game.localize(message));
          }
        }
        break;

      case STATE_MENU + 10: // 金スプーン
        // 選択確認
        game.playSe9();
        game.openYesNo(game.localize("金スプーンを消費して%rクレジットを増やしますか？"),
            -20);
        // Moves from 110 to 111, which waits until the dialog closes.
        advanceStep(1);
        updated = true;
        break;

      case STATE_MENU + 11: // 金スプーン確認
        // Nothing happens while the confirmation window is still open. Once it closes, isYesAnswered
        // gives the choice.
        if (!game.yesNoOpen)
        {
          boolean canPlay = true;
          // A No answer plays SE1 and changes nothing. A Yes answer checks again before spending,
          // so nothing is charged if the balance changed in the meantime.
          if (game.isYesAnswered() == false)
          {
            canPlay = false;
            game.playSe1();
          }
          else
          {
            if (canBuyCreditWithGold())
            {
              addCredits(1);
              game.addPoints(-1);
              // Saves right after the credit and the gold change, so both are stored together.
              game.saveGame(false);
            }
            else
            {
              canPlay = false;
            }
            if (canPlay)
            {
              game.playSe6();
            }
          }
          // Moves from 111 back to 100, which rebuilds the menu with the new credit count.
          setStepOffset(0);
        }
        break;

      case STATE_MENU + 20: // スプーン
        // 選択確認
        game.playSe9();
        game.openYesNo(game.localize("スプーンを消費して%rクレジットを増やしますか？"),
            -20);
        advanceStep(1);
        updated = true;
        break;

      case STATE_MENU + 21: // スプーン確認
        if (!game.yesNoOpen)
        {
          boolean canPlay = true;
          if (game.isYesAnswered() == false)
          {
            canPlay = false;
            game.playSe1();
          }
          else
          {
            if (canBuyCreditWithSpoons())
            {
              // Fifty spoons are spent for one credit. The amount matches spoonsPerCredit in
              // canBuyCreditWithSpoons.
              addCredits(1);
              game.addSilver(-50);
              // Saves after the credit is added and the spoons are removed.
              game.saveGame(false);
            }
            else
            {
              canPlay = false;
            }
            if (canPlay)
            {
              game.playSe6();
            }
          }
          setStepOffset(0);
        }
        break;

      case STATE_MENU + 30: // 占い
        // 選択確認
        String message;
        // Three outcomes. With all pages done, or with today's piece already taken, a confirmation
        // is shown. With a piece still available, the fortune starts at once with no dialog.
        if (WallpaperSaveScene.hasFivePages(game))
        {
          // パネル完成済み
          message = "パネルが全て完成しています%rピースは貰えませんが占いますか？";
        }
        else if (isPieceAvailableToday()) // 本日のピースを入手できるか
        {
          game.playSe8();
          setState(STATE_FORTUNE);
          // The break leaves the switch before the dialog code, so updated stays false and the
          // fortune runs on the next call.
          break;
        }
        else
        {
          // 入手済み
          message = "今日のピースは入手済みです%rピースは貰えませんが占いますか？";
        }
        game.playSe9();
        game.openYesNo(game.localize(message), -20);
        // Moves from 130 to 131.
        advanceStep(1);
        updated = true;
        break;

      case STATE_MENU + 31: // 占い確認
        if (!game.yesNoOpen)
        {
          if (game.isYesAnswered())
          {
            game.playSe8();
            setState(STATE_FORTUNE);
            // The break leaves the switch, so on Yes neither the cancel sound nor the return to
            // the menu runs.
            break;
          }
          game.playSe1();
          setStepOffset(0);
        }
        break;

      // --------------------------------------------------
      // --------------------------------------------------

      case STATE_FORTUNE: // 実行
        // The loading flag set here is cleared in STATE_RESULT + 10.
        game.loading = true;
        // luckyPetIndex is captured before the draw and passed to the formatter as the lucky pet.
        previous = luckyPetIndex;
        // A credit is only spent when today's free play has already been used. The hasCredits(1)
        // guard keeps a zero balance from being charged.
        if (isFreePlayAvailable() == false) // 本日の無料分を使い切っているなら
        {
          if (hasCredits(1))
          {
            addCredits(-creditsPerPlay); // クレジットを消費
          }
        }
        else // 本日最初の実行
        {
          // The time is written before the draw, so a second fortune on the same day is charged.
          // Only non-negative clock values are stored.
          long time = System.currentTimeMillis();
          if (time >= 0)
          {
            // 無料で占った日時を保存
            game.nekoData[3] = time;
          }
        }
        // 抽選
        drawnPetIndex = LuckyPicker.randomPick();
        // A new formatter is made for every draw. The name tables are given first so that format
        // can resolve indexes into names.
        MessageFormatter formatter = new MessageFormatter();
        // フォーマッタ用情報をセット
        formatter.characterNames = game.petNames;
        formatter.itemNames = game.itemDisplayNames;
        formatter.takaraNames = game.treasureNames;
        formatter.bgNames = game.stageData.texts;
        // The lucky pet goes in as petIndex and the drawn pet as itemIndex.
        formatter.petIndex = previous;
        formatter.itemIndex = drawnPetIndex;
        // Reset on every draw so that a miss never keeps the piece or completion flags from an
        // earlier hit.
        isHit = false;
        panelCompleted = false;
        pieceCell = -1;
        if (LuckyPicker.isPicked(drawnPetIndex)) // 当たりかどうかの判別
        {
          // 当たり時の処理
          isHit = true;
          // The page for the new piece is the count of unlocked pages.
          panelPage = WallpaperSaveScene.getUnlockedCount(game);
          // 本日のピースを入手できる場合
          if (isPieceAvailableToday()
              && (WallpaperSaveScene.hasFivePages(game) == false))
          {
            // pickFreeCell takes a cell on panelPage. isPanelPageComplete then tells whether that
            // cell finished the page.
            pieceCell = WallpaperSaveScene.pickFreeCell(game, panelPage);
            // パネルが完成したか確認
            panelCompleted = WallpaperSaveScene.isPanelPageComplete(game, panelPage);
            // ピースの入手日時を更新
            long time = System.currentTimeMillis();
            if (time >= 0)
            {
              // Stored only when a piece is awarded, so a hit that gets no piece leaves the date
              // unchanged.
              game.nekoData[4] = time;
            }
          }
          // ランダムなメッセージの生成
          int rand = CommonUtils.randomInclusive(formatter.luckyMessages.length - 1);
          // randomInclusive is given length - 1, so every template can be picked. For example, ten
          // templates give indexes 0 to 9.
          String template = formatter.luckyMessages[rand];
          template = game.localize(template);
          // Four random ids are stored on the formatter and passed to format together with
          // petIndex and itemIndex to fill the template.
          formatter.takaraIndex = game.getRandomNormalPetId();
          formatter.bgIndex = game.getRandomItemId();
          formatter.luckyIndex = game.getRandomTakaraIndex();
          formatter.drawnIndex = game.getRandomBgId();
          resultText =
            formatter.format(game,
              template,
              formatter.takaraIndex,
              formatter.bgIndex,
              formatter.luckyIndex,
              formatter.drawnIndex,
              formatter.petIndex,
              formatter.itemIndex);
        }
        else
        {
          // はずれ時の処理
          // ランダムなメッセージの生成
          int rand = CommonUtils.randomInclusive(formatter.tipMessages.length - 1);
          // A miss draws its template from tipMessages instead of luckyMessages. The formatting
          // that follows is the same.
          String template = formatter.tipMessages[rand];
          template = game.localize(template);
          formatter.takaraIndex = game.getRandomNormalPetId();
          formatter.bgIndex = game.getRandomItemId();
          formatter.luckyIndex = game.getRandomTakaraIndex();
          formatter.drawnIndex = game.getRandomBgId();
          resultText =
            formatter.format(game,
              template,
              formatter.takaraIndex,
              formatter.bgIndex,
              formatter.luckyIndex,
              formatter.drawnIndex,
              formatter.petIndex,
              formatter.itemIndex);
        }
        // Saves the credit change, the free-play time and the piece time together before the
        // effect starts.
        game.saveGame(false);
        game.clearLayer0();
        game.spriteLayer.reset();
        placePhotoButton();
        // reset clears the effect, the fields set next configure it, and restart begins it.
        // restart must come after the fields are set.
        fortuneEffect.reset();
        // 演出の表示位置をセット
        fortuneEffect.centerPetId = drawnPetIndex;
        // The board's left edge plus half its width is the board centre. For example, a 720 view
        // and a 600 board give 60 + 300 = 360.
        int boardCenterX = (graphics.centerX(getBoxWidth()) + (getBoxWidth() / 2));
        int boardCenterY = (graphics.centerY(getBoxHeight()) + (getBoxHeight() / 2));
        fortuneEffect.targetX = boardCenterX;
        fortuneEffect.targetY = boardCenterY;
        if (isHit)
        {
          // 当たり
          fortuneEffect.resultImageId = 74;
        }
        else
        {
          // はずれ
          fortuneEffect.resultImageId = 73;
        }
        fortuneEffect.restart();
        advanceStep(1);
        phase = 1;
        // カウントダウンタイマーを設定
        game.setCountDownFrameTimer(10);
        break;

      case STATE_FORTUNE + 1: // 演出中
        // The effect advances every frame. Close or any pending tap skips to the result, and
        // button 14 takes a photo of the effect.
        fortuneEffect.updateEffect();
        if (game.isClosePressed())
        {
          game.playSe8();
          setState(STATE_RESULT);
        }
        else if (game.isButtonFired(14))
        { // 写真保存ボタン
          startPhotoSave();
        }
        else if (sceneSystem.hasPendingClick())
        {
          game.playSe8();
          setState(STATE_RESULT);
        }
        break;

      case STATE_RESULT: // 結果表示
        // BGM停止
        game.stopCraneSound();
        game.clearLayer0();
        game.spriteLayer.reset();
        game.setCloseButton(1);
        placePhotoButton();
        // 結果画面のアクションを決める
        actionIndex = CommonUtils.pickWeightedIndex(actionWeights);
        if (isHit)
        {
          // 当たり
          if (fortuneEffect.finished == false)
          {
            game.playSound(13);
          }
          // The hit stamp also sets its landing and start sounds, which the miss branch does not
          // set.
          game.startStamp(69, 2.0f, 1.0f);
          game.stampLandSe = 21;
          game.stampStartSe = 10;
        }
        else
        {
          // はずれ
          if (fortuneEffect.finished == false)
          {
            game.playSound(14);
          }
          game.startStamp(70, 2.0f, 1.0f);
        }
        advanceStep(1);
        phase = 2;
        updated = true;
        break;

      case STATE_RESULT + 1: // 結果表示
        boolean cancel = game.isClosePressed();
        // Either a tap or the close button moves on. The route depends on the draw: a
        // finished panel comes first, then a piece, then the retry choice.
        if (sceneSystem.hasPendingClick() || cancel)
        {
          game.playSe8();
          if (isHit)
          {
            // 当たり時
            if (panelCompleted)
            { // パネル完成
              setState(STATE_RESULT + 30);
            }
            else if (pieceCell >= 0)
            { // ピース入手
              setState(STATE_RESULT + 20);
            }
            else
            { // ピースなし
              setState(STATE_RESULT + 10);
            }
          }
          else
          { // はずれ
            setState(STATE_RESULT + 10);
          }
        }
        else if (game.isButtonFired(14))
        { // 写真保存ボタン
          startPhotoSave();
        }
        else
        {
          // While there is no input, the stamp animation moves forward one step per frame.
          game.stepStamp();
        }
        break;

      case STATE_RESULT + 10: // もう一度占うか確認
        // Clears the loading flag that was set in STATE_FORTUNE.
        game.loading = false;
        // クレジットが無ければメニューへ戻る
        if (hasCredits(1) == false)
        {
          // Only the credit balance is checked here. With zero credits the retry screen is skipped
          // and the menu opens.
          setState(STATE_MENU);
        }
        else
        {
          game.clearLayer0();
          game.spriteLayer.reset();
          game.setCloseButton(1);
          game.showButton(15, 170);
          // Buttons 15 and 16 share one y, 70 px above where image 170 would be centred, and sit
          // 145 px right and left of centre.
          int bottom = game.centeredTop(game.getImageHeight(170)) - 70;
          game.setSpriteY(15, bottom);
          game.setButtonCenterX(15);
          game.moveSpriteX(15, 145);
          game.showButton(16, 136);
          game.setSpriteY(16, bottom);
          game.setButtonCenterX(16);
          game.moveSpriteX(16, -145);
          advanceStep(1);
          phase = 3;
          updated = true;
        }
        break;

      case STATE_RESULT + 11: // もう一度占うか選択
        boolean backPressed = game.isClosePressed();
        // Button 15 starts another fortune only when canAfford is true. Otherwise the press is
        // ignored and the step stays the same.
        if (game.isButtonFired(16) || backPressed)
        { // やめる
          game.playSe8();
          setState(STATE_MENU);
        }
        else if (game.isButtonFired(15) && canAfford())
        { // 占う
          game.playSe8();
          setState(STATE_FORTUNE);
        }
        break;

      case STATE_RESULT + 20: // ピース入手
        game.clearLayer0();
        game.spriteLayer.reset();
        game.setCloseButton(1);
        game.showButton(13, 201);
        game.setButtonCenterX(13);
        // Button 13 is placed 280 px below the vertical middle of the view.
        game.setSpriteY(13, graphics.viewHeight / 2);
        game.moveSpriteY(13, 280);
        game.playSound(7);
        advanceStep(1);
        phase = 4;
        updated = true;
        break;

      case STATE_RESULT + 21: // ピース入手の操作
        if (game.isClosePressed())
        {
          game.playSe8();
          // Closing goes on to the retry screen (810) and does not return to the menu directly.
          setState(STATE_RESULT + 10);
        }
        else if (game.isButtonFired(13))
        {
          game.playSe8();
          game.startPendingMove(2000,
              0,
              4);
        }
        break;

      case STATE_RESULT + 30: // パネル完成
        game.clearLayer0();
        game.spriteLayer.reset();
        game.setCloseButton(1);
        game.showButton(13, 201);
        game.setButtonCenterX(13);
        game.setSpriteY(13, graphics.viewHeight / 2);
        game.moveSpriteY(13, 280);
        game.playSound(15);
        advanceStep(1);
        phase = 5;
        updated = true;
        break;

      case STATE_RESULT + 31: // パネル完成の操作
        if (game.isClosePressed())
        {
          game.playSe8();
          setState(STATE_RESULT + 10);
        }
        else if (game.isButtonFired(13))
        {
          game.playSe8();
          // clearOffset is called before moving to step 2000.
          WallpaperSaveScene.clearOffset(game);
          game.startPendingMove(2000,
              0,
              4);
        }
        break;
      // --------------------------------------------------

      case STATE_MAIN_MENU:
        // stepMenu drives the overlay. Once it reports the menu closed, STATE_MENU rebuilds the
        // scene.
        updated = MainMenu.stepMenu(game);
        if (MainMenu.isOpen(game) == false)
        {
          setState(STATE_MENU);
        }
        break;

      case STATE_PHOTO: // 写真保存の準備
        // Copies the effect's spoon position onto the game spoon before the screenshot is
        // requested, so the capture shows it where the effect left it.
        game.playSound(18);
        game.seMuted = false;
        game.capturing = true;
        game.spoon.setPosition(fortuneEffect.spoon.getX(),
            fortuneEffect.spoon.getY());
        graphics.requestScreenshot(game, 0);
        fortuneEffect.enterStage();
        advanceStep(1);
        break;

      case STATE_PHOTO + 1: // 写真を保存する
        game.capturing = true;
        game.loading = true;
        // Set before the save runs, so every failure branch in STATE_PHOTO + 2 shows this message.
        sceneSystem.errorMessage = "写真の保存に失敗しました";
        sceneSystem.saveBufferScreenshot(game.activity, game, null);
        advanceStep(1);
        break;

      case STATE_PHOTO + 2:
        // A negative saveResult means the save is still running, so the step waits. Result 0 is
        // success, 2 takes the permission path, and any other value shows the error.
        int result = sceneSystem.saveResult;
        // 保存結果待ち
        if (result >= 0)
        {
          // The first time the result is 3 it is treated as 2, and flag 40 is saved, so later 3s
          // show the error instead.
          if ((game.dataStore.isSet(40) == false)
              && (result == 3))
          {
            result = 2;
            game.dataStore.set(40);
            game.saveGame(false);
          }
          if (result == 0)
          {
            // 写真を保存しました
            String doneMessage = "写真を保存しました%r写真、ギャラリーアプリ等で%r見ることができます";
            game.setSystemMessage(game.localize(doneMessage));
            game.playSe22();
          }
          else if (result == 2)
          {
            // 保存の準備ができていれば再度保存する
            if (game.activity.requestStoragePermission())
            {
              // While the permission request is pending, this step waits with result 2. When
              // saving is ready, the phase steps back to STATE_PHOTO + 1 and the save runs
              // again. The loading flag stays set.
              if (game.activity.isPermissionPending())
              {
                sceneSystem.saveResult = 2;
              }
              else
              {
                // Steps back to 2001, which saves the screenshot again.
                advanceStep(-1);
              }
              break;
            }
            String errorMessage = sceneSystem.errorMessage;
            errorMessage = game.localize(errorMessage);
            game.setSystemMessage(errorMessage);
          }
          else
          {
            String errorMessage = sceneSystem.errorMessage;
            errorMessage = game.localize(errorMessage);
            game.setSystemMessage(errorMessage);
          }
          // Clears the loading flag and pending input, then moves to 2003 to wait for the message.
          game.loading = false;
          game.clearFrameInput();
          advanceStep(1);
        }
        break;

      case STATE_PHOTO + 3:
        // Waits until the system message has been closed.
        boolean finished = game.messageOpen == false;
        if (finished)
        {
          game.capturing = false;
          // This returns to the phase stored by startPhotoSave, either the effect or the result
          // screen.
          setState(savedState);
          // handleBack is called after the step is restored.
          fortuneEffect.handleBack();
        }
        break;

      default:
        break;
    }
    return updated;
  }

  // --------------------------------------------------
  // 描画処理
  // --------------------------------------------------
  /**
   * メニュー画面の描画
   */
  final void drawMenu()
  {
    // Draws back to front: header and footer, two stacked titles, the pedestal, the pet animation
    // and its image, the message, the credits, the counters, the sprite buttons, and last the
    // piece mark.
    drawHeaderAndFooter();
    int y = -graphics.letterboxY + 3;
    game.drawCenteredImage(game.getImage(71),
        y,
        0);
    y += game.getImageHeight(71) + 10;
    game.drawCenteredImage(game.getImage(72),
        y,
        0);
    // ラッキーペットの台
    int picY = game.getPicCenterY(10);
    int buttonX = (graphics.viewWidth / 2) - 150;
    graphics.drawSpriteNatural(game.getImage(65),
        buttonX,
        picY,
        3);

    // ラッキーペットのアニメーション
    int luckyPet = luckyPetIndex;
    String animationId = actionNames[actionIndex];
    // startTime is reset and the frame is set from frameCounter / 4, so the animation moves one
    // frame every four ticks.
    MapLayer layer = game.loadAnimation(luckyPet, animationId);
    layer.startTime = 0;
    int posX = buttonX + offsetsX[actionIndex];
    // For example, with a pedestal 200 high and a zero offset, the pet is drawn 200/4 - 10 = 40 px
    // below picY.
    int posY = picY + (offsetsY[actionIndex] + (game.getImageHeight(65) / 4) - 10);
    layer.setFrameStep(game.frameCounter / 4);
    layer.drawFrame(graphics, posX, posY);

    CachedBitmap eigoImage = game.loadEigoImage(luckyPet);
    picY = game.getPicBottom(10) - 10;
    posX = (graphics.viewWidth / 2) - 150;
    graphics.drawSpriteNatural(eigoImage,
        posX,
        picY,
        9);

    // メッセージ
    String message = game.localize("ラッキーペットが出%Rで%Rたら当%Rあ%Rたり！%rピースが1つもらえるよ");
    game.drawMessageText(graphics, message);
    drawCredits();

    PetScene.drawCoinCounters(game);
    game.spriteLayer.drawLayerItems(0);

    // 本日のピースを入手できる場合のマーク
    if (isPieceAvailableToday())
    {
      // The mark is drawn 5 px below picture slot 10 and only while today's piece can still be
      // won.
      int markX = game.getPicCenterX(10);
      int markY = game.getPicBottom(10) + 5; // 少し下に表示する
      graphics.drawSpriteNatural(game.getImage(99),
        markX,
        markY,
        9);
    }
  }

  /**
   * クレジット数を表示する
   */
  final void drawCredits()
  {
    int centerX = graphics.viewWidth / 2;
    // Placed above button 10's drawn y by the height of image 61 plus 15. It depends on the sprite
    // layer already holding button 10.
    int posY = game.spriteLayer.drawY[10] - game.getImageHeight(61) - 15;
    game.drawCenteredImage(game.getImage(61),
        posY,
        0);
    posY += game.getImageHeight(61) / 2;
    centerX += (game.getImageWidth(61) / 2);
    centerX -= 27;
    // The count is drawn at the vertical middle of image 61, 27 px left of its right edge.
    game.drawDigitCount(game.coins[21], centerX, posY);
  }

  /**
   * ヘッダーとフッターの描画
   */
  final void drawHeaderAndFooter()
  {
    drawHeader();
    drawFooter();
  }

  /**
   * ヘッダーの描画
   */
  final void drawHeader()
  {
    // The tiled background is drawn first so that the header image lands on top of it.
    int imageId = 60;
    game.drawTiledBitmap(imageId);
    imageId = 51;
    game.drawCenteredImage(game.getImage(imageId),
        calcHeaderOffset(graphics), 2);
  }

  /**
   * フッターの描画
   */
  final void drawFooter()
  {
    // フッター
    int imageId;
    imageId = 52;
    game.drawCenteredImage(game.getImage(imageId),
        calcHeaderOffset(graphics) + 5, 2);
    int picType;
    // pageType 1 selects image 112, pageType 2 selects 113, and any other value selects 111.
    switch (pageType)
    {
      case 1:
        picType = 112;
        break;
      case 2:
        picType = 113;
        break;
      default:
        picType = 111;
        break;
    }
    // For example, a 1280 view with letterboxY 0 gives 1280 + 80 - 233 + 5 = 1132.
    int posY = graphics.getViewHeight() + calcHeaderOffset(graphics) - 233 + 5;
    game.drawCenteredImage(game.getImage(picType),
        posY,
        8);
    // For example, with letterboxY 0 the effect is drawn at 0 + 120 - 40 = 80.
    int effectY = -graphics.letterboxY + 120 + calcTopOffset(graphics);
    int posX = graphics.viewWidth / 2;
    if (fortuneEffect != null)
    {
      fortuneEffect.playEffect(posX, effectY);
    }
    int posBy = -graphics.letterboxY + calcTopOffset(graphics);
    posX = graphics.viewWidth / 2;
    graphics.drawSpriteNatural(game.getImage(67),
        posX,
        posBy,
        1);
  }

  /**
   * 結果表示
   */
  final void drawResultScreen()
  {
    // Takes drawnPetIndex, which STATE_FORTUNE must have set before this screen is drawn.
    int drawnPet = drawnPetIndex;
    drawHeaderAndFooter();
    CachedBitmap board = game.getImage(66);
    int boardWidth = board.imageWidth;
    int boardHeight = board.imageHeight;
    int posX = game.centeredLeft(boardWidth);
    int posY = graphics.centerY(boardHeight);
    int centerX = posX + (boardWidth / 2);
    int centerY = posY + (boardHeight / 2);
    // 結果ボード
    graphics.drawSpriteNatural(board,
        posX,
        posY,
        0);
    game.setDefaultFont(); // 絵を描く準備
    // ペット名
    graphics.drawText(game.petNames[drawnPet],
        centerX,
        posY + 52,
        3);
    CachedBitmap eigoImage = game.loadEigoImage(drawnPet);
    graphics.drawSpriteNatural(eigoImage,
        centerX,
        posY + 135 + 30,
        3);
    // アニメーション
    String action = actionNames[actionIndex];
    MapLayer animation = game.loadAnimation(drawnPet, action);
    animation.startTime = 0;
    int petX = centerX + offsetsX[actionIndex];
    int petY = (centerY + 40) + offsetsY[actionIndex];
    animation.setFrameStep(game.frameCounter / 4);
    animation.drawScaled(graphics,
        petX,
        petY,
        2.0f);
    graphics.setBlack();
    graphics.setTextSize(24);
    // 結果メッセージを1行ずつ描画
    int textY = posY + 586 - (TouchManager.calcTextHeight(resultText) / 2);
    String text = resultText;
    if (text != null)
    {
      int lineCount = TouchManager.splitSegments(text, game.textLines);
      for (int line = 0; line < lineCount; line++, textY += 36)
      {
        if (game.textLines[line] != null && !game.textLines[line].equals(""))
        {
          String lineText = AlbumScene2.formatLine(game.textLines[line]);
          if (CommonUtils.hasFlags(1, 1))
          {
            // "@" で区切られた偶数番目の部分だけを幅に含める
            String[] parts = lineText.split("@");
            int lineWidth = 0;
            for (int part = 0; part < parts.length; part++)
            {
              if (part % 2 == 0)
              {
                lineWidth += graphics.measureTextAtCurrentSize(parts[part]);
              }
            }
            // lineWidth / 2 is integer division done before the conversion to float, so the start
            // x is a whole number.
            float lineX = centerX - lineWidth / 2;
            game.drawTaggedLine(lineText, lineX, textY, 0);
          }
          else
          {
            graphics.drawText(lineText, centerX, textY, 1);
          }
        }
      }
    }
    // The stamp lands 120 px right of and 200 px below the board corner, and only when the drawn
    // pet passes the same isPicked test that set isHit.
    posX += 120;
    posY += 200;
    if (LuckyPicker.isPicked(drawnPetIndex))
    {
      game.landStampAt(posX, posY);
    }
  }

  /**
   * ピース入手表示
   */
  final void showPieceObtained()
  {
    drawHeaderAndFooter();
    // The message box is centred 70 px below the middle of the view, and the piece window drawn
    // after it sits 100 px above centre.
    int picY = graphics.viewHeight / 2 + 70;
    game.drawMessageBox(game.localize("%rピースを手に入れました！"),
        picY,
        1);
    drawPieceWindow();
  }

  /**
   * 完成表示
   */
  final void showPuzzleComplete()
  {
    drawHeaderAndFooter();
    // タイトルロゴ
    int posX = graphics.viewWidth / 2;
    // The logo is drawn at a fixed y of 175 whatever the letterbox size.
    graphics.drawSpriteNatural(game.getImage(50),
        posX,
        175.0f,
        1);
    // 完成メッセージ
    int picY = graphics.viewHeight / 2 + 70;
    game.drawMessageBox(game.localize("やったね！パネルが完成したよ%r完成したパネルを見にいってみよう！"),
        picY,
        1);
    drawPieceWindow();
  }
}
