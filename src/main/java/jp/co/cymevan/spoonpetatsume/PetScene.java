/*
 * Runs the garden screen as a per-frame state machine over game.sceneStep, where each hundred of
 * the step value is one phase. The phases are setup at 100 and idle touches at 101, the food-bowl
 * window in the 200s, carrying cats with the spoon in the 300s, the treasure reveal in the 500s,
 * the advert reward in the 600s, exit confirmation in the 900s and the main menu at 1000.
 * runStateMachine advances the step, and drawScene draws the matching phase on top of drawWorld,
 * which merges tables and cats by Y so nearer objects cover farther ones. Most state lives in
 * fields of game, such as placedItems, spoonQueue, scrollX and coins, and a few scene fields carry
 * values between steps. Every static entry point goes through getInstance, which re-attaches the
 * given base before delegating.
 */
package jp.co.cymevan.spoonpetatsume;

import java.util.Locale;

import jp.co.cymevan.engine.MapLayer;
import jp.co.cymevan.engine.TouchManager;
import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;

public final class PetScene extends ScreenBase
{
	/**
	 * Created lazily and kept afterwards, so scene fields such as the draw-order cache and advert
	 * slot flags survive between frames and between static calls.
	 */
	private static PetScene instance;

	/**
	 * Set by updateSlots while no ad has been watched and coins[18] is below 3. State 100 consumes
	 * it only when flag 10 is set, the game is not busy and the clock was not rewound; it then
	 * raises coins[18] and opens the result dialog.
	 */
	boolean advertReady;

	/**
	 * Keeps one horizontal drag in state 201 from changing the item more than once. It is cleared
	 * only after every touch is released.
	 */
	private boolean swipeLocked;

	/**
	 * True while the spoon holds cats in state 301; drawWorld then resets the state of every table
	 * that has a drop button. States 100, 305 and 312 clear it.
	 */
	private boolean carryingNekos;

	/**
	 * Sprite id, from 20 to 34, of the drop button the spoon was released over. It is -1 when the
	 * drop went to a floor point instead.
	 */
	private int targetButton;

	/**
	 * Holds either the table index from the drop button's value or the index into getDropPoints,
	 * depending on which target state 301 picked.
	 */
	private int targetIndex;

	// 1スクロールあたりの移動量
	private int scrollDelta;

	/**
	 * Cache of table indices in depth order for cachedBg, shared with every caller of
	 * loadTableDrawOrder.
	 */
	private int[] tableDrawOrder;

	/**
	 * Advert slot tapped in state 101. State 605 uses it to stamp the reward time and hide that
	 * slot's bubble.
	 */
	private int selectedSlot;

	/**
	 * Starts at -1 so the first loadTableDrawOrder call always builds the cache, because bg is
	 * used as an array index and is never negative there.
	 */
	private int cachedBg = -1;

	/**
	 * Number of entries per table in foodOrder. drawWorld marks entries from foodCounts up to this
	 * bound with -9999 so the sort leaves them out.
	 */
	private final int foodSlotCount;

	/**
	 * One flag per advert slot. updateSlots fills it, drawWorld draws a bubble for each true
	 * entry, and state 101 hit-tests only the true entries.
	 */
	boolean[] advertSlotVisible;

	private PetScene()
	{
		foodSlotCount = 7;
		advertSlotVisible = new boolean[3];
	}

	/**
	 * Scans the first 8 entries of AlbumScene2.getItemAt for item and returns its neighbour by
	 * delta, wrapping around. If item is missing the scan ends at index 8, so delta 1 gives entry
	 * (8 + 1 + 8) % 8 = 1 and delta -1 gives entry 7.
	 */
	private static int nextFoodItem(int item, int delta)
	{
		int index;
		for (index = 0; index < 8 && AlbumScene2.getItemAt(index) != item; index++)
		{
		}
		// Adding 8 before the modulo keeps the result non-negative; from index 0 with delta -1 it
		// gives (0 - 1 + 8) % 8 = 7, the last item.
		return AlbumScene2.getItemAt((index + delta + 8) % 8);
	}

	/**
	 * The static helpers below all fetch the singleton, which also rebinds base, and then forward
	 * to an instance method.
	 */
	static void scrollStep(AlbumScene2 base)
	{
		getInstance(base).updateScroll();
	}

	static int[] getTableDrawOrder(AlbumScene2 base, int bg)
	{
		return getInstance(base).loadTableDrawOrder(bg);
	}

	static int getModeFor(AlbumScene2 base)
	{
		return getInstance(base).getMode();
	}

	/**
	 * Opens the confirm window for putting item into the selected bowl. A negative item does
	 * nothing. The wording depends on whether the item differs from the one in the bowl, or is the
	 * same item in a bowl whose status is not -2.
	 */
	private void confirmBowlItem(int item)
	{
		if (item >= 0)
		{
			String caption;
			// 現在の品と違う場合
			if (item != game.placedItems[game.selectedBowl * 7])
			{
				caption = "%sに%%r変更しますか？";
			}
			else if (item != 0 && game.getBowlStatus(game.selectedBowl) != -2)
			{
				caption = "%sを%%r新しくしますか？";
			}
			else
			{
				caption = "%sを%%r補充しますか？";
			}

			caption = game.formatText(caption, new Object[] {
				game.itemDisplayNames[item]
			});
			game.openYesNo(caption, 40);
			// foodWindowTable keeps the bowl's base table index (bowl * 7) and foodWindowItem the proposed
			// item. States 201 and 202 read both later, so they must be set every time the window
			// opens.
			game.foodWindowOpen = true;
			game.foodWindowTable = game.selectedBowl * 7;
			game.foodWindowItem = item;
		}
	}

	/**
	 * coins[20] stores the mode that getMode reads back. Modes 1 to 3 pick button 13's image in
	 * applyButtonLayout and the cameraView chosen when button 13 fires.
	 */
	static void setMode(AlbumScene2 base, int mode)
	{
		getInstance(base).game.coins[20] = mode;
	}

	static void drawCoinCounters(AlbumScene2 base)
	{
		getInstance(base).drawPanels();
	}

	/**
	 * Tests whether the spoon bowl point lies over sprite id. In low quality mode it uses the
	 * sprite's rectangle, otherwise its path polygon; a null path gives false.
	 */
	private boolean isSpoonOverItem(int id)
	{
		boolean present;
		// The rectangle test includes its edges: with x 100 and w 50, px values from 100 to 150
		// all count as inside.
		if (OptionMenu.isLowQualityOn(game))
		{
			int x = game.spriteLayer.originX[id] + game.spriteLayer.offsetX[id];
			int y = game.spriteLayer.originY[id] + game.spriteLayer.offsetY[id];
			int w = game.spriteLayer.width[id];
			int h = game.spriteLayer.height[id];
			int px = game.getSpoonBowlX();
			int py = game.getSpoonBowlY();

			present = x <= px && px <= x + w && y <= py && py <= y + h;
		}
		else
		{
			// For every vertex i used as a reference and every edge j to j+1, the reference and
			// the spoon point must lie on the same side of the edge. Any product of the two side
			// values below zero returns false at once.
			int[][] polygon = game.spriteLayer.paths[id];
			int ox = game.spriteLayer.offsetX[id];
			int oy = game.spriteLayer.offsetY[id];
			int pX = game.getSpoonBowlX();
			int pY = game.getSpoonBowlY();

			if (polygon != null)
			{
				int count = polygon.length;
				// The bounds stop at count - 1 because edge j uses vertex j + 1, so only count - 1
				// edges are checked.
				for (int i = 0; i < count - 1; i++)
				{
					for (int j = 0; j < count - 1; j++)
					{
						// 辺の始点
						float x1 = polygon[j][0] + ox;
						float y1 = polygon[j][1] + oy;

						// 辺の終点
						float x2 = polygon[j + 1][0] + ox;
						float y2 = polygon[j + 1][1] + oy;

						// 基準点とスプーンが辺の同じ側にあるか
						float v1 = (x1 - (polygon[i][0] + ox)) * (y1 - y2) + (x1 - x2) * (polygon[i][1] + oy - y1);
						float v2 = (x1 - pX) * (y1 - y2) + (pY - y1) * (x1 - x2);

						// When the reference vertex is an end of edge j, v1 is zero and the
						// product is zero, so that pair always passes; a spoon point exactly on an
						// edge also passes.
						if (!(v1 * v2 >= 0.0F))
						{
							return false;
						}
					}
				}
				return true;
			}
			present = false;
		}

		return present;
	}

	/**
	 * The cache belongs to one background, so a different bg drops it before the rebuild. The
	 * rebuild sorts table indices by each table's Y from bgData.tablePositions. With Ys 300, 120
	 * and 200, an ascending argsort gives 1, 2, 0, far tables first.
	 */
	private int[] loadTableDrawOrder(int bg)
	{
		if (bg != cachedBg)
		{
			tableDrawOrder = null;
			cachedBg = bg;
		}
		if (tableDrawOrder == null)
		{
			int count = game.bgData.tablePositions[bg].length;
			int tableYs[] = new int[count];
			for (int i = 0; i < count; i++)
			{
				tableYs[i] = game.bgData.tablePositions[bg][i][1];
			}
			// The returned array is the cached instance itself, so callers must not change it.
			tableDrawOrder = CommonUtils.argsort(tableYs);
		}
		return tableDrawOrder;
	}

