/*
 * Runs the shop screen: it builds the list of items on sale, steps a purchase state machine one
 * frame at a time, and draws either a paged card view or a per-category scrolling list. The single
 * controller is reused and re-attached to whichever AlbumScene2 asks for it. All screen state
 * lives on the shared `game` object: `sceneStep` picks the state, and `shopIndices`, `currentRow`,
 * `activeTab`, `focusIndex`, `selectedIndex` and `scrollOffset` pass data between runStep and
 * drawItemList. State 0 must run first, because it fills `shopIndices`, which the card view, the
 * selection code and buildCategoryList all index into. Tab 0 is the card view with four cards per
 * page, and tabs 1 to 4 are item lists filtered by category.
 */
package jp.co.cymevan.spoonpetatsume;

import android.graphics.Rect;
import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;

public final class ShopController extends ScreenBase {

    /**
     * Lazily created single controller, shared by every caller of getInstance.
     */
    private static ShopController instance;

    private ShopController() {}

    /**
     * Creates the controller on the first call only, but calls attach on every call, so the
     * returned instance works against the album passed in most recently.
     */
    static ShopController getInstance(AlbumScene2 album) {
        if (instance == null) {
            instance = new ShopController();
        }
        instance.attach(album);
        return instance;
    }

    /**
     * An item with itemCategory zero or negative is always on offer; any other item is on offer
     * only when game.rollChance() returns true for this call.
     */
    private boolean isAvailable(int i) {
        return game.itemCategory[i] <= 0 || game.rollChance();
    }

    /**
     * Builds the list for category tab tabIdx in two passes over the item arrays: the first pass
     * counts the matches to size the ScrollBarView, and the second adds one slot per match. An
     * item matches when it is visible, available, and its cellOffsetY value falls in the tab. Each
     * slot's value is the game item index i, which is what getValue returns in runStep and
     * drawItemList.
     */
    final ScrollBarView buildItemList(int tabIdx) {
        int count = 0;
        for (int i = 0; i < game.cellOffsetY.length; i++) {
            if (game.isNekoVisible(i) && isAvailable(i)) {
                int v = game.cellOffsetY[i];
                boolean matches = game.isInTab(v, tabIdx);
                if (matches) count++;
            }
        }
        ScrollBarView ps = new ScrollBarView(game, count, 1);
        // Six rows of one column, 12 by 8 pixel gaps, and 510 by 96 pixel cells.
        ps.setGrid(6, 1);
        ps.setGap(12, 8);
        ps.setCellSize(510, 96);
        int rowWidth = ps.getRowWidth();
        // The row width plus a 60 pixel margin is centred horizontally, and the list starts at y
        // 246.
        ps.setOrigin(graphics.centerX(rowWidth + 60), 246);
        ps.lastOffset = 0;
        ps.layoutMode = 0;
        for (int i = 0; i < game.cellOffsetY.length; i++) {
            if (game.isNekoVisible(i) && isAvailable(i)) {
                int v = game.cellOffsetY[i];
                boolean matches = game.isInTab(v, tabIdx);
                if (matches) {
                    // addItem returns the new slot, and setValue links that slot to item index i.
                    ps.setValue(ps.addItem(""), i);
                }
            }
        }
        ps.nextHighlight = true;
        ps.keepFocus = true;
        ps.attach();
        // Focus starts on the first slot, so a freshly built list always opens at its top.
        ps.setFocusIndex(0);
        ps.minThumb = 60;
        ps.friction = 0.93f;
        return ps;
    }

