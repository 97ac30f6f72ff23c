/*
 * Lets the player browse the items that are exclusive or carry a nonzero flagBytes value, and pick
 * one to place in the garden or to take back out. Two views share this state. Page mode (activeTab
 * 0) shows four cards per page from itemIds, which createItemPage builds. Tab mode shows one
 * scrolling list per category, built by createTabPage. update and draw both get the current view's
 * ScrollBarView from loadStage. The step machine in update runs as follows: step 100 builds the
 * buttons, 101 handles input, 102 sends the pick either to placement or to the removal prompt of
 * 103 and 104, and 1000 runs the main menu.
 */
package jp.co.cymevan.spoonpetatsume;

import android.graphics.Rect;

import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;

/**
 * アイテム一覧シーン.
 *
 * 4件ずつのページ表示（tabIndex=0）とタブ別のリスト表示を切り替え、
 * 選んだアイテムを次の画面へ渡す.
 */
public final class ShopBuyScene extends ScreenBase {

    /** 前回選択したページ内のスロット（0-3）、未選択は-1 */
    private int focusedSlot;

    /**
     * Item id picked in step 101. Steps 102 to 104 use it as an index into placedInGarden, exclusive,
     * flagBytes and itemDisplayNames.
     */
    private int selectedItem;

    /**
     * Page mode item ids in itemList order, keeping only items that are exclusive or have a
     * nonzero flagBytes value; card k of page r is itemIds[r * 4 + k]. Only createItemPage sets
     * it.
     */
    private int[] itemIds;

    private ShopBuyScene() {}

    /**
     * Keeps one instance and calls attach on every call, so fields such as focusedSlot and itemIds
     * carry over between visits.
     */
    static ShopBuyScene getInstance(AlbumScene2 gs) {
        if (instance == null) {
            instance = new ShopBuyScene();
        }
        instance.attach(gs);
        return instance;
    }

    // =====================================================================
    // タブ別アイテム一覧
    // =====================================================================

    /**
     * タブ別のアイテム一覧リストを作成する。 所持しているか状態値があり、タブの条件に合うアイテムのみを表示する。
     */
    final ScrollBarView createTabPage(int tab) {
        // Counting first lets the ScrollBarView be created with exactly the number of rows the
        // second loop adds, so both loops must keep the same test.
        int itemCount = 0;
        for (int i = 0; i < game.itemTotal; i++) {
            int itemId = game.itemList[i];
            if (game.exclusive[itemId] || game.flagBytes[itemId] != 0) {
                if (game.isInTab(itemId, tab)) {
                    itemCount++;
                }
            }
        }

        // Each list value is the item id (setValue(id, itemId)), which update reads back through
        // getValue.
        ScrollBarView p = new ScrollBarView(game, itemCount, 1);

        // レイアウトを設定する
        p.setGrid(7, 1);
        p.setGap(12, 8);
        p.setCellSize(510, 96);
        // Step 100 reads the list's originY to put the category buttons above the list.
        p.setOrigin(graphics.centerX(p.getRowWidth() + 60), 216);
        p.lastOffset = 0;
        p.layoutMode = 0;

        for (int i = 0; i < game.itemTotal; i++) {
            int itemId = game.itemList[i];
            if (game.exclusive[itemId] || game.flagBytes[itemId] != 0) {
                if (game.isInTab(itemId, tab)) {
                    int id = p.addItem("");
                    p.setValue(id, itemId);
                }
            }
        }
        p.nextHighlight = true;
        p.keepFocus = true;

        p.attach();
        // Focus starts on the first row each time a tab list is built.
        p.setFocusIndex(0);
        p.minThumb = 60;
        p.friction = 0.93f;
        return p;
    }

