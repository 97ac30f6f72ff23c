/*
 * Lets the player put the pending item (game.pendingItem) onto one table segment of the current
 * background. update runs a step machine kept in game.sceneStep. It starts the music, then gives a
 * placement button to each free segment whose table kind accepts the item. It then waits for a tap
 * that places the item or a back action, and finally moves the guided flags in dataStore on and
 * saves. draw paints the background and the items already on tables, then a mark on each segment
 * telling whether the pending item fits there. One shared instance is kept, and getInstance
 * attaches it to the game it is given.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.MapLayer;

/**
 * アイテム配置シーン.
 */
public final class ItemPlaceScene extends ScreenBase {

    private ItemPlaceScene() {}

    /**
     * Creates the shared instance on first use and calls attach with the given game on every call,
     * so update and draw work on the last game passed in.
     */
    static ItemPlaceScene getInstance(AlbumScene2 game) {
        if (instance == null) {
            instance = new ItemPlaceScene();
        }
        instance.attach(game);
        return instance;
    }


    /**
     * Runs one step per call and returns changed, which is true only for steps 0, 100 and 102;
     * steps 101, 103 and 104 always return false.
     */
    final boolean update() {
        boolean changed = false;
        // 個別動作
        switch (game.sceneStep) {
            // Runs once on entry and jumps straight to 100, so the music is not restarted when the
            // scene returns to step 100.
            case 0:
                game.playBgm(2);
                game.sceneStep = 100;
                changed = true;
                break;

            // Rebuilds the sprite layer and every button from scratch, so it must run before step
            // 101 reads buttonAction.
            case 100:
                game.waitStarted = false;

                MainMenu.reset(game);

                game.spriteLayer.reset();
                game.setCloseButton(0);

                AlbumScene2.ignoreValue("locatingItemId:" + game.pendingItem);

                // 置ける場所に配置ボタンを出す
                {
                    // bg selects the row of tableKinds and the drawing order; segments holds
                    // segment indices in drawing order, so j is the draw position and i the
                    // segment itself.
                    int bg = game.coins[14];
                    int itemId = game.pendingItem;
                    int[] segments = PetScene.getTableDrawOrder(game, bg);
                    for (int j = 0; j < segments.length; j++) {
                        int i = segments[j];

                        boolean putIt = false;

                        // A segment qualifies only if it is free, canPlaceItem accepts it, and its
                        // table kind fits the item: kinds 0 and 1 take non-food items of size 0,
                        // kind 2 takes non-food items of size 1, kind 3 takes food only, and kind
                        // 4 or any other value takes nothing. Example: a non-food item of size 1
                        // on a kind 0 segment gets no button.
                        if (game.isCellFree(bg, i) && game.canPlaceItem(bg, i, itemId)) {
                            byte energy = game.itemSizes[itemId];
                            switch (game.tableKinds[bg][i]) {
                                case 0:
                                    if (game.isFood(itemId) == false && energy == 0) {
                                        putIt = true;
                                    }
                                    break;
                                case 1:
                                    if (game.isFood(itemId) == false && energy == 0) {
                                        putIt = true;
                                    }
                                    break;
                                case 2:
                                    if (game.isFood(itemId) == false && energy == 1) {
                                        putIt = true;
                                    }
                                    break;
                                case 3:
                                    if (game.isFood(itemId)) {
                                        putIt = true;
                                    }
                                    break;
                                case 4:
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (putIt == false) {
                            AlbumScene2.ignoreValue("can't put:" + game.pendingItem + " to " + i);
                        } else {
                            AlbumScene2.ignoreValue("can put:" + game.pendingItem + " to " + i);
                            int cellX = game.getTableGardenX(bg, i);
                            int cellY = game.getTableViewY(bg, i);
                            // Button ids start at 1 and follow the drawing order, and 180 is the
                            // action that step 101 treats as a placement.
                            game.addPlacementButton(j + 1, cellX, cellY, 180, i);
                        }
                    }
                }

                // Flags 3 and 4 each remove sprite 0, but only flag 3 adds advice 25 and a
                // 10-frame wait.
                if (game.dataStore.isSet(3)) {
                    game.removeSprite(0);
                    game.setAdvice(25);
                    game.startWait(10);
                }
                if (game.dataStore.isSet(4)) {
                    game.removeSprite(0);
                }

                // Waits 20 frames unless flag 10 is set. waitStarted was cleared at the top of
                // this step.
                if (game.waitStarted == false) {
                    if (game.dataStore.isSet(10) == false) {
                        game.startWait(20);
                    }
                }

                PetScene.scrollStep(game);

                game.sceneStep++;
                changed = true;
                break;

            case 101:
                game.scrollPlacementButtons();

                // Actions 10 and 90 both leave without placing anything, taking the move to 800.
                switch (game.buttonAction) {
                    case 10:
                    case 90:
                        game.playSe1();
                        game.startPendingMove(800, 0, 4);
                        break;

                    case 180:
                        // 選んだ場所に配置
                        game.playSound(5);

                        // The current button's value is the segment picked for putItemOnTable.
                        // markPlacedItems then recomputes which items are placed.
                        int segment = game.spriteLayer.getCurrent();
                        game.putItemOnTable(segment, game.pendingItem);

                        game.markPlacedItems();
                        // Leaving step 101 means a second 180 action cannot place the item twice.
                        game.sceneStep++;
                        break;
                }

                PetScene.scrollStep(game);
                break;

            // Step 103 checks this 20-frame countdown with isCountDownAt(0).
            case 102:
                // 待ち
                game.setCountDownFrameTimer(20);
                game.sceneStep++;
                changed = true;
                break;

            case 103:
                // 待ち
                // The step runs on while the move out fades, so it waits for no move to be under
                // way; else flag 4, just set, would be taken at once as the next lesson done.
                if (game.isCountDownAt(0) && !game.isBusy()) {
                    boolean stay = true;
                    // Guided progress: flag 3 moves to 4 and exits. Flag 4 moves to 5, shows the
                    // final advice, saves, and goes to step 104, which goes on to the garden on a
                    // tap. With no flags it just saves and exits.
                    if (game.dataStore.isSet(3)) {
                        game.dataStore.set(4);
                        game.dataStore.clear(3);
                        stay = false;
                    } else if (game.dataStore.isSet(4)) {
                        game.dataStore.clear(4);
                        game.dataStore.set(5);
                        game.setAdvice(27);
                        game.saveGame(true);
                        game.waitStarted = false;
                        game.sceneStep++;
                    } else {
                        stay = false;
                    }

                    // 配置完了
                    if (stay == false) {
                        game.saveGame(false);
                        game.startPendingMove(800, 0, 4);
                    }
                }
                break;

            case 104:
                // The lesson goes on in the garden once the last advice is tapped away.
                if (sceneSystem.hasPendingClick() || game.isBackPressed()) {
                    game.playSe8();
                    game.startPendingMove(300, 0, 4);
                }
                break;
        }
        return changed;
    }


    private static ItemPlaceScene instance;

    /**
     * Draws in two passes over the same segment order: first the items already on tables and the
     * engawa, then a mark on each segment, so every mark lies above every item.
     */
    final void draw() {
        game.drawBackground();

        {
            // Here bg comes from getCurrentBg, and it picks the drawing order and the tableKinds
            // row for both passes.
            int bg = game.getCurrentBg();
            int itemId = game.pendingItem;

            int[] segments = PetScene.getTableDrawOrder(game, bg);
            for (int j = 0; j < segments.length; j++) {
                int i = segments[j];

                // When rollChance returns false, segments accepted by isSevenOrAbove are not drawn
                // in this pass.
                if (game.rollChance() == false && AlbumScene2.isSevenOrAbove(i)) {
                    continue;
                }
                // A negative placedItems value means the segment is empty; a segment with a value
                // of 0 or more is drawn only if it also has a table animation.
                int placed = game.placedItems[i];
                if (placed >= 0) {
                    MapLayer anim = game.getTableAnime(i);
                    if (anim == null) {
                        continue;
                    }

                    // 座標
                    int cellX = game.getTableViewX(bg, i);
                    int cellY = game.getTableViewY(bg, i);

                    // Pose 0 and then pose 1 are drawn at the same spot, so pose 1 ends up on top.
                    anim.setPose(0);
                    anim.drawFrame(graphics, cellX, cellY);
                    anim.setPose(1);
                    anim.drawFrame(graphics, cellX, cellY);
                }

                PetScene.getInstance(game);
                // On backgrounds 0 and 2 the engawa is drawn right after the first segment in
                // drawing order, so items on later segments cover it; other backgrounds draw no
                // engawa.
                boolean drawsEngawa = false;
                switch (bg) {
                    case 0:
                    case 2:
                        drawsEngawa = (j == 0);
                        break;
                    default:
                        drawsEngawa = false;
                        break;
                }
                if (drawsEngawa) {
                    PetScene.getInstance(game).drawEngawa();
                }
            }
        }

        {
            int bg = game.getCurrentBg();
            int itemId = game.pendingItem;
            int[] segments = PetScene.getTableDrawOrder(game, bg);
            for (int j = 0; j < segments.length; j++) {
                int i = segments[j];

                // When rollChance returns false, segments 7 and up get no mark.
                if (game.rollChance() == false && i >= 7) {
                    continue;
                }
                // A table kind of -1 stands for a segment with no table, and such a segment gets
                // no mark.
                if (game.tableKinds[bg][i] == -1) {
                    continue;
                }

                byte energy = game.itemSizes[itemId];
                // Kinds 0 and 1 show mark 0 where canPlaceItem accepts the item and mark 1 where
                // it does not, kind 2 uses marks 2 and 3 the same way, and kind 3 shows mark 0 for
                // food. Kind 0 also shows mark 1 for food and for sized items, where kind 1 shows
                // nothing.
                switch (game.tableKinds[bg][i]) {
                    case 0:
                        if (game.isFood(itemId)) {
                            game.drawTableMark(i, 1);
                        } else if (energy == 0) {
                            if (game.canPlaceItem(bg, i, itemId)) {
                                game.drawTableMark(i, 0);
                            } else {
                                game.drawTableMark(i, 1);
                            }
                        } else {
                            game.drawTableMark(i, 1);
                        }
                        break;
                    case 1:
                        if (game.isFood(itemId) == false && energy == 0) {
                            if (game.canPlaceItem(bg, i, itemId)) {
                                game.drawTableMark(i, 0);
                            } else {
                                game.drawTableMark(i, 1);
                            }
                        }
                        break;

                    case 2:
                        if (game.isFood(itemId) == false && energy > 0) {
                            if (game.canPlaceItem(bg, i, itemId)) {
                                game.drawTableMark(i, 2);
                            } else {
                                game.drawTableMark(i, 3);
                            }
                        }
                        break;
                    case 3:
                        if (game.isFood(itemId)) {
                            game.drawTableMark(i, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