    /**
     * Advances the shop by one step of the game.sceneStep state machine. Branches that return
     * directly give their own value. Those that break return `result`, which only state 1000 sets,
     * so they return false otherwise. State 101 returns keepRedraw, which stays true only when the
     * view is toggled.
     */
    final boolean runStep() {
        boolean keepRedraw = true;
        boolean result = false;
        switch (this.game.sceneStep) {
            // State 0 runs once on entry: it starts the music, drops old tab lists, and collects
            // the on-sale items into shopIndices.
            case 0:
                this.game.playBgm(2);
                this.game.dropTabLists();
                this.game.clearLayer0();
                {
                    int cnt = 0;
                    for (int i = 0; i < this.game.cellOffsetY.length; i++) {
                        if (this.game.isNekoVisible(i) && isAvailable(i)) {
                            cnt++;
                        }
                    }
                    // shopIndices maps card positions to item indices. Card slot s on page r is
                    // entry r*4+s.
                    this.game.shopIndices = new int[cnt];
                    cnt = 0;
                    for (int i = 0; i < this.game.cellOffsetY.length; i++) {
                        if (this.game.isNekoVisible(i) && isAvailable(i)) {
                            this.game.shopIndices[cnt++] = i;
                        }
                    }
                }
                // Opens on page 0 of the card view with no card focused (focusIndex -1).
                // defaultTab 1 makes the first view toggle go to the first category.
                this.game.currentRow = 0;
                this.game.activeTab = 0;
                this.game.defaultTab = 1;
                this.game.scrollOffset = 0;
                this.game.focusIndex = -1;
                this.game.sceneStep = 100;
                return true;
            // State 100 rebuilds the buttons and sprites for the current tab. It is re-entered
            // after every tab change, dialog, purchase and menu close.
            case 100:
                this.game.screenFade.setFade(0, 0, 64);
                MainMenu.reset(this.game);
                this.game.spriteLayer.reset();
                this.game.setMenuButton(0);
                this.game.setHouseButton(5);
                // The card view gets page arrows on buttons 2 and 3. A category view removes them
                // and places the category buttons above the list: sy is the list's originY minus
                // the height of image 295 minus 10, so an origin of 246 and a 60 pixel image give
                // 176.
                if (this.game.activeTab == 0) {
                    this.game.setLeftArrowButton(2);
                    this.game.setRightArrowButton(3);
                    this.game.drawPetSlots();
                    this.game.rebuildPageList();
                } else {
                    this.game.removeSprite(2);
                    this.game.removeSprite(3);
                    this.game.refreshSlotSprites();
                    int y = this.game.loadStage(this.game.activeTab, 0).originY;
                    int sy = (y - this.game.getImageHeight(295)) - 10;
                    this.game.setCategoryButtons(sy);
                }
                // The button for action 250 is placed at the top of the visible area, 10 pixels
                // below the letterbox edge, only when no timer is set.
                if (!OptionMenu.isTimerSet(this.game)) {
                    int yo = -graphics.letterboxY + 10;
                    this.game.placeButton(10, 103, 0, yo, 250);
                    this.game.placeRightOf(10, 0, 5);
                }
                // Button 4 goes at y 630, to the left of button 5 and offset by -5.
                this.game.setButtonRect(4, 102, 630);
                this.game.placeLeftOf(4, 5, -5);
                this.game.resetTouch();
                // While dataStore flag 2 is set, sprites 0, 5, 4 and 10 are disabled and advice 22
                // is shown. Once item 8 is owned, flag 2 is replaced by flag 3 and advice 23 is
                // shown.
                if (this.game.dataStore.isSet(2)) {
                    this.game.spriteLayer.active[0] = false;
                    this.game.spriteLayer.active[5] = false;
                    this.game.spriteLayer.active[4] = false;
                    this.game.spriteLayer.active[10] = false;
                    this.game.setAdvice(22);
                    if (this.game.hasItem(8)) {
                        this.game.dataStore.clear(2);
                        this.game.dataStore.set(3);
                        this.game.setAdvice(23);
                    }
                }
                // Under flag 3 only sprite 0 is re-enabled, and the other three stay off.
                if (this.game.dataStore.isSet(3)) {
                    this.game.spriteLayer.active[0] = true;
                    this.game.spriteLayer.active[5] = false;
                    this.game.spriteLayer.active[4] = false;
                    this.game.spriteLayer.active[10] = false;
                }
                // Clears keys pressed before the rebuild so they do not act in state 101.
                this.game.gameSystem.pressedKeys = 0;
                this.game.sceneStep++;
                return true;
            // State 101 handles input each frame. The first part only sets the pointer hint or the
            // wait timer from the dataStore flags and the current page.
            case 101:
                if (this.game.dataStore.isSet(3)) {
                    this.game.setPointTarget(this.game.getPicCenterX(0), this.game.getPicCenterY(0));
                } else if (this.game.dataStore.isSet(2)) {
                    // Under flag 2 the hint points at picture 21, 50 pixels lower, on page 2.
                    // Other pages start a wait of 30 frames below page 2, 40 below page 10, and 30
                    // beyond that.
                    if (this.game.currentRow == 2) {
                        this.game.setPointTarget(this.game.getPicCenterX(21), this.game.getPicCenterY(21) + 50);
                    } else if (this.game.currentRow < 2) {
                        this.game.startWait(30);
                    } else if (this.game.currentRow < 10) {
                        this.game.startWait(40);
                    } else {
                        this.game.startWait(30);
                    }
                } else {
                    this.game.waitStarted = false;
                }
                // Close or home leaves the shop only when neither flag 2 nor flag 3 is set.
                // Leaving starts a pending move to 300, while button action 250 moves to 4000
                // instead.
                boolean outFlag = (this.game.isClosePressed() || this.game.isHomePressed()) ? true : false;
                if ((this.game.dataStore.isSet(2) || this.game.dataStore.isSet(3)) ? false : outFlag) {
                    this.game.playSe8();
                    this.game.startPendingMove(300, 0, 4);
                    this.game.clearLayer5();
                    this.game.clearLayer0();
                    keepRedraw = false;
                } else if (this.game.buttonAction == 250) {
                    this.game.playSe8();
                    this.game.startPendingMove(4000, 0, 4);
                    this.game.clearLayer5();
                    this.game.clearLayer0();
                    keepRedraw = false;
                } else if (this.game.isMenuPressed()) {
                    // The menu takes over in state 1000, which returns to state 100 once MainMenu
                    // reports it closed.
                    MainMenu.showMenu(this.game, 30);
                    this.game.sceneStep = 1000;
                    keepRedraw = false;
                } else if (this.game.isViewSwitchAction()) {
                    this.game.playSe8();
                    if (this.game.activeTab == 0) {
                        this.game.activeTab = this.game.defaultTab;
                        this.game.sceneStep = 100;
                    } else {
                        this.game.activeTab = 0;
                        this.game.sceneStep = 100;
                    }
                    this.game.clearFrameInput();
                } else {
                    // Card view paging: the scroller for tab 0 is fetched after the tab lists are
                    // dropped.
                    if (this.game.activeTab == 0) {
                        int oldRow = this.game.currentRow;
                        int oldRowCount = this.game.rowCount;
                        this.game.dropTabLists();
                        int rowBefore = this.game.currentRow;
                        ScrollBarView ps = this.game.loadStage(this.game.activeTab, 0);

                        // The previous and next page actions fling the scroller at -350 or 350 and
                        // ask it to relayout.
                        if (this.game.isPrevPageAction()) {
                            ps.velocity = -350.0f;
                            ps.needsRelayout = true;
                        }
                        if (this.game.isNextPageAction()) {
                            ps.velocity = 350.0f;
                            ps.needsRelayout = true;
                        }

                        // Holding or firing arrow button 2 or 3 stops the scroller in place.
                        if (this.game.isButtonHeldOrFired(2) || this.game.isButtonHeldOrFired(3)) {
                            ps.forceStop = true;
                        }

                        ps.handleTouchDirected(sceneSystem, true);
                        // Scales the scroller's pixel offset by contentWidth/contentHeight into a
                        // horizontal card shift used by drawItemList. The multiplication happens
                        // first, so an offset of 100 with a 720 by 1280 content area gives
                        // 72000/1280 = 56.
                        this.game.scrollOffset = ps.pixelOffset * graphics.contentWidth / graphics.contentHeight;
                        this.game.currentRow = ps.firstRow;
                        // rowBefore holds the row read before the touch is handled. If the
                        // scroller's first row differs from it, the page has changed: focus is
                        // dropped and the drag and offset are reset so the new page starts
                        // aligned.
                        if (this.game.currentRow != rowBefore) {
                            this.game.focusIndex = -1;
                            this.game.playSe1();
                            ps.resetDrag();
                            this.game.scrollOffset = 0;
                        }
                        // Card taps count only once the scroller has no motion. The first tap on a
                        // card focuses it and the second tap on the same card selects it. The
                        // bound check skips empty slots on a partial last page: with 10 items,
                        // slot 2 of page 2 would be entry 10 and is ignored.
                        if (!AlbumScene2.hasActiveMotion(ps)) {
                            if (this.game.buttonAction == 170) {
                                int idx = this.game.spriteLayer.getCurrent();
                                if (this.game.shopIndices.length > this.game.currentRow * 4 + idx) {
                                    if (this.game.focusIndex != idx) {
                                        this.game.focusIndex = idx;
                                        this.game.playSe1();
                                    } else {
                                        this.game.selectedIndex = this.game.shopIndices[(this.game.currentRow * 4) + this.game.focusIndex];
                                        this.game.sceneStep = 110;
                                    }
                                }
                            }
                        }
                    } else {
                        // Category view: a hit on a row selects the item index stored in that
                        // slot.
                        ScrollBarView ps = this.game.loadStage(this.game.activeTab, 0);
                        ps.handleTouch(sceneSystem);
                        int hit = ps.findHitIndex(sceneSystem);
                        if (hit >= 0) {
                            this.game.selectedIndex = ps.getValue(hit);
                            this.game.sceneStep = 110;
                        }
                        // Button action 660 maps the current sprite id to a tab: 295 to 1, 298 to
                        // 2, 297 to 3 and 296 to 4. It also sets defaultTab, so the view toggle
                        // comes back to that category. Any other id leaves both tabs as they were.
                        if (this.game.buttonAction == 660) {
                            this.game.playSe8();
                            int tab = this.game.spriteLayer.getCurrent();
                            AlbumScene2.ignoreValue("tab:" + tab);
                            if (tab == 295) {
                                this.game.defaultTab = 1;
                                this.game.activeTab = 1;
                            }
                            if (tab == 298) {
                                this.game.defaultTab = 2;
                                this.game.activeTab = 2;
                            }
                            if (tab == 297) {
                                this.game.defaultTab = 3;
                                this.game.activeTab = 3;
                            }
                            if (tab == 296) {
                                this.game.defaultTab = 4;
                                this.game.activeTab = 4;
                            }
                        }
                    }
                    keepRedraw = false;
                }
                return keepRedraw;
            // State 110 checks whether the selection may be bought, and any refusal returns to
            // state 101. Under flag 2 only item type 8 passes, and under flag 3 nothing passes.
            case 110:
                if (this.game.dataStore.isSet(2) && this.game.cellOffsetY[this.game.selectedIndex] != 8) {
                    this.game.setAdvice(22);
                    this.game.sceneStep = 101;
                    break;
                }
                if (this.game.dataStore.isSet(3)) {
                    this.game.setAdvice(23);
                    this.game.sceneStep = 101;
                    break;
                }
                // A flag byte of 100 blocks the purchase, and so does a nonzero flag byte whose
                // sum with the rank level exceeds 99: 90 plus 10 is 100 and is refused, while a
                // flag byte of 0 always passes this check.
                if (this.game.flagBytes[this.game.cellOffsetY[this.game.selectedIndex]] == 100) {
                    this.game.sceneStep = 101;
                    break;
                } else if (this.game.flagBytes[this.game.cellOffsetY[this.game.selectedIndex]] != 0 && this.game.flagBytes[this.game.cellOffsetY[this.game.selectedIndex]] + this.game.nekoRankLevel[this.game.selectedIndex] > 99) {
                    this.game.sceneStep = 101;
                    break;
                } else {
                    this.game.sceneStep++;
                    return true;
                }
            // State 111 plays a sound, opens a yes/no dialog with text formatted around the item's
            // display name at offset -20, and moves to state 112.
            case 111:
                this.game.playSe9();
                this.game.openYesNo(this.game.formatText("\u3010%s\u3011\u3092%%r\u8cfc\u5165\u3057\u307e\u3059\u304b\uff1f", new Object[]{this.game.itemDisplayNames[this.game.cellOffsetY[this.game.selectedIndex]]}), -20);
                this.game.sceneStep++;
                break;
            // State 112 waits for the dialog to close. It sets state 100 first, so a refusal, a
            // lack of funds and most purchases all go back to the rebuild. Only a rank 0 grant
            // changes the next state to 200.
            case 112:
                if (!this.game.yesNoOpen) {
                    this.game.sceneStep = 100;
                    if (this.game.isYesAnswered()) {
                        int price;
                        // The price is picXs for both kinds of item. isNekoLocked decides the
                        // currency: hasEnoughGold and addPoints when locked, hasSilver and
                        // addSilver otherwise.
                        if (this.game.isNekoLocked[this.game.selectedIndex]) {
                            price = this.game.picXs[this.game.selectedIndex];
                        } else {
                            price = this.game.picXs[this.game.selectedIndex];
                        }
                        // When funds are short, a sound plays and a localized system message is
                        // shown for the currency that was checked. Nothing is deducted.
                        if (this.game.isNekoLocked[this.game.selectedIndex] ? !this.game.hasEnoughGold(price) : !this.game.hasSilver(price)) {
                            this.game.playSe9();
                            if (this.game.isNekoLocked[this.game.selectedIndex]) {
                                this.game.setSystemMessage(this.game.localize("\u3010\u91d1\u30b9\u30d7\u30fc\u30f3\u3011\u304c\u8db3\u308a\u307e\u305b\u3093..."));
                                break;
                            } else {
                                this.game.setSystemMessage(this.game.localize("\u3010\u30b9\u30d7\u30fc\u30f3\u3011\u304c\u8db3\u308a\u307e\u305b\u3093..."));
                                break;
                            }
                        } else {
                            int price2;
                            int k = this.game.selectedIndex;
                            if (this.game.isNekoLocked[k]) {
                                price = this.game.picXs[k];
                                // The price is deducted before the grant is applied.
                                this.game.addPoints(-price);
                            } else {
                                price2 = this.game.picXs[k];
                                this.game.addSilver(-price2);
                            }
                            int rank = this.game.getNekoRank(k);
                            // Rank 0 grants the item itself and leads to the fade sequence at
                            // state 200. Rank 1 grants currency, where a level of 100 or more goes
                            // through addSilver and a smaller one through addPoints. Any other rank
                            // adds the level to the item's flag byte.
                            if (rank == 0) {
                                this.game.setItem(this.game.cellOffsetY[k]);
                            } else if (rank == 1) {
                                if (100 <= this.game.nekoRankLevel[k]) {
                                    price = this.game.nekoRankLevel[k];
                                    this.game.addSilver(price);
                                } else {
                                    price = this.game.nekoRankLevel[k];
                                    this.game.addPoints(price);
                                }
                            } else {
                                price = this.game.cellOffsetY[k];
                                price2 = this.game.nekoRankLevel[k];
                                this.game.addStock(price, price2);
                            }
                            // Saves only after both the deduction and the grant are applied.
                            this.game.saveGame(false);
                            // Only a rank 0 grant moves on to the stamp animation.
                            if (this.game.getNekoRank(this.game.selectedIndex) == 0) {
                                this.game.sceneStep = 200;
                            }
                            this.game.waitStarted = false;
                            this.game.playSound(6);
                            break;
                        }
                    } else {
                        // A "no" answer only resets the wait timer before the rebuild in state
                        // 100.
                        this.game.resetWaitTimer();
                    }
                }
                break;
            // State 200 starts the stamp on image 104. It uses scales 1.7 and 1.0 over the larger
            // cards of the card view, and 1.0 and 0.5 over list rows.
            case 200:
                if (this.game.activeTab == 0) {
                    this.game.startStamp(104, 1.7f, 1.0f);
                } else {
                    this.game.startStamp(104, 1.0f, 0.5f);
                }
                this.game.playSe22();
                this.game.sceneStep++;
                return true;
            // Steps the stamp each frame. Once it stops falling, a system message formatted with
            // the item's display name is shown.
            case 201:
                this.game.stepStamp();
                if (!this.game.isStampFalling()) {
                    this.game.playSe9();
                    this.game.setSystemMessage(this.game.formatText("\u3010%s\u3011\u3092%%r\u8cfc\u5165\u3057\u307e\u3057\u305f\uff01", new Object[]{this.game.itemDisplayNames[this.game.cellOffsetY[this.game.selectedIndex]]}));
                    this.game.sceneStep++;
                }
                break;
            // After the message closes, a purchase made under flag 2 switches it to flag 3, as
            // state 100 does, and re-enables sprite 0 before the rebuild.
            case 202:
                if (!this.game.messageOpen) {
                    if (this.game.dataStore.isSet(2)) {
                        this.game.dataStore.clear(2);
                        this.game.dataStore.set(3);
                        this.game.setAdvice(23);
                        this.game.spriteLayer.active[0] = true;
                    }
                    this.game.sceneStep = 100;
                    break;
                }
                break;
            // While the menu is open, its step result is what runStep returns.
            case 1000:
                result = MainMenu.stepMenu(this.game);
                if (!MainMenu.isOpen(this.game)) {
                    this.game.sceneStep = 100;
                }
                break;
        }

        return result;
    }

