/*
 * Runs the house purchase page as a step machine kept in game.sceneStep. Step 0 creates a
 * PurchaseManager in game.audioPlayer and refreshes its inventory. Step 1 then waits up to 400
 * frames before going to the error message at 50 or to the page at 100. Page step 101 checks
 * close, home, menu, the restore prompt (150 to 152) and card taps, and an owned card whose
 * background differs from the current one hands off to PurchaseState2 at 400. draw shows the
 * carousel from game.loadStage(0, 0) once subPhase is 2, and createMenu builds a three-column
 * ScrollBarView of 520 by 214 cards.
 */
package jp.co.cymevan.spoonpetatsume;

import android.graphics.Rect;

import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.spoonpetatsume.billing.Inventory;

/**
 * Screen state for the house purchase page, driven as a step machine whose current step lives in
 * game.sceneStep rather than in this object.
 */
public final class HouseBuyState extends ScreenBase {
    /**
     * One shared instance that getInstance re-attaches to the game it is given.
     */
    private static HouseBuyState instance;

    private HouseBuyState() {
    }

    static HouseBuyState getInstance(AlbumScene2 game) {
        if (instance == null) {
            instance = new HouseBuyState();
        }
        HouseBuyState result = instance;
        result.attach(game);
        return result;
    }

    /**
     * Steps are kept in game.sceneStep, so any other code writing that field also moves this
     * screen.
     */
    private void setStep(int step) {
        game.sceneStep = step;
    }

    /**
     * The message appears only while rollChance returns false; otherwise nothing happens.
     */
    private void showCannotBuyMessage() {
        if (!game.rollChance()) {
            game.setSystemMessage(game.localize("ハウスをかくちょう後に%r購入できるようになります"));
        }
    }

    private void nextStep() {
        game.sceneStep++;
    }