	/**
	 * Pixel offsets for the engawa image per background kind. Kinds 0 and 2 share one offset, and
	 * any other kind gets 0. getEngawaOffsetY pairs with this.
	 */
	private static int getEngawaOffsetX(int kind)
	{
		switch (kind)
		{
			case 0:
				return 377;
			case 1:
				return 0;
			case 2:
				return 377;
		}
		return 0;
	}

	/**
	 * Every call re-attaches the base, so the singleton always works on the game of the latest
	 * caller.
	 */
	static PetScene getInstance(AlbumScene2 base)
	{
		if (instance == null)
			instance = new PetScene();
		instance.attach(base);

		return instance;
	}

	/**
	 * Y counterpart of getEngawaOffsetX, with the same kinds sharing one offset.
	 */
	private static int getEngawaOffsetY(int kind)
	{
		switch (kind)
		{
			case 0:
				return 536;
			case 1:
				return 0;
			case 2:
				return 536;
		}
		return 0;
	}

	/**
	 * Converts the slot's world position for the current background to screen space and moves left
	 * by half the hit-box width. The position is therefore the box's bottom centre.
	 */
	private int getSlotX(int slot)
	{
		return game.toScreenX(game.bgData.slotPositions[game.getCurrentBg()][slot][0]) - getSlotWidth() / 2;
	}

	/**
	 * Moves up by the full hit-box height, so the slot's Y is the bottom edge of the box.
	 */
	private int getSlotY(int slot)
	{
		return game.toScreenY(game.bgData.slotPositions[game.getCurrentBg()][slot][1]) - getSlotHeight();
	}

	/**
	 * Maps advert slots to the nekoData entries that hold their last reward time. Slot 0 and any
	 * other value map to 5.
	 */
	private static int getStampIndex(int slot)
	{
		switch (slot)
		{
			case 1:
				return 6;
			case 2:
				return 7;
			default:
				return 5;
		}
	}

	private int getMode()
	{
		return game.coins[20];
	}

	private long getSlotTimestamp(int slot)
	{
		return game.nekoData[getStampIndex(slot)];
	}

	/**
	 * Modes 1, 2 and 3 add button 13 with image 207, 208 or 209. The button is pinned to the top,
	 * moved 10 px down and centred horizontally. Any other mode adds nothing.
	 */
	private void applyButtonLayout()
	{
		int image = 0;
		int button = 13;
		switch (getMode())
		{
			case 1:
				image = 207;
				break;

			case 2:
				image = 208;
				break;

			case 3:
				image = 209;
				break;

			default:
				button = 0;
				break;
		}

		// Only the three listed modes reach showButton, so the button 0 chosen by the first
		// switch's default is not used to show anything.
		switch (getMode())
		{
			case 1:
			case 2:
			case 3:
				// ボタンをひとつ追加する
				game.showButton(button, image);
				game.setButtonTop(button);
				game.moveSpriteY(button, 10);
				game.setButtonCenterX(button);
				break;
		}
	}

	/**
	 * Relative move, used where states are numbered in sequence. For example, 301 plus 3 lands on
	 * 304.
	 */
	private void stepState(int offset)
	{
		game.sceneStep += offset;
	}