    /**
     * Draws the tiled background and the header image 106, centred plus 45 pixels at the top edge
     * of the letterbox. It then draws the view for the active tab, and finally the coin counters
     * and layer 0 for both views.
     */
    final void drawItemList() {
        this.game.drawTiledBitmap(107);
        int w = this.game.getImageWidth(106);
        int x = graphics.centerX(w) + 45;
        int y = -graphics.letterboxY;
        graphics.drawSpriteNatural(this.game.getImage(106), x, y, 0);

        // Every frame draws from whatever loadStage returns for the active tab, and a null list
        // draws nothing for that view.
        ScrollBarView ps = this.game.loadStage(this.game.activeTab, 0);
        if (this.game.activeTab != 0) {
            if (ps != null) {
                ps.drawScrollBarIfNeeded();
                ps.clipToList();
                // Each visible row is clipped to its own cell. The text is black when cellValid is
                // set for the slot and grey otherwise.
                for (int slot = 0; slot < ps.itemCount; slot++) {
                    if (ps.isItemVisible(slot)) {
                        Rect cell = ps.getItemRect(slot, false);
                        if (cell != null) {
                            int cellX = cell.left;
                            int cellY = cell.top;
                            int cellW = cell.width();
                            int cellH = cell.height();
                            int midY = cellY + cellH / 2;
                            int itemId = ps.getValue(slot);
                            int species = this.game.cellOffsetY[itemId];
                            graphics.setClipRect(cellX, cellY, cellW, cellH);
                            graphics.setTextSize(26);
                            if (ps.cellValid[slot]) {
                                graphics.setColorRgb(0, 0, 0);
                            } else {
                                graphics.setColorRgb(128, 128, 128);
                            }
                            // The name starts 140 pixels into the cell, centred vertically. The
                            // icon is centred 80 pixels in, or 65 for food, and drawn at half
                            // size, or two thirds for food: a 120 by 90 icon becomes 60 by 45, or
                            // 80 by 60 for food.
                            int nameX = cellX + 140;
                            graphics.drawText(this.game.itemDisplayNames[species], (float) nameX, (float) midY, 2);
                            CachedBitmap img = this.game.getItemIcon(this.game.itemImageNames[species]);
                            if (img != null) {
                                int ix = cellX + 80;
                                if (this.game.isFood(species)) {
                                    ix -= 15;
                                }
                                int iw = img.imageWidth / 2;
                                int ih = img.imageHeight / 2;
                                if (this.game.isFood(species)) {
                                    iw = (img.imageWidth * 2) / 3;
                                    ih = (img.imageHeight * 2) / 3;
                                }
                                graphics.drawSpriteRect(img, ix, midY, iw, ih, 3);
                            }
                            // Non-food items get a size mark at the cell's top-left corner.
                            if (!this.game.isFood(species)) {
                                graphics.drawSpriteNatural(this.game.getSizeMark(species), cellX, cellY, 0);
                            }
                            // The price ends 10 pixels inside the right edge, in gold or silver
                            // style depending on isNekoLocked.
                            int priceX = (cellX + cellW) - 10;
                            if (this.game.isNekoLocked[itemId]) {
                                this.game.drawSmallGoldPrice(this.game.picXs[itemId], (float) priceX, (float) midY, 6);
                            } else {
                                this.game.drawSmallSilverPrice(this.game.picXs[itemId], (float) priceX, (float) midY, 6);
                            }
                            // The same marker logic as the card view, drawn 45 pixels from the
                            // right edge. A falling stamp lands on the selected item. Otherwise
                            // image 104 is shown at half size for a flag byte of 100, or for an
                            // owned item whose flag byte plus rank level exceeds 99.
                            if (this.game.selectedIndex == itemId && this.game.isStampFalling()) {
                                this.game.landStampAt((cellX + cellW) - 45, midY);
                            } else if (this.game.flagBytes[species] == 100) {
                                CachedBitmap btn = this.game.getImage(104);
                                int bw = btn.imageWidth / 2;
                                int bh = btn.imageHeight / 2;
                                graphics.drawSpriteRect(btn, (cellX + cellW) - 45, midY, bw, bh, 3);
                            } else if (this.game.hasItem(species) && this.game.flagBytes[species] + this.game.nekoRankLevel[itemId] > 99) {
                                CachedBitmap btn = this.game.getImage(104);
                                int bw = btn.imageWidth / 2;
                                int bh = btn.imageHeight / 2;
                                graphics.drawSpriteRect(btn, (cellX + cellW) - 45, midY, bw, bh, 3);
                            }
                        }
                    }
                }
                // Clears the per-cell clip so the later drawing covers the whole screen.
                graphics.restoreFullView();
            }
        } else if (ps != null) {
            // Four cards per page; draws the previous, current and next page
            for (int i = -4; i < 8; i++) {
                // i runs from -4 to 7, and floorMod wraps the position around all pages. With
                // currentRow 0 and rowCount 3 (12 slots), i = -4 gives position -4 and entry 8 on
                // the last page. Entries at or beyond shopIndices.length are empty slots on a
                // partial page and are skipped.
                int position = this.game.currentRow * 4 + i;
                int totalSlots = this.game.rowCount * 4;
                int dataIdx = CommonUtils.floorMod(position, totalSlots);
                if (dataIdx < 0 || this.game.shopIndices.length <= dataIdx) {
                    continue;
                }
                int idx = this.game.shopIndices[dataIdx];
                int item = this.game.cellOffsetY[idx];
                // col is the card slot within its page, and quadRow is -1, 0 or 1 for the
                // previous, current or next page. For example, i = 5 gives col 1 and quadRow 1,
                // shifted one contentWidth to the right before subtracting scrollOffset.
                int col = (i + 4) % 4;
                int quadRow = (i + 4) / 4 - 1;
                int bgBtn = 108;
                if (this.game.isNekoLocked[idx]) {
                    bgBtn = 109;
                }
                int bw = this.game.getImageWidth(bgBtn);
                int bh = this.game.getImageHeight(bgBtn);
                int rx = AlbumScene2.cardPositions[col][0] + quadRow * graphics.contentWidth;
                rx -= this.game.scrollOffset;
                // Cards lying fully outside the view horizontally are not drawn.
                if (graphics.getViewWidth() >= rx && rx + bw >= -graphics.letterboxX) {
                    int ry = AlbumScene2.cardPositions[col][1];
                    int pcx = rx + bw / 2;
                    int pcy = ry + bh / 2;
                    graphics.drawSpriteNatural(this.game.getImage(bgBtn), rx, ry, 0);
                    graphics.drawSpriteNatural(this.game.getItemIcon(this.game.itemImageNames[item]), pcx, pcy + 3, 3);
                    if (!this.game.isFood(item)) {
                        graphics.drawSpriteNatural(this.game.getSizeMark(item), rx + 20, ry + 85, 0);
                    }
                    this.game.setSmallFont();
                    graphics.setBlack();
                    graphics.drawText(this.game.itemDisplayNames[item], (float) pcx, (float) (ry + 52), 3);
                    // The price uses style 1 for locked items and 2 otherwise.
                    this.game.drawNumber(this.game.picXs[idx], rx + 220 + 8.0f, ry + 241, this.game.isNekoLocked[idx] ? 1 : 2, 6);
                    // focusIndex only ranges over 0 to 3, so the stamp or marker for the focus can
                    // only match a card on the current page.
                    if (i == this.game.focusIndex && this.game.isStampFalling()) {
                        this.game.landStampAt(pcx, pcy);
                    } else if (this.game.flagBytes[item] == 100) {
                        CachedBitmap btn = this.game.getImage(104);
                        graphics.drawSpriteNatural(btn, pcx, pcy, 3);
                    } else if (this.game.hasItem(item) && this.game.flagBytes[item] + this.game.nekoRankLevel[idx] > 99) {
                        CachedBitmap btn = this.game.getImage(104);
                        graphics.drawSpriteNatural(btn, pcx, pcy, 3);
                    }
                }
            }
            // A focused card replaces the default message with the first line of its item's
            // description, found through the same currentRow*4+focusIndex entry that runStep
            // selects.
            String msg = this.game.getDefaultShopMessage();
            if (this.game.focusIndex >= 0) {
                int dataIdx = this.game.shopIndices[this.game.currentRow * 4 + this.game.focusIndex];
                int itemNum = this.game.cellOffsetY[dataIdx];
                msg = this.game.itemDescriptions[itemNum][0];
            }
            this.game.drawMessageText(graphics, msg);
            // The focus frame is drawn only while the page sits at rest with zero offset, so it
            // does not slide out of line with the moving cards.
            if (this.game.focusIndex >= 0 && this.game.scrollOffset == 0) {
                this.game.drawCardFrame(this.game.focusIndex);
            }
            // The status bar shows the page number counted from 1, out of rowCount.
            this.game.drawStatusBar(this.game.currentRow + 1, this.game.rowCount);
        }
        PetScene.drawCoinCounters(this.game);
        this.game.spriteLayer.drawLayerItems(0);
    }