    /**
     * changed starts true, so steps 0, 100 and 103 report a change, step 1000 returns whatever
     * stepMenu gives, and every other step returns false.
     */
    final boolean update() {
        // 個別動作
        boolean changed = true;
        switch (game.sceneStep) {
            case 0:
                game.playBgm(2);

                game.clearLayer0();
                // placingFromShelf is set in step 102 before moving to the next screen. When it is set,
                // the tab and slot state are kept so the user returns to where they were, and the
                // flag is cleared here.
                if (game.placingFromShelf == true) {
                    // 復帰
                    game.placingFromShelf = false;
                } else {
                    // Only on a fresh entry: page view opens first, and defaultTab 1 is the
                    // category a view switch opens. markPlacedItems refreshes placedInGarden.
                    game.updateActivePets();
                    game.activeTab = 0; // タブ位置
                    game.defaultTab = 1;

                    game.markPlacedItems();
                }

                // Steps 100 to 104 are entered again by stepping back a step or by setting step 101, so
                // setup in step 0 runs only on entry.
                game.sceneStep = 100;
                break;

            // Rebuilds the buttons for the active view. Step 101 comes back here on a view switch,
            // and step 1000 comes back when the menu closes.
            case 100:

                // イベント状態を初期化する
                MainMenu.reset(game);

                game.spriteLayer.reset();
                game.setMenuButton(0);
                game.setHouseButton(5);

                // タブ番号による処理
                if (game.activeTab == 0) {
                    game.setLeftArrowButton(2);
                    game.setRightArrowButton(3);

                    game.drawPetSlots();
                    game.rebuildPageList();

                } else {
                    // Arrow buttons 2 and 3 exist only in page view, so they are removed here.
                    game.spriteLayer.clearItem(2);
                    game.spriteLayer.clearItem(3);
                    game.refreshSlotSprites();

                    ScrollBarView p = game.loadStage(game.activeTab, 0);

                    // カテゴリボタンをリストの上に配置
                    int gridY = p.originY - game.getImageHeight(295)
                            - 10;
                    game.setCategoryButtons(gridY);
                }

                game.setButtonRect(4, 102, 630);
                game.placeLeftOf(4, +5, -5);

                game.resetTouch();

                // If both flags are set, advice 26 wins because it is set last.
                if (game.dataStore.isSet(3)) {
                    game.setAdvice(24);
                }
                if (game.dataStore.isSet(4)) {
                    game.setAdvice(26);
                }

                game.sceneStep++;
                break;

            case 101:
                // Guided mode: flags 0, 4 and 5 are cleared, and the pointer or a wait depends on
                // the current page (currentRow).
                if (game.dataStore.isSet(4)) {
                    game.removeSprite(0);
                    game.removeSprite(4);
                    game.removeSprite(5);
                    // With flag 4 the pointer appears only on row 0, and with flag 3 only on row
                    // 2. On other rows a 40-frame or 30-frame wait runs instead.
                    if (game.currentRow == 0) {
                        game.setPointTarget(game.getPicCenterX(20), game.getPicCenterY(20) + 50);
                    } else if (game.currentRow <= 1) {
                        game.startWait(40);
                    } else {
                        game.startWait(30);
                    }
                } else if (game.dataStore.isSet(3)) {
                    game.removeSprite(0);
                    game.removeSprite(4);
                    game.removeSprite(5);
                    if (game.currentRow == 2) {
                        game.setPointTarget(game.getPicCenterX(20), game.getPicCenterY(20) + 50);
                    } else if (game.currentRow == 0) {
                        game.startWait(40);
                    } else {
                        game.startWait(30);
                    }
                }

                // Close and home both take the move to 300 and clear layers 5 and 0. The break
                // skips the rest of the step.
                if (game.isClosePressed() || game.isHomePressed()) {
                    game.playSe8();
                    game.startPendingMove(300, 0, 4);
                    game.clearLayer5();

                    game.clearLayer0();
                    changed = false;
                    break;
                }

                // The menu runs in step 1000 until it closes, and then step 100 rebuilds the
                // buttons.
                if (game.isMenuPressed()) {
                    MainMenu.showMenu(game, 50);
                    game.sceneStep = 1000;
                    changed = false;
                    break;
                }

                if (game.isViewSwitchAction()) {
                    // ページ表示とタブ表示を切り替える
                    game.playSe8();
                    // Both branches step back to 100 so the new view's buttons get built.
                    // defaultTab keeps the last category chosen, so switching back reopens it.
                    if (game.activeTab == 0) {
                        game.activeTab = game.defaultTab;
                        game.sceneStep--;
                    } else {
                        game.activeTab = 0;
                        game.sceneStep--;
                    }
                    game.clearFrameInput();
                    break;
                }

                if (0 == game.activeTab) {
                    // ページ表示
                    int bk = game.currentRow, pk = game.rowCount;
                    game.dropTabLists();

                    ScrollBarView p = game.loadStage(game.activeTab, 0);

                    if (game.isPrevPageAction()) {
                        // An arrow pushes the list with a velocity of 3.5 * 100 = 350, negative
                        // for the previous page, instead of changing the row directly. The row
                        // change is then picked up from firstRow below.
                        p.velocity = -3.5f * 1 * 100;
                        p.needsRelayout = true;
                    }

                    if (game.isNextPageAction()) {
                        p.velocity = 3.5f * 1 * 100;
                        p.needsRelayout = true;
                    }

                    if (game.isButtonHeldOrFired(2) || game.isButtonHeldOrFired(3)) {
                        p.forceStop = true;
                    }

                    {
                        int oldRow = game.currentRow;
                        p.handleTouchDirected(super.sceneSystem, true);
                        int of = p.pixelOffset;
                        int w = graphics.contentWidth;
                        int h = graphics.contentHeight;
                        // scrollOffset is pixelOffset scaled by contentWidth / contentHeight.
                        // Example: an offset of 640 in a 720x1280 content area gives 360. draw
                        // subtracts this value from every card's x.
                        game.scrollOffset = of * w / h;
                        game.currentRow = p.firstRow;

                        if (game.currentRow != oldRow) {
                            // ページが変わったら選択を解除
                            focusedSlot = -1;
                            game.playSe10();

                            // ドラッグ量リセット
                            p.resetDrag();
                            game.scrollOffset = 0;
                        }
                    }

                    // Taps are ignored while the list is still moving, so a card cannot be picked
                    // in the middle of a scroll.
                    boolean moving = AlbumScene2.hasActiveMotion(p);

                    if (!moving && game.buttonAction == 170) {
                        // 1回目のタップで選択、同じスロットの2回目で決定
                        int slot = game.currentRow * 4 + game.spriteLayer.getCurrent();
                        // Example: row 2 with button 1 gives slot 9. The length check drops taps
                        // on the empty slots of a short last page.
                        if (itemIds.length > slot) {
                            if (focusedSlot != game.spriteLayer.getCurrent()) {
                                game.playSe10();
                                focusedSlot = game.spriteLayer.getCurrent();
                            } else {
                                selectedItem = itemIds[slot];
                                game.sceneStep++;
                            }
                        }
                    }
                } else {
                    ScrollBarView p = game.loadStage(game.activeTab, 0);
                    p.handleTouch(super.sceneSystem);
                    int hit = p.findHitIndex(super.sceneSystem);
                    if (hit >= 0) {
                        // In list view one tap selects the item, with no focus tap as in page
                        // view.
                        selectedItem = p.getValue(hit);
                        game.sceneStep++;
                    }

                    if (game.buttonAction == 660) {
                        game.playSe8();
                        // The button value 295, 298, 297 or 296 maps to tab 1, 2, 3 or 4, and also
                        // becomes defaultTab; any other value leaves the tab as it is. The step is
                        // not changed, so the next frame loads the new tab's list through
                        // loadStage(activeTab, 0).
                        int tabId = game.spriteLayer.getCurrent();
                        AlbumScene2.ignoreValue("tab:" + tabId);
                        if (tabId == 295) {
                            game.defaultTab = 1;
                            game.activeTab = 1;
                        }
                        if (tabId == 298) {
                            game.defaultTab = 2;
                            game.activeTab = 2;
                        }
                        if (tabId == 297) {
                            game.defaultTab = 3;
                            game.activeTab = 3;
                        }
                        if (tabId == 296) {
                            game.defaultTab = 4;
                            game.activeTab = 4;
                        }
                    }
                }
                changed = false;
                break;

            // Guided mode accepts only item 0 under flag 4 and only item 8 under flag 3. Any other
            // pick shows the advice again and returns to step 101.
            case 102: {

                int advice = 0;
                if (game.dataStore.isSet(4)) {
                    if (selectedItem != 0) {
                        advice = 26;
                    }
                } else if (game.dataStore.isSet(3)) {
                    if (selectedItem != 8) {
                        advice = 24;
                    }
                }
                if (advice != 0) {
                    game.setAdvice(advice);
                    game.sceneStep--;
                    changed = false;
                    break;
                }

                int itemId = selectedItem;
                // Three outcomes: an item already placed goes to the removal prompt, an exclusive
                // item whose flagBytes value is 0 returns to 101 with nothing done, and any other
                // item is handed on as pendingItem with the move to 900.
                if (game.placedInGarden[itemId]) {
                    // 配置済みなら片付けの確認へ
                    game.playSe9();
                    game.sceneStep++;
                } else if (game.exclusive[itemId]) {
                    if (game.flagBytes[itemId] == 0) {
                        game.sceneStep--;
                    } else {
                        game.playSe8();
                        game.pendingItem = itemId;

                        game.startPendingMove(900, 0, 4);

                        // 戻ったときに状態を引き継ぐ
                        game.placingFromShelf = true;
                    }
                } else {
                    game.playSe8();
                    game.pendingItem = itemId;

                    game.startPendingMove(900, 0, 4);

                    // 戻ったときに状態を引き継ぐ
                    game.placingFromShelf = true;
                }
                changed = false;
                break;
            }

            case 103:
                // The dialog is opened once here, and step 104 then polls it on every frame.
                game.openYesNo(
                        game.formatText(
                                "セットしてある%%r【%s】を%%rかたづけますか？",
                                new Object[] {game.itemDisplayNames[selectedItem]}),
                        -20);

                game.sceneStep++;
                break;

            case 104:
                // Waits until the stage window closes. Only the result from isYesAnswered releases the
                // item.
                if (game.yesNoOpen == false) {
                    if (game.isYesAnswered() == true) {
                        // 片付けて保存
                        game.playSound(5);
                        int itemId = selectedItem;
                        {
                            game.removeItemFromGarden(itemId);

                            // placedInGarden is not saved (markPlacedItems reads it back from the garden),
                            // so clearing it after the save loses nothing.
                            game.saveGame(false);
                            game.placedInGarden[itemId] = false;
                        }
                    } else {
                        game.playSe1();
                    }
                    // Either answer returns to step 101, not 100, so the view and its buttons stay
                    // as they were.
                    game.sceneStep = 101;
                }
                changed = false;
                break;

            case 1000:
                // The menu's own result is returned as changed while it runs.
                changed = MainMenu.stepMenu(game);

                if (MainMenu.isOpen(game) == false) {
                    game.sceneStep = 100;
                }
                break;

            default:
                changed = false;
                break;
        }
        return changed;
    }