    final boolean runState() {
        boolean handled = false;
        switch (game.sceneStep) {
            // Releasing list 0 drops any previous carousel, and subPhase 1 keeps draw from showing
            // cards while the inventory loads.
            case 0: {
                game.playBgm(2);
                game.clearLayer0();
                game.spriteLayer.reset();
                MainMenu.reset(game);
                game.updateActivePets();
                game.releaseItem(0);
                game.audioPlayer = new PurchaseManager(game);
                game.audioPlayer.refreshInventory();
                game.setCountDownFrameTimer(400);
                game.subPhase = 1;
                nextStep();
                break;
            }
            case 1: {
                int bowlState = 0;
                // The countdown running out is treated as a failure: state 1 is set on the manager
                // and the flow jumps to the error message at step 50.
                if (game.isCountDownAt(bowlState)) {
                    game.audioPlayer.setState(1);
                    setStep(50);
                } else if (!game.activity.pending) {
                    int activityState = game.audioPlayer.getActivityState();
                    switch (activityState) {
                        default:
                            setStep(50);
                            break;
                        case 0:
                            setStep(100);
                            showCannotBuyMessage();
                            break;
                    }
                    handled = true;
                }
                break;
            }
            // Plays the error sound, shows the manager's localized errorMessage and moves to 51,
            // which waits for the message to close.
            case 50: {
                game.playSe9();
                game.setSystemMessage(game.localize(game.audioPlayer.errorMessage));
                nextStep();
                handled = true;
                break;
            }
            // Once the bowl is hidden, starts a pending move to scene 300 and advances to 82. No case
            // handles 82, so this screen then stays idle.
            case 51: {
                if (!game.messageOpen) {
                    int sceneId = 300;
                    int step = 0;
                    int moveMode = 4;
                    game.startPendingMove(sceneId, step, moveMode);
                    nextStep();
                }
                break;
            }
            // Builds the page: menu button 0, house button 5, restore button 11, and subPhase 2 so
            // draw() renders the carousel.
            case 100: {
                game.clearLayer0();
                game.spriteLayer.reset();
                MainMenu.reset(game);
                game.setMenuButton(0);
                game.setHouseButton(5);
                // The restore button (11) sits 5 pixels below the carousel's three rows.
                game.showButton(11, 255);
                game.setButtonWH(11);
                game.setButtonCenterX(11);
                // This evaluates to 791: origin y 120, plus three 214 px rows, plus two 12 px
                // gaps, plus 5.
                game.setSpriteY(11, 120 + 214 * 3 + 12 * 2 + 5);
                game.subPhase = 2;
                nextStep();
                handled = true;
                break;
            }
            case 101: {
                // The checks run in order, and only the first one that matches acts on a given
                // frame.
                if (game.isClosePressed()) {
                    game.playSe8();
                    game.clearButtons();
                    game.clearLayer0();
                    // The lock sends the player to scene 1400 instead of 300, and is cleared so
                    // this happens only once.
                    if (game.isLocked) {
                        game.isLocked = false;
                        int sceneId2 = 1400;
                        int step2 = 0;
                        int moveMode2 = 4;
                        game.startPendingMove(sceneId2, step2, moveMode2);
                    } else {
                        int sceneId3 = 300;
                        int step3 = 0;
                        int moveMode3 = 4;
                        game.startPendingMove(sceneId3, step3, moveMode3);
                    }
                } else if (game.isHomePressed()) {
                    game.playSe8();
                    game.clearButtons();
                    game.clearLayer0();
                    int sceneId4 = 300;
                    int step4 = 0;
                    int moveMode4 = 4;
                    game.startPendingMove(sceneId4, step4, moveMode4);
                } else if (game.isMenuPressed()) {
                    MainMenu.showMenu(game, -1);
                    setStep(1000);
                    handled = true;
                } else if (!game.messageOpen && !game.rollChance()) {
                    int sceneId5 = 1400;
                    int step5 = 0;
                    int moveMode5 = 4;
                    game.startPendingMove(sceneId5, step5, moveMode5);
                } else if (game.isButtonFired(11)) {
                    setStep(150);
                } else {
                    int index = 0;
                    int totalCount = 0;
                    // loadStage may return null, in which case no card input is handled this
                    // frame.
                    ScrollBarView carousel = game.loadStage(index, totalCount);
                    if (carousel != null) {
                        carousel.handleTouch(this.sceneSystem);
                        if (carousel.findHitIndex(this.sceneSystem) >= 0) {
                            if (!game.rollChance()) {
                                showCannotBuyMessage();
                            } else {
                                // The focused card's value, which createMenu sets to an entry of
                                // DialogTable.indices.
                                int idx = carousel.getFocusValue();
                                int cardIdx = idx;
                                boolean found = false;
                                // The restore prompt (150 to 152): yes arms a 200-frame countdown,
                                // sets activity.pending, which step 152 later clears, and asks the
                                // store to restore the purchases. No returns to the page.
                                PurchaseManager pm = game.audioPlayer;
                                boolean owned = false;
                                // With no inventory loaded, no card counts as owned and the tap
                                // does nothing.
                                if (pm.inventory == null) {
                                    owned = false;
                                } else {
                                    Inventory inv = pm.inventory;
                                    int itemIdx = cardIdx;
                                    // The card's stored value is the catalog name index.
                                    // Ownership is decided by the inventory having that name as
                                    // a key.
                                    String key = pm.catalog.productIds[itemIdx];
                                    owned = inv.purchaseMap.containsKey(key);
                                }
                                found = owned;
                                // An owned card sets selectedBg, but the flow moves on to 400 only
                                // when that background differs from the current one.
                                if (found) {
                                    int bgId = game.audioPlayer.getFirstLinkedItem(cardIdx);
                                    game.selectedBg = bgId;
                                    int bgValue = game.selectedBg;
                                    int currentBg = game.getCurrentBg();
                                    if (bgValue != currentBg) {
                                        setStep(400);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 110: {
                // Waits for the message to close, then starts the move to scene 300.
                if (!game.messageOpen) {
                    int sceneId6 = 300;
                    int step6 = 0;
                    int moveMode6 = 4;
                    game.startPendingMove(sceneId6, step6, moveMode6);
                }
                break;
            }
            case 150: {
                // Asks whether to restore the room changes bought on this page, then waits at 151
                // for the answer.
                String msg = game.localize("このページで購入した%r【もようがえ】を復元しますか？");
                game.openYesNo(msg, 0);
                nextStep();
                handled = true;
                break;
            }
            case 151: {
                // The answer is read only after the yes/no dialog has closed.
                if (!game.yesNoOpen) {
                    boolean yes = game.isYesAnswered();
                    if (yes) {
                        PurchaseManager pm = game.audioPlayer;
                        game.setCountDownFrameTimer(200);
                        game.activity.pending = true;
                        pm.restorePurchases();
                        nextStep();
                    } else {
                        setStep(100);
                    }
                }
                break;
            }
            case 152: {
                // Waits while activity state is neither 1 nor 3, until the countdown runs out. State
                // 3 also drops list 0 (the carousel is made anew) before returning to the page.
                boolean slotOccupied = game.isCountDownAt(0);
                // Once the countdown reaches 0, the flow returns to the page whatever the activity
                // state is.
                if (!slotOccupied) {
                    switch (game.audioPlayer.getActivityState()) {
                        case 1:
                            break;
                        case 3:
                            game.releaseItem(0);
                            break;
                        default:
                            // Returning here leaves the step unchanged, so step 152 runs again on
                            // the next frame.
                            return handled;
                    }
                }
                setStep(100);
                // Clearing pending also stops draw from calling drawTitle.
                game.activity.pending = false;
                break;
            }
            case 400: {
                handled = PurchaseState2.confirmPrompt(game);
                break;
            }
            case 401: {
                handled = PurchaseState2.restoreView(game);
                break;
            }
            case 500: {
                // Status 2 counts as a connection failure and goes to 510; any other status moves
                // on to 501.
                int status = game.activity.startFetch();
                boolean error = status == 2;
                if (error) {
                    game.setSystemMessage(
                        game.localize("通信に失敗しました%r電波状況や端末オプションを%rご確認下さい"));
                    setStep(510);
                } else {
                    nextStep();
                }
                handled = true;
                break;
            }
            case 501: {
                game.activity.showLoadedPage();
                // While the overlay reports loaded, the step stays at 501. Otherwise a failure
                // goes to 510 and anything else to 502, which returns to the page.
                if (!game.activity.webViewOverlay.loaded) {
                    if (game.activity.webViewOverlay.failed) {
                        game.setSystemMessage(
                            game.localize("通信に失敗しました%r電波状況や端末オプションを%rご確認下さい"));
                        setStep(510);
                    } else {
                        nextStep();
                    }
                }
                break;
            }
            case 502: {
                setStep(100);
                break;
            }
            case 510: {
                // Returns to the page only after the failure message has been closed.
                if (!game.messageOpen) {
                    setStep(100);
                }
                break;
            }
            case 1000: {
                // Returns to the page once the main menu is no longer open.
                handled = MainMenu.stepMenu(game);
                if (!MainMenu.isOpen(game)) {
                    setStep(100);
                }
                break;
            }
        }
        return handled;
    }

    /**
     * Draws the background, the title at the top center, the carousel when subPhase is 2, and the
     * copyright notice scaled to 80 percent.
     */
    final void draw() {
        game.drawTiledBitmap(180);
        int titleX = graphics.viewWidth / 2;
        // The title image is placed 3 px above the top of the visible area, offset by the
        // letterbox.
        int titleY = -graphics.letterboxY - 3;
        int titleImageId = 256;
        CachedBitmap titleImg = game.getImage(titleImageId);
        graphics.drawSpriteNatural(titleImg, titleX, titleY, 1);
        switch (game.subPhase) {
            default:
                break;
            case 2: {
                ScrollBarView carousel = game.loadStage(0, 0);
                if (carousel != null) {
                    carousel.redrawVisible();
                    // Cards are clipped to the list area, and restoreFullView below lifts the clip
                    // once every visible card is drawn.
                    carousel.clipToList();
                    for (int i = 0; i < carousel.itemCount; i++) {
                        boolean visible = carousel.isItemVisible(i);
                        if (visible) {
                            Rect rect = carousel.getItemRect(i, false);
                            if (rect != null) {
                                int drawX = rect.left;
                                int drawY = rect.top;
                                int w = rect.width();
                                int h = rect.height();
                                int cardIndex = carousel.getValue(i);
                                // Each card's icon comes from its value's first linked item, the
                                // same lookup the tap handling uses.
                                int bgId = game.audioPlayer
                                        .getFirstLinkedItem(cardIndex);
                                game.prepareBgIcon(bgId);
                                // Icons are drawn at 0.7 color scale while the house is not expanded
                                // (rollChance false); the pop below runs under the same condition.
                                if (!game.rollChance()) {
                                    graphics.setColorScale(0.7f);
                                }
                                CachedBitmap icon = PurchaseState2
                                        .getIcon(game, bgId);
                                graphics.drawSpriteNatural(icon, drawX, drawY, 0);
                                if (!game.rollChance()) {
                                    graphics.popColor();
                                }
                            }
                        }
                    }
                    graphics.restoreFullView();
                }
                break;
            }
        }
        // drawTitle is drawn while a restore keeps activity.pending set.
        if (game.activity.pending) {
            game.drawTitle();
        }
        int copyrightImageId = 253;
        CachedBitmap copyrightImg = game.getImage(copyrightImageId);
        int copyrightX = graphics.viewWidth / 2;
        int viewBottom = graphics.getViewHeight();
        int paddingY = -5;
        int copyrightY = viewBottom + paddingY;
        // Integer math scales to 80 percent and rounds down; a width of 301 becomes 24080 / 100 =
        // 240.
        int scaledWidth = copyrightImg.imageWidth;
        scaledWidth = scaledWidth * 80;
        scaledWidth = scaledWidth / 100;
        int scaledHeight = copyrightImg.imageHeight;
        scaledHeight = scaledHeight * 80;
        scaledHeight = scaledHeight / 100;
        graphics.drawSpriteRect(copyrightImg, copyrightX, copyrightY, scaledWidth,
                scaledHeight, 9);
    }

    /**
     * Cards are 520 by 214 with a 12 px gap and a grid origin of (26, 120), which the restore
     * button position in step 100 relies on.
     */
    final ScrollBarView createMenu() {
        int capacity = 100;
        int valueColumns = 3;
        ScrollBarView menu = new ScrollBarView(game, capacity, valueColumns);
        int originX = 26;
        int originY = 120;
        menu.setOrigin(originX, originY);
        int cellWidth = 520;
        int cellHeight = 214;
        menu.setCellSize(cellWidth, cellHeight);
        int cols = 3;
        int rows = 1;
        menu.setGrid(cols, rows);
        int appendMode = 3;
        menu.lastOffset = appendMode;
        int horizPadding = 12;
        int vertPadding = 12;
        menu.setGap(horizPadding, vertPadding);
        int layoutType = 0;
        menu.layoutMode = layoutType;
        // Cards follow the order of DialogTable.indices, and only entries whose first linked item
        // has its stage cleared are added. Each card's value is the index itself.
        for (int i = 0; i < DialogTable.indices.length; i++) {
            int idx = DialogTable.indices[i];
            boolean available = game.isStageCleared(
                    game.audioPlayer.getFirstLinkedItem(idx));
            if (available) {
                int added = menu.addItem((String) null);
                menu.setValue(added, idx);
            }
        }
        menu.redraw = true;
        menu.keepFocus = true;
        menu.attach();
        // Focus starts on the first card, and the scroll thumb is never shorter than 60.
        int focusIdx = 0;
        menu.setFocusIndex(focusIdx);
        int minThumb = 60;
        menu.minThumb = minThumb;
        return menu;
    }
}