    /**
     * Builds the paged scroller for the card view. It has one item per page of four cards, with
     * value equal to the page number. rowCount rounds up, so 10 cards give (10+3)/4 = 3 pages, and
     * no cards give 0. Each cell spans the whole content area from the letterbox corner.
     */
    final ScrollBarView buildCategoryList() {
        this.game.rowCount = (this.game.shopIndices.length + 3) / 4;
        ScrollBarView ps = new ScrollBarView(this.game, this.game.rowCount, 1);
        ps.setOrigin(-graphics.letterboxX, -graphics.letterboxY);
        ps.setCellSize(graphics.contentWidth, graphics.contentHeight);
        ps.setAnchor(-graphics.letterboxX, -graphics.letterboxY, graphics.contentWidth, graphics.contentHeight);
        ps.setGrid(1, 1);
        ps.enabled = false;
        ps.lastOffset = 1;
        ps.setGap(0, 0);
        ps.layoutMode = 1;
        for (int i = 0; i < this.game.rowCount; i++) {
            ps.setValue(ps.addItem(""), i);
        }
        ps.nextHighlight = true;
        // Sets friction 1.0, stop threshold 32, snap step 31, and drag scale taken from
        // game.scale.
        ps.friction = 1.0f;
        ps.stopThreshold = 32.0f;
        ps.snapStep = 31;
        ps.dragScale = this.game.scale;
        ps.attach();
        // Focus and scroll start on currentRow, so a rebuilt scroller keeps the page already
        // shown. Wraparound is enabled only after that initial scroll.
        ps.setFocusIndex(this.game.currentRow);
        ps.scrollToRow(this.game.currentRow);
        ps.wrapAround = true;
        return ps;
    }
}