    /**
     * Draws the tiled background and the title, then either the category list or the three-page
     * card strip with its description panel and page counter.
     */
    final void draw() {
        // タイル背景
        game.drawTiledBitmap(323);

        // タイトル画像
        {
            int posY = -graphics.letterboxY + 3;
            game.drawCenteredImage(
                    game.getImage(329),
                    posY, 0);
        }

        ScrollBarView p = game.loadStage(game.activeTab, 0);

        // List mode: only rows that isItemVisible accepts are drawn, each clipped to its own cell
        // by setClipRect.
        if (game.activeTab != 0) {
            // Until loadStage returns a list, only the background and the title are drawn.
            if (p == null) {
                return;
            }
            p.drawScrollBarIfNeeded();
            p.clipToList();

            for (int i = 0; i < p.itemCount; i++) {
                if (p.isItemVisible(i)) {

                    Rect cell = p.getItemRect(i, false);
                    if (cell == null) {
                        continue;
                    }

                    int x = cell.left;
                    int y = cell.top;
                    int w = cell.width();
                    int h = cell.height();
                    int my = y + h / 2;

                    int itemId = p.getValue(i);

                    boolean dimmed = false;

                    // 所持していない未配置のアイテムは暗く表示
                    if (game.exclusive[itemId]) {
                        // The pushed color scale is popped at the end of this row only through
                        // dimmed, so a continue added after this point would leave it pushed.
                        if (game.hasItem(itemId) == false && game.placedInGarden[itemId] == false) {
                            dimmed = true;
                            graphics.setColorScaleAndPush(0.5f, 0.5f, 0.5f);
                        }
                    }

                    graphics.setClipRect(x, y, w, h);

                    // 文字情報
                    {
                        graphics.setTextSize(30);
                        if (p.cellValid[i]) {
                            graphics.setColorRgb(0, 0, 0);
                        } else {
                            graphics.setColorRgb(128, 128, 128);
                        }
                        String str = game.itemDisplayNames[itemId];
                        graphics.drawText(str, x + 140, my, 2);
                    }

                    // アイコン
                    {
                        String imageName = game.itemImageNames[itemId];
                        CachedBitmap bmp = game.getItemIcon(imageName);
                        if (bmp != null) {
                            int iconX = x + 80;
                            // Food icons move 15 pixels left and are drawn at two thirds of their
                            // size; other icons are drawn at half size. Example: a 120x90 food
                            // icon is drawn 80x60.
                            if (game.isFood(itemId)) {
                                iconX -= 15;
                            }

                            int width = bmp.imageWidth / 2, height = bmp.imageHeight / 2;
                            if (game.isFood(itemId)) {
                                width = bmp.imageWidth * 2 / 3;
                                height = bmp.imageHeight * 2 / 3;
                            }
                            graphics.drawSpriteRect(
                                    bmp, iconX, my, width, height,
                                    3);
                        }
                    }

                    if (!game.isFood(itemId)) {
                        // 状態を表す画像
                        {
                            graphics.drawSpriteNatural(
                                    game.getSizeMark(itemId),
                                    x,
                                    y,
                                    0);
                        }
                    }

                    // The stock count sits 20 pixels in from the cell's right edge and is drawn
                    // only for exclusive items. The placed mark sits 45 pixels in.
                    int dispLeft = x + w - 20;
                    if (game.exclusive[itemId]) {
                        game.drawStockCount(game.flagBytes[itemId], dispLeft, my);
                    }

                    // 配置済みの印
                    if (game.placedInGarden[itemId] == true) {
                        CachedBitmap bmp = game.getImage(75);
                        int width = bmp.imageWidth / 2, height = bmp.imageHeight / 2;
                        graphics.drawSpriteRect(
                                bmp, x + w - 45, my, width, height,
                                3);
                    }

                    if (true == dimmed) {
                        graphics.popColor();
                    }
                }
            }
            // Undoes the per-cell clip before the sprite layer is drawn, so buttons are not cut to
            // the last cell.
            graphics.restoreFullView();
            game.spriteLayer.drawLayerItems(0);
        } else {
            if (p == null) {
                return;
            }

            // 前後のページも含めて描画する
            for (int i = -4; i < 8; i++) {
                int position = game.currentRow * 4 + i;
                // ページ数
                int pageCount = game.rowCount;
                // floorMod wraps the slot index around all pages, so the first and last pages join
                // up. Example: currentRow 0, i=-1, 3 pages gives 11.
                int slot = CommonUtils.floorMod(position, pageCount * 4);
                if (slot < 0) {
                    continue;
                }
                // The last page may be short, and its empty slots hold no item. Example: 9 items
                // over 3 pages leave slots 9 to 11 empty.
                if (itemIds.length <= slot) {
                    continue;
                }

                int itemId = itemIds[slot];

                // column is the slot within a page (0 to 3). pageOffset is -1, 0 or 1 for the
                // previous, current and next page.
                int column = (i + 4) % 4;
                int pageOffset = (i + 4) / 4 - 1;

                int iw = game.getImageWidth(78);
                int ih = game.getImageHeight(78);

                int px = AlbumScene2.cardPositions[column][0];
                int py = AlbumScene2.cardPositions[column][1];
                // Example: i = 5 gives column 1 and pageOffset 1, so the card sits one content
                // width right of slot 1 on the current page, then shifted left by scrollOffset.
                px += pageOffset * graphics.contentWidth - game.scrollOffset;

                {
                    // Cards lying fully right of the view or fully left of the letterbox edge are
                    // skipped.
                    if (graphics.getViewWidth() < px) {
                        continue;
                    }
                    if (px + iw < -graphics.letterboxX) {
                        continue;
                    }
                }

                boolean dimmed = false;

                // 所持していない未配置のアイテムは暗く表示
                if (game.exclusive[itemId]) {
                    // A dimmed card must restore the color scale at the end of the loop body, and
                    // no continue follows this point.
                    if (game.hasItem(itemId) == false && game.placedInGarden[itemId] == false) {
                        dimmed = true;
                        graphics.setColorScaleRgb(0.5f, 0.5f, 0.5f);
                    }
                }

                // mx and my give the panel's center. The icon and the placed mark are both drawn
                // 30 pixels below it.
                int mx = px + iw / 2, my = py + ih / 2;

                // パネル
                graphics.drawSpriteNatural(
                        game.getImage(78),
                        px,
                        py,
                        0);
                {
                    // アイテムの画像
                    graphics.drawSpriteNatural(
                            game.getItemIcon(game.itemImageNames[itemId]),
                            mx,
                            my + 30,
                            3);

                    // すでに配置済み
                    if (game.placedInGarden[itemId] == true) {
                        graphics.drawSpriteNatural(
                                game.getImage(75),
                                mx,
                                my + 30,
                                3);
                    }

                    if (!game.isFood(itemId)) {
                        // 状態を表す画像
                        {
                            graphics.drawSpriteNatural(
                                    game.getSizeMark(itemId),
                                    px + 21,
                                    py + 80,
                                    0);
                        }
                    }

                    game.setSmallFont();

                    graphics.setBlack();
                    // 文字
                    String str = game.itemDisplayNames[itemId];
                    graphics.drawText(
                            str, mx, py + 52, 3);

                    if (game.exclusive[itemId]) {
                        game.drawCount(game.flagBytes[itemId], px + 190, py + 270);
                    }
                }

                if (dimmed) {
                    // 色
                    graphics.restoreColorScale();
                }
            }

            // 説明文
            {
                // The width of image 346 only serves to work out the centered left edge. The
                // height read into posY is then replaced by the fixed 726.
                int posX = game.getImageWidth(346);
                int posY = game.getImageHeight(346);
                posX = game.centeredLeft(posX);
                posY = 726;

                graphics.drawSpriteNatural(
                        game.getImage(346),
                        posX,
                        posY,
                        0);

                String str = game.getDefaultShopMessage();
                // focusedSlot is only 0 to 3 after a tap on a slot that exists, so descSlot stays inside
                // itemIds.
                if (focusedSlot >= 0) {
                    int descSlot = game.currentRow * 4 + focusedSlot;
                    int descItem = itemIds[descSlot];
                    str = game.itemDescriptions[descItem][1];
                }

                game.setSmallFont();

                graphics.setBlack();
                posX += 70;
                // Text starts 70 pixels right of the panel's left edge and one text height plus 45
                // below its top.
                posY += graphics.getTextHeight() + 45;

                int lineSize = 60;

                // When Japanese is not chosen, the text starts 4 pixels higher.
                if (game.isJapaneseChosen() == false) {
                    posY -= 4;
                }
                // 改行が2つ以上なら行間を詰める
                int breakCount = CommonUtils.countOccurrences(str, "%r");
                // Example: a description with two %r breaks starts 10 pixels higher, and its lines
                // are 45 pixels apart instead of 60.
                if (2 <= breakCount) {
                    posY -= 10;
                    lineSize = 45;
                }
                super.sceneSystem.drawWrappedText(
                        graphics,
                        str,
                        posX,
                        posY,
                        lineSize,
                        8);
                if (focusedSlot >= 0) {
                    // The focus frame appears only while scrollOffset is 0, so it is hidden during
                    // a drag.
                    if (game.scrollOffset == 0) {
                        game.drawCardFrame(focusedSlot);
                    }
                }
            }

            // ページ
            game.drawStatusBar(game.currentRow + 1, game.rowCount);

            game.spriteLayer.drawLayerItems(0);
        }
    }