	/**
	 * Each drop point becomes a 60 by 30 box centred on it in world space, and its top-left corner
	 * is converted to screen space. The first box that overlaps the spoon collider wins, else -1.
	 * A point at (400, 200) gives a box from (370, 185) to (430, 215) before conversion.
	 */
	private int findDropPoint()
	{
		int bg = game.getCurrentBg();
		int points[][] = game.getDropPoints(bg);
		int sx = game.getSpoonColliderX();
		int sy = game.getSpoonColliderY();
		int sw = game.getSpoonColliderW();
		int sh = game.getSpoonColliderH();
		for (int i = 0; i < points.length; i++)
		{
			// Only the corner goes through toScreenX and toScreenY, so the box keeps 60 by 30
			// screen pixels whatever the conversion does.
			int x0 = points[i][0] - 30;
			int y0 = points[i][1] - 15;
			int ix = game.toScreenX(x0);
			int iy = game.toScreenY(y0);
			boolean hit = CommonUtils.rectanglesOverlap(ix, iy, ix + 60, iy + 30, sx, sy, sx + sw, sy + sh);
			if (hit)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Absolute jump. Unlike stepState, it is used to leave a run of numbered steps.
	 */
	private void setState(int value)
	{
		game.sceneStep = value;
	}

	/**
	 * スクロールのレールを滑らせる
	 */
	private void updateScroll()
	{
		// Zeroed first so a frame where rollChance fails reports no movement.
		scrollDelta = 0;

		game.scrollX = game.getNiwasakiScrollX();

		// スクロール範囲制限
		game.scrollX = game.clampScroll(game.scrollX);

		// The scroller updates only on frames where rollChance passes. scrollDelta is its new X
		// minus the clamped scrollX, and scrollX itself keeps this frame's value until the next
		// call.
		if (game.rollChance())
		{
			// 移動量を計算
			game.getNiwasakiScroller().update();
			scrollDelta = game.getNiwasakiScrollX() - game.scrollX;
		}
	}

	/**
	 * Draws panels 133 and 134 side by side, 3 px inside the letterbox's top-left corner. The
	 * silver count sits 8 px in from the right end of the first panel and the gold count from the
	 * right end of the second, both 5 px above the panel baseline.
	 */
	private void drawPanels()
	{
		int ox = -graphics.letterboxX + 3;
		int y = -graphics.letterboxY + game.getImageHeight(133) + 3;
		graphics.drawSpriteNatural(game.getImage(133), ox, y, 8);
		ox += game.getImageWidth(133);
		graphics.drawSpriteNatural(game.getImage(134), ox, y, 8);
		game.drawSilver(game.getSilver(), -graphics.letterboxX + 3 + game.getImageWidth(133) - 8, y - 5, 12);
		game.drawGold(game.getGold(), -graphics.letterboxX + 3 + game.getImageWidth(133) - 8 + game.getImageWidth(134), y - 5,
				12);
	}

	/**
	 * The hit box is one and a half bubble widths wide and two bubble heights tall, so a 40 by 30
	 * bubble gives 60 by 60.
	 */
	private int getSlotWidth()
	{
		return game.getImageWidth(328) * 3 / 2;
	}

	private int getSlotHeight()
	{
		return game.getImageHeight(328) * 2;
	}

	/**
	 * Runs one frame of the garden state machine. Each hundred of game.sceneStep is a phase, and
	 * drawScene switches on state / 100. When the result is false, updateCommon also runs this
	 * frame. Cases set handled = true on setup-only steps, which skips the common update.
	 */
	final boolean runStateMachine()
	{
		// Called every frame before the step switch, whatever the state.
		GardenEvents.begin(game);
		boolean handled = false;

		switch (game.sceneStep)
		{
			// Runs when the scene is entered. A pending resume respawns and places each returning
			// cat that is not active. If no cats are playing or returning and flag 10 is set, cat
			// 0 is started. The save happens only if some cat was placed.
			case 0:
			{
				if (game.resumePending)
				{
					game.resumePending = false;
					boolean placed = false;
					game.resetNekoStates();

					// Cats that are already active are skipped, so a cat listed twice is placed
					// once.
					for (int i = 0; i < game.returningNeko.count; i++)
					{
						int neko = game.returningNeko.get(i);
						if (!game.isNekoActive(neko))
						{
							game.respawnNeko(neko);
							game.placeNeko(neko);
							placed = true;
						}
					}

					// 猫がいなければ最初の猫を出す
					if (game.getTotalPlayingNekoCount() <= 0 && game.returningNeko.isEmpty() && game.dataStore.isSet(10))
					{
						game.respawnNeko(0);
						game.placeNeko(0);
						game.startNeko(0);
					}
					if (placed)
					{
						game.saveGame(false);
					}
				}
				// Input from the previous scene is dropped so it cannot fire a garden button on
				// the first setup frame.
				game.clearFrameInput();
				game.playBgm(2);
				game.resetSpoon();
				game.autoScroll = false;
				setState(100);
				handled = true;
				break;
			}

			// 初期化
			case 100:
			{
				MainMenu.reset(game);
				game.resetTouch();
				carryingNekos = false;
				game.notebookPet = -1;
				game.cameraView = -1;

				// Setup removes the old sprites and rebuilds every garden button, so any state
				// that returns to 100 gets a fresh layout.
				game.spriteLayer.clearUpToLayer();

				game.clearFrameInput();
				game.setMenuButton(0);
				game.setSpoonButton(6);

				// Both bowls are made ready on every setup, so dismissing a refill prompt in
				// action 450 lasts only until the next visit to state 100.
				game.bowlReady[0] = true;
				game.bowlReady[1] = true;
				// Bowl 0's item lives at table 0 and bowl 1's at table 7. A non-negative item gets
				// a bowl button with action 330 and the bowl index as its value.
				if (game.placedItems[0] >= 0)
				{
					int x = game.getTableLeft(0);
					int y = game.getTableY(0);
					game.addButton(10, x, y, 330, 0);
				}
				if (game.placedItems[7] >= 0)
				{
					int x = game.getTableLeft(7);
					int y = game.getTableY(7);
					game.addButton(11, x, y, 330, 1);
				}

				// 補充ボタン
				if (game.dataStore.isSet(10))
				{
					// Sprite ids 10 and 11 serve either as the bowl button or as the refill touch
					// area with action 450. The sign of placedItems decides which one, so the two
					// never exist together.
					if (game.placedItems[0] < 0 && game.bowlReady[0])
					{
						int x = game.getTableLeft(0) - 42 - 10;
						int y = game.getTableY(0) - 102 - 10;
						game.addTouchArea(10, x, y, 104, 122, 450, 0);
						AlbumScene2.log("!set refill button:" + game.spriteLayer.code[10]);
					}
					// Bowl 1's refill area is added only on frames where rollChance passes.
					if (game.placedItems[7] < 0 && game.bowlReady[1] && game.rollChance())
					{
						int x = game.getTableLeft(7) - 42 - 10;
						int y = game.getTableY(7) - 102 - 10;
						game.addTouchArea(11, x, y, 104, 122, 450, 1);
					}
				}
				// スコアボタンの配置
				if (game.giftCount <= 0)
					game.spriteLayer.clearItem(12);
				else
				{
					game.setButtonRect(12, 184, 40);
					game.setButtonBottom(12);
					game.setButtonRight(12);
					game.moveSpriteX(12, -10);
					game.moveSpriteY(12, -10);
				}

				// ボタンの配置
				applyButtonLayout();

				GardenEvents.setup(game);

				// アドバイス連携
				game.arrowVisible = false;
				// Only the first set flag among 8, 5, 3, 2 and 1 chooses the advice. Flag 5 also
				// clears flags 1 to 4.
				if (game.dataStore.isSet(8))
				{
					game.setAdvice(31);
				} else if (game.dataStore.isSet(5))
				{
					game.dataStore.clear(1);
					game.dataStore.clear(2);
					game.dataStore.clear(3);
					game.dataStore.clear(4);
					game.setAdvice(28);
				} else if (game.dataStore.isSet(3))
				{
					game.setAdvice(23);
				} else if (game.dataStore.isSet(2))
				{
					game.setAdvice(21);
				} else if (game.dataStore.isSet(1))
				{
					game.setAdvice(21);
				} else if (!game.dataStore.isSet(10) && !game.dataStore.isSet(1))
				{
					// This branch runs only when neither flag 10 nor flag 1 is set. Silver is set
					// to 60 only when the player lacks that much.
					game.setAdvice(20);
					if (!game.hasSilver(60))
						game.setSilver(60);
				}
				// Applied after the chain above, so advice 40 replaces whatever advice was chosen.
				if (!game.dataStore.isSet(20) && game.rollChance())
				{
					game.setAdvice(40);
				}

				// A rewound clock shows the seconds left, nekoData[0] minus getNekoPoint,
				// formatted as a duration. Otherwise a pending advertReady is spent here.
				if (game.dataStore.isSet(10) && !game.isBusy())
				{
					if (game.isClockRewound())
					{
						long leftSeconds = game.nekoData[0] - game.getNekoPoint();
						String caption = game.formatText(
								"前回から時計が戻っています%%rつぎに更新されるのは%%r[%s]以降です",
								new Object[] {
									AlbumScene2.formatDuration(leftSeconds)
								});
						game.setSystemMessage(caption);
					}
					// 広告が可能だった
					else if (advertReady)
					{
						advertReady = false;

						game.coins[18]++;
						game.saveGame(true);
						game.adWatched = true;

						game.spriteLayer.clearUpToLayer();
						game.screenFade.setFade(1, 128, 32);

						setState(1000);
						ResultDialog.startDialog(game);
						// This break skips the stepState below, so the flow goes to 1000 and the
						// common update runs this frame.
						handled = false;
						break;
					}
				}
				// Moves to 101. handled is true, so updateCommon is skipped on this setup-only
				// frame.
				stepState(1);
				handled = true;
				break;
			}

			case 101:
			{
				// Flag 7 draws a guide arrow from picture 6 to cat 0 and disables the other
				// buttons. Flag 1 points at picture 0 instead.
				if (game.dataStore.isSet(7))
				{
					int fromX = game.getPicCenterX(6);
					int fromY = game.getPicCenterY(6);

					int nekoSlot = game.findNeko(0);
					// -9999 puts the arrow's end off screen when cat 0 is not in any slot.
					int toX = nekoSlot < 0 ? -9999 : game.toScreenX(game.nekos[nekoSlot].getX());
					nekoSlot = game.findNeko(0);
					int toY = nekoSlot < 0 ? -9999 : game.toScreenY(game.nekos[nekoSlot].getY());

					game.arrowVisible = true;
					game.arrowFromX = fromX;
					game.arrowFromY = fromY;
					game.arrowToX = toX;
					game.arrowToY = toY;
					game.arrowWidth = 60;
					game.arrowHeight = 30;
					game.arrowTime = 300;
					game.disableButton(0);
					game.disableButton(12);
					game.disableButton(5);
					game.disableButton(13);
					game.disableButton(10);
					game.disableButton(11);
				}
				else if (game.dataStore.isSet(1))
				{
					game.setPointTarget(game.getPicCenterX(0), game.getPicCenterY(0));
					game.disableButton(12);
					game.disableButton(5);
					game.disableButton(6);
					game.disableButton(13);
					game.disableButton(10);
					game.disableButton(11);
				}

				// A tap that hit no button repeats the current hint, chosen by the first set flag
				// among 7, 3 and 2.
				if (game.buttonAction < 0 && sceneSystem.hasPendingClick())
				{
					if (game.dataStore.isSet(7))
					{
						game.setAdvice(29);
					} else if (game.dataStore.isSet(3))
					{
						game.setAdvice(23);
					} else if (game.dataStore.isSet(2))
					{
						game.setAdvice(21);
					}
				}
				// 当たり判定をスクロールに合わせる
				game.spriteLayer.setOffsetX(10, -game.scrollX);
				game.spriteLayer.setOffsetX(11, -game.scrollX);
				// A pending treasure, where coins[12] holds the cat index plus one, takes priority
				// over every button below this frame.
				if (!game.isBusy() && game.coins[12] > 0)
				{
					setState(500);
					handled = false;
					break;
				}

				// スコアボタンがおされた
				if (game.isButtonFired(13))
				{
					game.playSe8();
					// Modes other than 1 to 3 leave cameraView as set earlier.
					switch (getMode())
					{
						case 1:
							game.cameraView = -1;
							break;

						case 2:
							game.cameraView = 1000;
							break;

						case 3:
							game.cameraView = 2000;
							break;
					}
					game.startPendingMove(1000, 0, 4);
					handled = false;
					break;
				}

				// Holding the spoon button registered in state 100 is turned into action 640,
				// which enters spoon mode.
				if (game.isButtonDown(6))
					game.buttonAction = 640;

				// The breaks in this switch leave only the inner switch, so the garden update,
				// scrolling and touch checks below still run on the frame of a state change.
				switch (game.buttonAction)
				{
					case 0:
						MainMenu.showMenu(game, 90);
						setState(1000);
						handled = false;
						break;

					case 10:
						setState(900);
						handled = false;
						break;

					case 40:
						game.playSe8();
						game.startPendingMove(1100, 0, 4);
						handled = false;
						break;

					// The current sprite is the touched bowl button: id 0 selects bowl 0 and any
					// other id selects bowl 1.
					case 330:
						if (game.spriteLayer.getCurrent() == 0)
							game.selectedBowl = 0;
						else
							game.selectedBowl = 1;
						game.playSe9();
						setState(200);
						handled = false;
						break;

					case 450:
					{
						// The touched refill area's id is used as the bowl index. Clearing its
						// sprite and bowlReady keeps it hidden until the next setup, and stepState
						// moves to 102.
						int index = game.spriteLayer.getCurrent();
						game.bowlReady[index] = false;
						if (index == 0)
							game.spriteLayer.clearItem(10);
						else
							game.spriteLayer.clearItem(11);

						game.setSystemMessage(game.localize("ゴハンがせっちされていません"));
						stepState(1);
					}
					// fall through
					default:
						handled = false;
						break;

					// handled is true here, so updateCommon is skipped unless a later step sets
					// handled back to false.
					case 640:
						game.playSe8();
						setState(300);
						handled = true;
						break;
				}

				// Events are updated after the buttons so they see this frame's state changes.
				GardenEvents.update(game);

				if (game.isIdle())
				{
					updateScroll();
				}

				// The scroll position is recorded every frame, whether or not updateScroll ran.
				game.prevScrollX = game.scrollX;

				// 広告スロットの選択
				boolean slotPicked = false;
				// Advert slots are checked only while idle, after flag 10, with the menu closed
				// and isCountDownAt(4) true. Only slots with a visible bubble can be tapped, and
				// the first hit is taken.
				if (game.isIdle() && game.dataStore.isSet(10) && !MainMenu.isOpen(game) && game.isCountDownAt(4))
				{
					int slot = -1;
					if (sceneSystem.hasPendingClick())
					{
						int bg = game.getCurrentBg();
						for (int i = 0; i < game.bgData.slotPositions[bg].length; i++)
						{
							if (advertSlotVisible[i])
							{
								int w = getSlotWidth();
								int h = getSlotHeight();
								int x = getSlotX(i);
								int y = getSlotY(i);

								if (sceneSystem.hasClickInArea(x, y, w, h))
								{
									slot = i;
									break;
								}
							}
						}
					}

					// A picked slot jumps to 600 and ends the frame before cat touches are
					// checked, so one tap cannot do both.
					if (slot >= 0)
					{
						selectedSlot = slot;
						setState(600);
						slotPicked = true;
					}
				}

				if (slotPicked)
				{
					handled = false;
					break;
				}

				// Uses the same conditions as the advert check. A touched table's pet overrides a
				// touched cat's kind when both report a hit.
				if (game.isIdle() && game.dataStore.isSet(10) && !MainMenu.isOpen(game) && game.isCountDownAt(4))
				{
					// クリックされた場所
					int index = -1;
					int i = game.getTouchedNeko();
					if (i >= 0)
						index = game.slotPets[i];
					// getTouchedNeko returns a slot that is mapped to a pet kind through slotPets,
					// while getPetAtTouchedTable gives a pet directly.
					i = game.getPetAtTouchedTable();
					if (i >= 0)
						index = i;
					if (index >= 0)
					{
						game.playSe8();
						game.notebookPet = index;
						game.startPendingMove(400, 0, 4);
					}
				}
				break;
			}

			// Waits until busyFlag clears before starting pending move 800. Until then the state
			// stays at 102.
			case 102:
				if (!game.busyFlag)
				{
					game.startPendingMove(800, 0, 4);
				}
				handled = false;
				break;

			case 200:
			{
				confirmBowlItem(game.placedItems[game.selectedBowl * 7 + 0]);
				// The 300-wide confirm window starts at x. Each arrow is centred in the space on
				// its side and pulled 20 px toward the window, and both sit at y 250.
				int x = game.centeredLeft(300);
				int leftX = LayoutUtil.centerInRange(game.getImageWidth(17), 0, x) + 20;
				game.addLeftArrow(2, leftX, 250);
				int rightX = LayoutUtil.centerInRange(game.getImageWidth(17), x + 300, graphics.viewWidth) - 20;
				game.addRightArrow(3, rightX, 250);
				stepState(1);
				handled = true;
				break;
			}

			case 201:
			{
				// Releasing every touch unlocks swiping for the next drag.
				if (!sceneSystem.hasActiveTouch())
				{
					swipeLocked = false;
				}
				// 横スワイプで品を切り替える
				if (game.isIdle() && !swipeLocked && sceneSystem.checkTouchSlots(170, 160, 300, 260))
				{
					// A drag over 80 px to the right gives action 130 and one over 80 px to the
					// left gives 140. Starting at x 200 and moving to 290 is 90 px, which gives
					// 130.
					if (sceneSystem.currentX[sceneSystem.activeSlot] - sceneSystem.startX[sceneSystem.activeSlot] > 80)
					{
						game.buttonAction = 130;
						swipeLocked = true;
					}
					else if (sceneSystem.currentX[sceneSystem.activeSlot] - sceneSystem.startX[sceneSystem.activeSlot] < -80)
					{
						game.buttonAction = 140;
						swipeLocked = true;
					}
				}
				game.outlineWindow(170, 160, 300, 260);
				// Actions 130 and 140 reopen the confirm window for the previous or next food
				// item, which updates foodWindowItem.
				switch (game.buttonAction)
				{
					case 130:
						confirmBowlItem(nextFoodItem(game.foodWindowItem, -1));
						game.playSe10();
						break;

					case 140:
						confirmBowlItem(nextFoodItem(game.foodWindowItem, 1));
						game.playSe10();
						break;
				}
				if (!game.yesNoOpen)
				{
					game.foodWindowOpen = false;
					game.spriteLayer.clearItem(2);
					game.spriteLayer.clearItem(3);
					if (game.isYesAnswered())
					{
						// Item 0 skips the ownership check. Any other item with a zero flagBytes
						// entry shows a not-owned message and goes to 210.
						if (game.foodWindowItem != 0 && game.flagBytes[game.foodWindowItem] == 0)
						{
							String caption = game.formatText("%sを%%r持っていません", new Object[] {
								game.itemDisplayNames[game.foodWindowItem]
							});
							game.setSystemMessage(caption);
							setState(210);
						}
						else
						{
							// Moves to 202 with a 5-frame countdown and a fade, and 202 commits
							// the item when the countdown reaches zero.
							stepState(1);
							game.setCountDownFrameTimer(5);
							game.screenFade.startFade(64);
						}
					}
					else
					{
						// A No answer drops the choice and rebuilds the garden in state 100.
						setState(100);
						game.playSe1();
					}
				}
				handled = false;
				break;
			}

			case 202:
				if (game.isCountDownAt(0))
				{
					// Commits the item saved when the window last opened. The fade is reset and
					// the garden is rebuilt.
					game.setBowlItem(game.foodWindowTable, game.foodWindowItem, true);
					setState(100);
					game.playSound(5);
					game.screenFade.setFade(0, 0, 64);
				}
				handled = false;
				break;

			case 210:
				// Same wait as state 102, but with pending move 700.
				if (!game.busyFlag)
				{
					game.startPendingMove(700, 0, 4);
				}
				handled = false;
				break;

			case 300:
			{
				// Coming back from photo mode keeps the spoon as it was and only re-adds the mode
				// button. A fresh entry resets the spoon, removes the bowl and score sprites and
				// rebuilds the drop buttons.
				game.showGardenButtons();
				if (game.photoReturn)
				{
					game.photoReturn = false;
					applyButtonLayout();
					stepState(1);
					handled = true;
					break;
				}
				// From here on the spoon starts out dragging, and the highlight flags start
				// cleared.
				game.photoMode = false;
				game.releaseSpoon();
				game.resetSpoon();
				game.spoonDragging = true;
				game.removeSprite(10);
				game.removeSprite(11);
				game.removeSprite(12);
				clearDropButtons();
				addDropButtons();
				applyButtonLayout();
				if (game.dataStore.isSet(7))
				{
					game.disableButton(0);
					game.disableButton(13);
					game.disableButton(6);
					game.arrowVisible = false;
				}
				game.overTable = false;
				game.overPoint = false;
				game.photoReturn = false;
				stepState(1);
				handled = true;
				break;
			}

			case 301:
			{
				// Exit, menu and photo requests are checked before any spoon handling, so the
				// spoon does not move on those frames.
				boolean back = game.isBackPressed();
				if (game.buttonAction == 640 || back)
				{
					game.photoMode = false;
					game.playSe8();
					setState(100);
				}
				else if (game.isMenuPressed())
				{
					game.resetTouch();
					MainMenu.showMenu(game, 90);
					setState(1000);
				}
				else if (game.isButtonFired(13))
				{
					game.playSe8();
					game.photoReturn = true;
					game.photoMode = true;
					game.startPendingMove(1000, 0, 4);
				}
				else
				{
					check:
					{
						// Every break out of this labelled block skips the rest of this frame's
						// spoon handling once a drop target has been chosen.
						GardenEvents.update(game);
						carryingNekos = !game.spoonQueue.isEmpty();

						// Drop buttons 20 to 34 follow the scroll so their hit areas stay on their
						// tables.
						for (int id = 20; id < 35; id++)
						{
							game.spriteLayer.setOffsetX(id, -game.scrollX);
						}
						game.updateSpoon();

						// スプーンを離したらテーブルか置き場所に落とす
						if (game.spoonReleased && !game.spoonDragging && !game.spoonQueue.isEmpty())
						{
							for (int id = 20; id < 35; id++)
							{
								// A release over a table's drop button wins over floor points.
								// targetIndex takes the table from the button's value, and
								// stepState(3) goes straight to 304.
								if (game.hasButton(id) && isSpoonOverItem(id))
								{
									targetButton = id;
									targetIndex = game.spriteLayer.getValue(id);
									stepState(3);
									break check;
								}
							}
							// Floor points are ignored while flag 7 is set or in photo mode. A hit
							// jumps straight to 313.
							if (!game.dataStore.isSet(7) && !game.photoMode)
							{
								// spoonDragging is turned on briefly, only while findDropPoint runs.
								game.spoonDragging = true;
								int point = findDropPoint();
								game.spoonDragging = false;
								if (point >= 0)
								{
									targetButton = -1;
									targetIndex = point;
									setState(313);
									break check;
								}
							}
						}

						// Runs only when no drop was chosen this frame.
						game.updateDrag();

						// 画面端まで運んだらスクロールする
						if (game.autoScroll && game.spoonDragging && game.spoon.getY() > -game.graphics.letterboxY + 240)
						{
							// Within 100 px of the left edge the scroll is pushed with +20, and
							// within 100 px of the right edge with -20. This happens only while
							// dragging below the letterbox top plus 240.
							if (game.spoon.getX() <= -game.graphics.letterboxX + 100)
							{
								game.getNiwasakiScroller().setPendingVx(20.0F);
							}
							if (game.graphics.getViewWidth() - 100 <= game.spoon.getX())
							{
								game.getNiwasakiScroller().setPendingVx(-20.0F);
							}
						}
						// Tracking is turned off only around this updateScroll call while
						// dragging, then turned back on.
						if (game.spoonDragging)
						{
							game.getNiwasakiScroller().tracking = false;
						}
						updateScroll();
						game.getNiwasakiScroller().tracking = true;

						// The face depends on the first cat's size: size 0 gives 3, or 6 with more
						// than one cat, size 1 gives 4, size 2 gives 5, and size 3 gives 7, or 8
						// with more cats. An empty spoon gives 2, and other sizes keep the
						// previous face.
						int image = -1;
						if (game.spoonQueue.isEmpty())
						{
							game.spoonFace = 2;
						}
						else
						{
							int neko = game.spoonQueue.get(0);
							int size = game.nekoSizes[neko];
							if (size == 0)
							{
								if (game.spoonQueue.count <= 1)
									game.spoonFace = 3;
								else
									game.spoonFace = 6;
							}
							else if (size == 2)
							{
								game.spoonFace = 5;
							}
							else if (size == 1)
							{
								game.spoonFace = 4;
							}
							else if (size == 3)
							{
								if (game.spoonQueue.count <= 1)
									game.spoonFace = 7;
								else
									game.spoonFace = 8;
							}
							image = 9;
						}

						// Recomputed every frame. Floor points are suppressed under flag 7 and in
						// photo mode, which matches the release rules above.
						game.overTable = false;
						game.overPoint = false;
						if (!game.spoonQueue.isEmpty())
						{
							for (int id = 20; id < 35; id++)
							{
								if (game.hasButton(id) && isSpoonOverItem(id))
								{
									game.overTable = true;
									break;
								}
							}
							if (findDropPoint() >= 0)
							{
								game.overPoint = true;
							}
						}
						if (game.dataStore.isSet(7))
						{
							game.overPoint = false;
						}
						if (game.photoMode)
						{
							game.overPoint = false;
						}
						// Face 10 marks a valid target while dragging. With image -1 the face is
						// used for both arguments of setSpoonImage.
						if ((game.overTable || game.overPoint) && game.spoonDragging)
						{
							game.spoonFace = 10;
							image = -1;
						}
						if (image >= 0)
						{
							game.setSpoonImage(game.spoonFace, image);
						}
						else
						{
							int face = game.spoonFace;
							game.setSpoonImage(face, face);
						}
					}
				}
				handled = false;
				break;
			}

			case 302:
			{
				// Moves the spoon to two thirds of its width right of the table and 100 px above
				// it, and state 303 steps it until it finishes.
				int x = game.getTableX(targetIndex) + game.getSpoonW() * 2 / 3;
				int y = game.getTableY(targetIndex) - 100;
				game.spoon.moveTo(x, y, 20);
				stepState(1);
				handled = true;
				break;
			}

			case 303:
				// Holds here while the move is in progress. handled stays false, so the common
				// update keeps running.
				game.spoon.step();
				if (!game.spoon.isFinished())
				{
					handled = false;
					break;
				}
				stepState(1);
				handled = true;
				break;

			case 304:
			{
				ScreenFade fader = game.screenFade;
				// A fade already heading to level -255 is left alone so it does not restart.
				// Otherwise a new one starts.
				if (!(fader.isFading() && fader.goalLevels[0] == -255))
				{
					fader.setFade(0, -255, 20);
				}
				game.playSound(16);
				stepState(1);
				handled = true;
				break;
			}

			case 305:
				// Waits for the fade before placing cats, so the placement happens while the
				// screen is faded.
				if (game.screenFade.isFading())
				{
					handled = false;
					break;
				}
				carryingNekos = false;
				stepState(1);
				handled = false;
				break;

			// テーブルに猫を置く
			case 306:
			{
				// The table index comes from the button's value. The spot search continues from
				// the last used spot, because each placement fills that spot.
				int table = game.spriteLayer.getValue(targetButton);
				int space = 0;
				// With spots 0 to 2 and spot 0 taken, the first cat gets spot 1 and the next
				// search resumes at 1. Placement stops when the table refuses, the item is empty
				// or no spot is free, and the rest stay queued.
				while (!game.spoonQueue.isEmpty())
				{
					findSpace:
					{
						if (game.canPlaceOn(game.getCurrentBg(), table))
						{
							int item = game.placedItems[table];
							if (item >= 0)
							{
								int parts = game.itemSpotCounts[item];
								for (; space < parts; space++)
								{
									if (game.getOccupant(table, game.itemSpots[item][space]) < 0)
									{
										break findSpace;
									}
								}
							}
						}
						// Reached when no free spot is found, which ends the placement loop.
						space = -1;
					}
					if (space < 0)
					{
						break;
					}
					// Removes the head of the queue by shifting the remaining entries down one
					// place.
					IntQueue queue = game.spoonQueue;
					int neko;
					if (queue.isEmpty())
					{
						neko = -1;
					}
					else
					{
						neko = queue.items[0];
						for (int i = 0; i < queue.count; i++)
						{
							queue.items[i] = queue.items[i + 1];
						}
						queue.count--;
					}
					// putNeko is given the pet kind from the cat's slot and a random facing. The
					// cat is then taken off the spoon.
					int kind = game.slotPets[neko];
					game.putNeko(kind, table, space, AlbumScene2.randomDirection(), -1, false);
					game.removeFromSpoon(neko);
				}
				// Moving from flag 7 to flag 8 advances the guide, and the next setup shows advice
				// 31.
				if (game.dataStore.isSet(7))
				{
					game.dataStore.clear(7);
					game.dataStore.set(8);
				}
				// Undoes the -255 fade from 304 over 20 frames before the rebuild.
				game.screenFade.setFade(0, 0, 20);
				setState(100);
				handled = false;
				break;
			}

			case 310:
			{
				// Same approach as 302, but aimed at a floor drop point converted to screen space.
				int bg = game.getCurrentBg();
				int point = targetIndex;
				int[][] points = game.getDropPoints(bg);
				int x = game.toScreenX(points[point][0]) + game.getSpoonW() * 2 / 3;
				int y = game.toScreenY(points[point][1]) - 100;
				game.spoon.moveTo(x, y, 20);
				stepState(1);
				handled = true;
				break;
			}

			case 311:
				game.spoon.step();
				if (!game.spoon.isFinished())
				{
					handled = false;
					break;
				}
				stepState(1);
				handled = true;
				break;

			case 312:
				// Clears carrying before 313 places the cats on the point.
				carryingNekos = false;
				stepState(1);
				handled = false;
				break;

			// 置き場所に猫を置く
			case 313:
			{
				// Unlike the table case, every queued cat goes to this point, with no spot check.
				int point = targetIndex;
				while (!game.spoonQueue.isEmpty())
				{
					int neko = game.spoonQueue.pop();
					game.putOnPoint(neko, game.slotPets[neko], point);
				}
				setState(100);
				handled = false;
				break;
			}

			// たからもの演出の開始
			case 500:
				game.treasureShowing = true;
				game.scrollX = game.getNiwasakiScrollX();
				game.spriteLayer.clearUpToLayer();
				// coins[12] holds the cat index plus one, so 0 means no treasure is pending.
				game.treasureNeko = game.coins[12] - 1;
				// Maps the cat's treasure id through slotIndexOf to get the image and name index
				// used when drawing.
				game.treasureItem = game.slotIndexOf[game.petTreasures[game.treasureNeko]];
				game.treasurePhase = 0;
				// An animated cat starts 200 px left of the visible area and slides in. Any other
				// cat grows from scale 0 at x 320.
				if (game.isAnimatedTreasure(game.treasureNeko))
				{
					game.treasureX = -graphics.letterboxX - 200;
				}
				else
				{
					game.treasureX = 320;
					game.treasureScale = 0.0F;
				}
				game.screenFade.setFade(2, 232, 5);
				game.seTimers[2] = 0;
				stepState(1);
				handled = true;
				break;

			case 501:
			{
				MapLayer takaraNekoAnime = game.getTakaraNekoAnime();
				// Without the animation the reveal is skipped and the treasure is granted
				// directly.
				if (takaraNekoAnime == null)
				{
					setState(503);
					handled = true;
					break;
				}
				if (game.isAnimatedTreasure(game.treasureNeko))
				{
					// Moves 5 px per qualifying frame up to 330. From x -200 that takes (330 +
					// 200) / 5 = 106 steps.
					if (game.getFrameTime() >= 40)
					{
						takaraNekoAnime.updatePosition();
						game.treasureX += 5;
						if (game.treasureX >= 330)
						{
							game.treasurePhase = 1;
							game.treasureX = 330;
							game.seTimers[2] = 0;
							game.setCountDownFrameTimer(10);
							stepState(1);
						}
					}
				}
				else if (game.getFrameTime() >= 80)
				{
					// Grows by 0.03 per qualifying frame: 33 steps reach about 0.99 and the 34th
					// reaches 1, which is then held at exactly 1.
					game.treasureScale += 0.03F;
					if (!(game.treasureScale < 1.0F))
					{
						game.treasureScale = 1.0F;
						game.seTimers[2] = 0;
						game.setCountDownFrameTimer(10);
						stepState(1);
					}
				}
				handled = false;
				break;
			}

			case 502:
				game.getTakaraNekoAnime();
				// A tap counts only once the 10-frame countdown has reached zero.
				if (game.isCountDownAt(0) && sceneSystem.hasPendingClick())
				{
					stepState(1);
				}
				handled = false;
				break;

			case 503:
			{
				game.playSound(0);
				int neko = game.treasureNeko;
				GridFlagSet progress = game.dataStore;
				// The treasure is recorded as data flag petTreasures[neko] + 100. The pending
				// count is cleared and saved at once, so a restart does not repeat the reveal.
				progress.set(progress.owner.petTreasures[neko] + 100);
				game.coins[12] = 0;
				game.saveGame(false);
				game.setCountDownFrameTimer(10);
				stepState(1);
				handled = true;
				break;
			}

			case 504:
				// The get effect keeps animating until a tap after the countdown closes the
				// reveal.
				game.seFlags[2] = 1;
				game.getEffect("ef_takara_get").updatePosition();
				if (game.isCountDownAt(0) && sceneSystem.hasPendingClick())
				{
					game.screenFade.setFade(2, 0, 64);
					game.treasureShowing = false;
					setState(100);
				}
				handled = false;
				break;

			// 広告を見るか確認する
			case 600:
				// Steps before opening so 601 waits for the answer. Music is paused for the ad.
				stepState(1);
				game.pauseBgm(1);
				game.playSe9();
				game.openYesNo(game.localize("中から広告（動画）を発見！%r見るとスプーンがもらえるみたい%r広告を見ますか？"), 0);
				if (game.isEnglishChosen())
				{
					game.setYesNoFontSize(24);
				}
				handled = false;
				break;

			case 601:
				if (!game.yesNoOpen)
				{
					// Yes goes on to the ad in 602, and No returns to setup.
					if (game.isYesAnswered())
					{
						game.playSe8();
						stepState(1);
					}
					else
					{
						game.playSe8();
						setState(100);
					}
				}
				handled = false;
				break;

			case 602:
				// Loading state 1 waits, state 2 shows the interstitial, and any other state falls
				// back to the house ad overlay.
				switch (game.getInterstitialAdvLoadingState())
				{
					case 1:
						break;

					case 2:
						game.showInterstitialAd();
						game.setCountDownFrameTimer(10);
						stepState(1);
						break;

					default:
						setState(650);
						break;
				}
				handled = false;
				break;

			// Waits for both the countdown and the end of ad playback before showing the reward.
			case 603:
				if (game.isCountDownAt(0) && !game.activity.adPlaying)
				{
					stepState(1);
				}
				handled = false;
				break;

			case 604:
				// Button 14 goes on layer 1, and drawScene's phase 6 positions it inside the
				// reward panel each frame.
				game.adRewardShown = true;
				game.spriteLayer.setLayer(1);
				game.showButton(14, 186);
				stepState(1);
				handled = false;
				break;

			// ユーザがパネルを確認して戻す
			case 605:
			{
				boolean back = game.isBackPressed();
				boolean confirmed = game.isButtonFired(14);
				// Any key, the panel's button or back confirms the reward.
				if (game.isAnyKeyPressed() || confirmed || back)
				{
					game.playSe8();
					int slot = selectedSlot;

					game.addSilver(1);

					long newDate = System.currentTimeMillis();
					// A negative clock value skips the stamp, so the slot stays eligible. Either
					// way the slot is hidden until updateSlots runs again.
					if (newDate >= 0L)
					{
						int stampIndex = getStampIndex(slot);
						game.nekoData[stampIndex] = newDate;
					}

					// Hiding the slot here stops a second tap before the next updateSlots.
					advertSlotVisible[slot] = false;

					game.saveGame(false);
					game.adRewardShown = false;
					setState(100);
				}
				handled = false;
				break;
			}

			case 650:
				MainMenu.showAdButtons(game);
				game.sceneStep++;
				handled = false;
				break;

			case 651:
				// Button 58 plays a sound and continues. Button 59 continues and opens the site.
				// Both lead to 652 and then to the reward at 604.
				if (game.isButtonFired(58))
				{
					game.playSe1();
					game.sceneStep++;
				}
				else if (game.isButtonFired(59))
				{
					game.sceneStep++;
					game.activity.openUrl("http://www.studio.example");
				}
				handled = false;
				break;

			case 652:
				MainMenu.hideAdButtons(game);
				// After the house ad overlay the flow rejoins the reward at 604, so the spoon is
				// granted either way.
				game.sceneStep = 604;
				handled = false;
				break;

			// 終了確認
			case 900:
				// Opens the exit confirm. The step moves to 901 at once so the answer is read next
				// frame.
				game.playSe9();
				game.openYesNo(game.localize("アプリを終了しますか？"), -20);
				stepState(1);
				handled = true;
				break;

			case 901:
				if (!game.yesNoOpen)
				{
					// Yes fades out for 4 frames before exitApp in 902, and No rebuilds the
					// garden.
					if (game.isYesAnswered())
					{
						game.setCountDownFrameTimer(4);
						game.screenFade.startFade(64);
						stepState(1);
					}
					else
					{
						game.playSe1();
						setState(100);
					}
				}
				handled = false;
				break;

			case 902:
				if (game.isCountDownAt(0))
				{
					game.exitApp();
					// No case handles 903, so after exitApp the switch does nothing while
					// updateCommon keeps running.
					stepState(1);
				}
				handled = false;
				break;

			case 1000:
				// The menu decides whether the common update runs. When it closes, seFlags[4] is
				// set to 3 and the garden is rebuilt.
				handled = MainMenu.stepMenu(game);
				if (!MainMenu.isOpen(game))
				{
					game.seFlags[4] = 3;
					setState(100);
				}
				break;
		}

		// Skipped on setup-only frames that set handled to true.
		if (!handled)
		{
			game.updateCommon();
		}

		return handled;
	}

	/**
	 * Looks for the first active cat among 150 sitting on the given table. The listed cat
	 * indices turn drawing off. When no cat is found the index is -1, so the result is true.
	 */
	final boolean isTableVisible(int table)
	{
		// Only the lowest-index active cat on the table counts, so a listed cat with a higher
		// index does not hide the table.
		int nekoIndex = -1;

		// 同じ種類の猫がいるか確認
		for (int i = 0; i < AlbumScene2.PET_MAX; i++)
		{
			if (game.nekoExists[i] && game.isNekoActive(i) && game.nekoPositions[i][0] == table)
			{
				nekoIndex = i;
				break;
			}
		}
		// Cat 101 sitting on the table hides it. Cat 5 or no cat at all, index -1, leaves it
		// visible.
		switch (nekoIndex)
		{
			case 101:
			case 102:
			case 103:
			case 107:
			case 108:
			case 109:
			case 111:
			case 140:
				return false;
		}
		return true;
	}

	final void drawScene()
	{
		// 箱庭画面
		drawWorld();

		// Phase 3 draws the spoon layer, phase 6 the advert reward panel, and every other phase
		// the coin panels and the treasure overlay.
		switch (game.sceneStep / 100)
		{
			// Drop marks and carried cats are drawn first, then highlight image 223 with its
			// bottom-right corner at the spoon bowl. The spoon is hidden in photo mode.
			case 3:
			{
				game.drawDropMarks(graphics);
				game.drawSpoonNekos();

				if (game.overTable || game.overPoint)
				{
					// The highlight appears whenever either target flag is set, and state 301 has
					// already cleared the floor flag where floor drops are not allowed.
					CachedBitmap im = game.getImage(223);
					int x = game.getSpoonBowlX() - im.imageWidth;
					int y = game.getSpoonBowlY() - im.imageHeight;

					graphics.drawSpriteNatural(im, x, y, 0);
				}

				if (!game.photoMode)
				{
					game.drawSpoon();
				}

				drawCaption();
				game.drawSpoonEffects();
			}
				break;

			// Layer 0 sprites are drawn under a dim, then the reward panel centred on screen.
			case 6:
			{
				game.spriteLayer.drawLayerItems(0);
				game.dimScreen(64);

				// The panel is drawn only while button 14 exists. The button is placed 20 px above
				// the panel's bottom edge.
				if (game.hasButton(14))
				{
					int w = game.getImageWidth(21);
					int h = game.getImageHeight(21);
					int x = game.centeredLeft(w);
					int y = game.centeredTop(h);
					graphics.drawSpriteNatural(game.getImage(21), x, y, 0);
					game.outlineWindow(x, y, w, h);
					game.setDefaultFont();
					game.setDefaultFont();
					String caption = game.formatText("スプーンをうけとりました", new Object[0]);
					int cx = LayoutUtil.centerInRange(sceneSystem.measureTextWidth(graphics, caption), x, x + w);
					sceneSystem.drawText(graphics, caption, cx, y + 30, 36, 0);
					game.drawSpoonIcon(1, 1, x + w / 2, y + h / 2);
					int buttonY = y + h - game.getImageHeight(14) - 20;
					game.setButtonCenterX(14);
					game.setSpriteY(14, buttonY);
				}
				drawPanels();
			}
				break;

			default:
			{
				drawPanels();

				game.screenFade.drawFade(2);

				// たからもの演出
				if (game.treasureShowing)
				{
					// An animated treasure cat is drawn at treasureX on y 640. Otherwise it is
					// drawn near the centre scaled by treasureScale, with zoom reset to 1
					// afterwards so later drawing is not scaled.
					if (game.isAnimatedTreasure(game.treasureNeko))
					{
						int x = game.treasureX;
						AlbumScene2.drawTreasureNeko(game.getTakaraNekoAnime(), game.graphics, x, 640);
					} else if (0.0F < game.treasureScale)
					{
						int x = game.graphics.viewWidth / 2 - 16;
						// The zoom has to be restored after drawing because every later drawing
						// would use the same scale.
						game.graphics.zoomScale = game.treasureScale;
						AlbumScene2.drawTreasureNeko(game.getTakaraNekoAnime(), game.graphics, x, 640);
						game.graphics.zoomScale = 1.0F;
					}
					if (!game.isCountDownAt(2))
					{
						int w = game.getImageWidth(78);
						int h = game.getImageHeight(78);
						int x = game.graphics.centerX(w);
						game.graphics.drawSpriteNatural(game.getImage(78), x, 200.0F, 0);

						// たから画像
						int cx = w / 2 + x;
						int cy = h / 2 + 200 + 30;
						game.graphics.drawSpriteNatural(game.loadTakaraImage(game.treasureItem), cx, cy, 3);

						game.setDefaultFont();

						String caption = game.getTreasureName(game.treasureItem, true);
						// Long names switch to the small font: 9 or more characters in Japanese,
						// or 16 or more in English.
						if (game.isJapaneseChosen() && caption.length() >= 9)
							game.setSmallFont();
						else if (game.isEnglishChosen() && caption.length() >= 16)
							game.setSmallFont();
						else
							game.setNormalFont();

						cx = w / 2 + x;
						game.graphics.drawText(caption, cx, 255.0F, 3);

						cx = w / 2 + x + 25;
						cy = h / 2 + 200;
						game.getEffect("ef_takara_get").drawFrame(game.graphics, cx, cy);

						// たからものをもらったお知らせ
						int noticeX = game.centeredLeft(game.getImageWidth(347));
						game.graphics.drawSpriteNatural(game.getImage(347), noticeX, 680.0F, 0);
						String message = game.formatText("%sから%%r【たからもの】をもらいました", new Object[] {
							game.getPetName(game.treasureNeko)
						});
						game.setNormalFont();
						game.gameSystem.drawText(game.graphics, message, noticeX + 55, 716, 36, 0);
					}
				}
			}
				break;
		}
	}

	final void drawCaption()
	{
		// Draws the photo mode label 5 px from the right edge in white with a shadow, unless
		// hideUi is set.
		if (game.photoMode && !game.hideUi)
		{
			game.setDefaultFont();
			graphics.setTextSize(24);
			int x = graphics.getViewWidth() - 5;
			int y = (-graphics.letterboxY) + 15;
			graphics.drawTextShadowed(game.localize("さついえい中"), x, y, 4, 0,
					0, 0, 0xff, 0xff, 0xff);
		}
	}

	/**
	 * Shows an advert bubble for each slot whose stored timestamp falls on an earlier day in
	 * Japanese local time. Before flag 10 every slot is hidden. The info board pops up on its own
	 * while fewer than 3 have been shown and none was shown this session.
	 */
	final void updateSlots()
	{
		for (int i = 0; i < advertSlotVisible.length; i++)
		{
			if (!game.dataStore.isSet(10))
			{
				advertSlotVisible[i] = false;
			} else
			{
				// 日付が変わったスロットを有効にする
				int year = CommonUtils.getYear(getSlotTimestamp(i), Locale.JAPAN);
				int month = CommonUtils.getMonth(getSlotTimestamp(i), Locale.JAPAN);
				int day = CommonUtils.getDayOfMonth(getSlotTimestamp(i), Locale.JAPAN);
				advertSlotVisible[i] = game.isNewDay(year, month, day);
			}
		}

		// Only sets the flag. State 100 clears it when it uses it.
		if (!game.adWatched && game.coins[18] < 3)
		{
			advertReady = true;
		}
	}

	final void drawFoodWindow()
	{
		// The window is 300 by 260 at y 160. The icon and name are centred, and the owned count is
		// drawn only for exclusive items.
		int x = game.centeredLeft(300);
		int y = 160;
		int w = 300;
		int h = 260;
		game.drawWindow(x, y, w, h);
		int item = game.foodWindowItem;
		int cx = graphics.viewWidth / 2;
		graphics.drawSpriteNatural(game.getItemIcon(game.itemImageNames[item]), cx, 250.0F, 1);
		game.setBlackFont();
		graphics.setColorRgb(0, 0, 0);
		graphics.drawText(game.itemDisplayNames[item], cx, 180.0F, 1);
		// 所持数
		if (game.exclusive[item])
		{
			game.drawCount(game.flagBytes[item], 440, 360);
		}
		// 残量ゲージ
		if (game.foodWindowItem == game.placedItems[game.foodWindowTable])
		{
			// Only table 0 counts as bowl 0, and any other table is bowl 1. The gauge appears only
			// when the shown item is the one already in the bowl.
			int bowl = game.foodWindowTable == 0 ? 0 : 1;
			int bowlTable = AlbumScene2.getBowlTable(bowl);
			int foodIndex = AlbumScene2.getFoodIndex(game.placedItems[bowlTable]);
			float per;
			if (foodIndex >= 0)
			{
				// Bowl 0's eaten amount is in coins[9] and bowl 1's in coins[11].
				int eatenIndex = bowl > 0 ? 11 : 9;
				int eaten = game.coins[eatenIndex];

				// Fraction of food left. With foodAmounts 5, max is 60. With 15 eaten it gives 45 / 60 =
				// 0.75, and 0.75 * 228 = 171 px. Eating max or more gives 0.
				int max = game.foodAmounts[foodIndex] * 12;
				per = max <= eaten ? 0 : (float) (max - eaten) / max;
			} else
				per = 0;

			CachedBitmap frame = game.getImage(30);
			int i;
			// The empty frame is a left cap at 200, five 32 px middle pieces from 230, a 20 px
			// piece at 390 and a right cap anchored at 440.
			for (i = 0; i < 5; i++)
			{
				graphics.drawSpriteFrameSized(frame, 32, 0, 33, 22, 230 + i * 32, 370.0F, 0);
			}
			graphics.drawSpriteFrameSized(frame, 32, 0, 20, 22, 230 + i * 32, 370.0F, 0);

			graphics.drawSpriteFrameSized(frame, 0, 0, 32, 22, 200.0F, 370.0F, 0);
			graphics.drawSpriteFrameSized(frame, 64, 0, 32, 22, 440.0F, 370.0F, 4);

			// When eaten is at least max, including max 0, the ratio is 0 and the fill width is 0,
			// so nothing more is drawn.
			int barWidth = 228;
			int fillWidth = (int) (barWidth * per);
			if (fillWidth != 0)
			{
				frame = game.getImage(31);
				// A fill of 171 gives (171 - 60) / 32 = 3 full pieces at 236, 268 and 300, then a
				// 15 px remainder at 332. The caps sit at 206 and 377.
				if (fillWidth >= 50)
				{
					for (i = 0; i < (fillWidth - 60) / 32; i++)
					{
						graphics.drawSpriteFrameSized(frame, 32, 0, 33, 22, 236 + i * 32, 370.0F, 0);
					}
					int rest = (fillWidth - 60) % 32;
					if (rest > 0)
						graphics.drawSpriteFrameSized(frame, 32, 0, rest, 22, 236 + i * 32, 370.0F, 0);
					graphics.drawSpriteFrameSized(frame, 0, 0, 32, 22, 206.0F, 370.0F, 0);
					graphics.drawSpriteFrameSized(frame, 64, 0, 32, 22, 206 + fillWidth, 370.0F, 4);
				} else
				{
					// Narrow fills are made of two halves from the cap frames. For a fill of 10,
					// adding 1 gives 11, so each half is 5 px, with the right one cut from x 91
					// and placed at 216.
					cx = 206;
					if (fillWidth < 2)
						fillWidth = 2;
					fillWidth += 1;
					graphics.drawSpriteFrameSized(frame, 0, 0, fillWidth / 2, 22, cx, 370.0F, 0);
					graphics.drawSpriteFrameSized(frame, 96 - fillWidth / 2, 0, fillWidth / 2, 22, cx + fillWidth - 1, 370.0F, 4);
				}
			}
		}
	}

	final void addDropButtons()
	{
		// Drop button ids come from the table's position in draw order, not from its index. Each
		// button carries action 680 with the table as its value, and an existing id is left as it
		// is.
		int bg = game.getCurrentBg();
		int tables[] = loadTableDrawOrder(bg);
		for (int i = 0; i < tables.length; i++)
		{
			int table = tables[i];
			boolean canSet = false;
			// 空いているテーブルに置ける場所があるか
			if (!game.isTableUsed(table) && game.canPlaceOn(bg, table))
			{
				int item = game.placedItems[table];
				if (item >= 0)
				{
					int length = game.itemSpotCounts[item];
					for (int j = 0; j < length; j++)
					{
						if (game.getOccupant(table, game.itemSpots[item][j]) < 0)
						{
							canSet = true;
							break;
						}
					}
				}
			}

			if (!canSet)
			{
				continue;
			}

			int id = i + 20;

			if (game.hasButton(id))
				continue;

			int x = game.getTableButtonX(bg, table);
			int y = game.getTableButtonY(bg, table);
			game.addButton(id, x, y, 680, table);
		}
	}

	final void clearDropButtons()
	{
		// Removes ids 20 up to 20 plus the table count, the same range addDropButtons may use for
		// this background.
		int tables[] = loadTableDrawOrder(game.getCurrentBg());
		for (int i = 0; i < tables.length; i++)
		{
			game.removeSprite(i + 20);
		}
	}

	final void drawWorld()
	{
		// 画面をズラす
		if (game.shakeX != 0)
			graphics.translateX(game.shakeX);

		game.drawBackground();

		// While cats are carried, every table that has a drop button is reset to state 0.
		if (carryingNekos)
		{
			for (int id = 20; id < 35; id++)
			{
				if (game.hasButton(id))
				{
					int table = game.spriteLayer.getValue(id);
					game.setTableState(table, 0);
				}
			}
		}

		// 広告スロット
		for (int i = 0; i < advertSlotVisible.length; i++)
		{
			if (advertSlotVisible[i])
			{
				CachedBitmap bubble = game.getImage(328);
				// Adds back the offsets that getSlotX and getSlotY removed, so the bubble is drawn
				// at the slot's bottom-centre position.
				int x = getSlotX(i) + getSlotWidth() / 2;
				int y = getSlotY(i) + getSlotHeight();
				graphics.drawSpriteNatural(bubble, x, y, 9);
			}
		}

		// テーブルと猫を奥から順に描く
		int nekoOrder[] = CommonUtils.argsort(game.getSlotYs());
		// Tables and cats are both sorted by Y and merged so farther objects are drawn first. An
		// exhausted list uses 9999999 so the other list drains, and on equal Y the table is drawn
		// first.
		int points[] = loadTableDrawOrder(game.coins[14]);

		// With tables at Y 100 and 300 and a cat at 200, the order is table, cat, table.
		int i = 0, j = 0;
		while (points.length > i || nekoOrder.length > j)
		{
			int point = 0;
			int tableY = 9999999;
			if (i < points.length)
			{
				point = points[i];
				int bg = game.getCurrentBg();
				tableY = point < 0 ? 0
						: game.bgData.tablePositions[bg].length <= point ? 0 : game.bgData.tablePositions[bg][point][1];
			}

			int neko = 0, nekoY = 9999999;
			if (j < nekoOrder.length)
			{
				neko = nekoOrder[j];
				nekoY = game.nekos[neko].getY();
			}
			// A cat in state 600 is still consumed from the order but not drawn.
			if (nekoY < tableY)
			{
				if (game.getNekoState(neko) != 600)
				{
					game.drawNeko(neko);
				}

				j++;
				continue;
			}

			// だれかがテーブルに座っている
			boolean occupied = false;
			for (int k = 0; k < AlbumScene2.PET_MAX; k++)
			{
				if (game.isNekoPresent(k) && game.isNekoActive(k) && game.nekoPositions[k][0] == point)
				{
					occupied = true;
					break;
				}
			}
			// A bowl whose status is -2 counts as occupied even with no cat at it.
			int slot = AlbumScene2.getBowlIndex(point);
			if (slot >= 0 && game.getBowlStatus(slot) == -2)
			{
				occupied = true;
			}
			if (game.placedItems[point] >= 0)
			{
				MapLayer tableAnime = game.getTableAnime(point);

				if (tableAnime != null)
				{
					boolean present = isTableVisible(point);
					if (occupied)
						tableAnime.setPose(2);
					else
						tableAnime.setPose(0);

					// Each table animates from its own frame offset, point * 8 + point % 8, which
					// is 27 for table 3. The division by 2 halves the speed.
					tableAnime.setFrameStep((game.frameCounter + (point * 8 + point % 8)) / 2);
					if (present)
					{
						int px = game.getTableX(point);
						int py = game.getTableY(point);
						tableAnime.drawFrame(graphics, px, py);
					}

					// ご飯
					if (occupied)
					{
						// Unused food entries are marked -9999 so argsortSkipping leaves them out
						// and only real food is drawn, in sorted order.
						for (int l = game.foodCounts[point]; l < foodSlotCount; l++)
							game.foodOrder[point][l] = -9999;

						int sortedY[] = CommonUtils.argsortSkipping(game.foodOrder[point], -9999);
						for (int l = 0; l < sortedY.length; l++)
						{
							int foodIndex = sortedY[l];
							int foodType = game.foodTypes[point][foodIndex];
							int px = game.foodXs[point][foodIndex] - game.scrollX;
							int py = game.foodYs[point][foodIndex];
							MapLayer foodAnime = game.getFoodAnime(foodType, point);
							if (foodAnime != null)
							{
								foodAnime.drawFrame(graphics, px, py);
							}
						}
					}

					// A second pose is drawn over the food, so the food appears between the
					// table's back and front.
					if (occupied)
					{
						tableAnime.setPose(3);
					} else
					{
						tableAnime.setPose(1);
					}
					tableAnime.setFrameStep((game.frameCounter + (point * 8 + point % 8)) / 2);
					if (present)
					{
						int x = game.getTableX(point);
						int y = game.getTableY(point);
						tableAnime.drawFrame(graphics, x, y);
					}
				}
			}
			i++;
		}
		drawEngawa();

		// ゴハンが空のお皿に吹き出しを出す
		int tables[] = loadTableDrawOrder(game.coins[14]);
		for (int id = 0; id < tables.length; id++)
		{
			int table = tables[id];
			boolean present;
			// The hungry bubble appears only after flag 10, for an empty table that maps to a bowl
			// that is still ready, while currentScene is 300 and that bowl's button 10 or 11
			// exists.
			if (!game.dataStore.isSet(10))
			{
				present = false;
			} else if (!game.isTableEmpty(table))
			{
				present = false;
			} else
			{
				int bowl = AlbumScene2.getBowlIndex(table);
				present = bowl >= 0 && game.bowlReady[bowl] && game.currentScene == 300;
			}
			if (present)
			{
				int plateID = 10;
				if (AlbumScene2.getBowlIndex(table) == 1)
					plateID = 11;
				if (game.hasButton(plateID))
				{
					CachedBitmap im = game.getImage(59);
					float x = game.getTableX(table) - 42;
					// The Y offset comes from serpentineIndex of frameCounter, so the bubble's
					// height changes with the frame.
					float y = game.getTableY(table) + TouchManager.serpentineIndex(game.frameCounter, 10) - 15;
					graphics.drawSpriteNatural(im, x, y, 8);
				}
			}
		}

		// 画面を戻す
		if (game.shakeX != 0)
			graphics.translateX(-game.shakeX);
	}

	final void drawEngawa()
	{
		// The engawa image is anchored at the play area's origin in screen space plus an offset
		// for each background.
		int planeLeftTopX = game.toScreenX(0);
		int planeLeftTopY = game.toScreenY(0);

		String imageName = game.getEngawaImageName();
		CachedBitmap engawa = game.loadImageCached(imageName, -1);
		if (engawa != null)
		{
			int bg = game.getCurrentBg();
			// In low quality mode the bitmap is drawn stretched to twice its width and height.
			if (OptionMenu.isLowQualityOn(game))
			{
				int px = getEngawaOffsetX(bg) + planeLeftTopX;
				int py = planeLeftTopY + getEngawaOffsetY(bg);
				int w = engawa.imageWidth * 2;
				int h = engawa.imageHeight * 2;
				graphics.drawSpriteRect(engawa, px, py, w, h, 0);
			}
			// 通常描画
			else
			{
				int px = planeLeftTopX + getEngawaOffsetX(bg);
				int py = planeLeftTopY + getEngawaOffsetY(bg);

				graphics.drawSpriteNatural(engawa, px, py, 0);
			}
		}
	}
}