    private static ShopBuyScene instance;

    /**
     * ページ表示用のリストを作成する。 所持しているか状態値のあるアイテムを4件ずつのページに分ける。
     *
     * @return 選択値 = ページ番号 の ScrollBarView
     */
    final ScrollBarView createItemPage() {
        // 表示するアイテムを列挙
        int cnt = 0;
        // Two passes use the same test: the count sizes items exactly, and the second pass fills
        // it in itemList order.
        for (int i = 0; i < game.itemTotal; i++) {
            int idx = game.itemList[i];
            if (game.exclusive[idx] || game.flagBytes[idx] != 0) {
                cnt++;
            }
        }

        int[] items = new int[cnt];
        int j = 0;
        for (int i = 0; i < game.itemTotal; i++) {
            int idx = game.itemList[i];
            if (game.exclusive[idx] || game.flagBytes[idx] != 0) {
                items[j++] = idx;
            }
        }
        // A new itemIds makes the old page position meaningless, so the row, the focus and the
        // offset are reset with it.
        itemIds = items;

        game.scrollOffset = 0;
        game.currentRow = 0;
        focusedSlot = -1;
        // Rounds up: 9 items give 3 pages, the last holding one card, and no items give 0 pages.
        game.rowCount = (itemIds.length + 3) / 4;

        // 1画面1ページのスクロールリスト生成
        ScrollBarView p = new ScrollBarView(game, game.rowCount, 1);
        // There is one cell per page, as large as the content area and placed at the letterbox
        // corner, so each page fills the screen.
        p.setOrigin(-graphics.letterboxX, -graphics.letterboxY);
        p.setCellSize(graphics.contentWidth, graphics.contentHeight);
        p.setGrid(1, 1);
        p.lastOffset = 1;
        p.setGap(0, 0);
        p.layoutMode = 1;

        for (int n = 0; n < game.rowCount; n++) {
            int id = p.addItem("");
            p.setValue(id, n);
        }

        p.nextHighlight = true;
        p.friction = 1.0f;
        p.stopThreshold = 32.0f;
        p.snapStep = 31;
        p.dragScale = game.scale;
        // Paging past the last page wraps round to the first, in line with the floorMod slot
        // wrapping in draw.
        p.wrapAround = true;
        p.attach();
        // Focus starts on currentRow, which was just set to 0.
        p.setFocusIndex(game.currentRow);
        return p;
    }
}
