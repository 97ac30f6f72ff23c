/*
 * Drives the room-select screen of the album scene. runState advances game.sceneStep through
 * setup, layout, input, house expansion, purchase and the redecorate confirmation, and drawItems
 * paints the list that createList builds. One shared instance is rebound to a scene by
 * getInstance, so the static helpers getIcon, confirmPrompt and restoreView let other code reuse
 * the icon lookup and the confirm-and-switch steps. Purchases and expansion spend points with
 * addPoints and save at once. Switching rooms stores the current room's goods in rankTable and
 * loads the goods stored for the new room.
 */
package jp.co.cymevan.spoonpetatsume;

import android.graphics.Rect;
import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;

final class PurchaseState2 extends ScreenBase
{
	/**
	 * Created lazily the first time it is needed, and every static entry point reaches it through
	 * getInstance.
	 */
	private static PurchaseState2 instance;

	private PurchaseState2()
	{
	}

	/**
	 * Builds the path under a language root. Index 0 gives the expansion icon when the two-part
	 * check fails; otherwise each index maps to a two-digit file, so 7 becomes bg/icon/07.png.
	 */
	private CachedBitmap getBgIcon(int bgIndex)
	{
		String imageRoot;
		if (this.game.isJapaneseChosen())
			imageRoot = "image/";
		else
			imageRoot = "lang/en/image/";

		if ((!this.game.rollChance() || !this.game.dataStore.isSet(21)) && bgIndex == 0)
			return this.game.loadImageCached(imageRoot + "bg/icon/kakutyou.png", -1);
		else
			return this.game.loadImageCached(imageRoot + "bg/icon/" + CommonUtils.zeroPadInt(bgIndex, 2) + ".png", -1);
	}

	static CachedBitmap getIcon(AlbumScene2 scene, int bgIndex)
	{
		return getInstance(scene).getBgIcon(bgIndex);
	}

	static boolean confirmPrompt(AlbumScene2 scene)
	{
		return getInstance(scene).showConfirm();
	}

	static boolean restoreView(AlbumScene2 scene)
	{
		return getInstance(scene).restoreScreen();
	}

	/**
	 * Calls attach with the given scene on every call, not only on creation, so the shared
	 * instance works with whichever scene called last.
	 */
	static PurchaseState2 getInstance(AlbumScene2 scene)
	{
		if (instance == null)
			instance = new PurchaseState2();
		instance.attach(scene);
		return instance;
	}

	/**
	 * Asks whether to redecorate to the chosen room and moves sceneStep on by one (400 to 401),
	 * where restoreScreen waits for the answer. It always returns false.
	 */
	private boolean showConfirm()
	{
		this.game.playSe9();
		this.game.openYesNo(this.game.formatText("【%s】に%%rもようがえしますか？", new Object[] {
			this.game.getStageName(this.game.selectedBg)
		}), -20);
		this.game.sceneStep++;
		return false;
	}

	private boolean restoreScreen()
	{
		// Does nothing while the dialog is open, so the step repeats each frame until the dialog
		// closes. Either answer then returns to input step 101.
		if (!this.game.yesNoOpen)
		{
			this.game.sceneStep = 101;
			if (this.game.isYesAnswered())
			{
				this.game.playSe5();
				int nextBg = this.game.selectedBg;
				int activeBg = this.game.getCurrentBg();
				int i;

				// keep the current room's goods before switching
				for (i = 0; i < 30; ++i)
					this.game.rankTable[activeBg][i] = this.game.placedItems[i];

				this.game.processEvents();

				for (i = 0; i < 150; ++i)
					this.game.returnPetHome(i, true);

				// Special slots are skipped both here and when goods are loaded below, so their
				// contents stay across the switch.
				for (i = 0; i < this.game.placedItems.length; ++i)
					if (!this.game.isSpecialSlot(i))
						this.game.releaseNekoSlot(i);

				this.game.clearSlotUsage();
				this.game.initSlots();
				this.game.refreshRoom();
				this.game.setCurrentBg(nextBg);
				// Read again after setCurrentBg so the goods are loaded from the row the game now
				// reports as current.
				activeBg = this.game.getCurrentBg();

				// load the goods stored for the new room
				for (i = 0; i < 30; ++i)
					if (!this.game.isSpecialSlot(i))
						this.game.placedItems[i] = this.game.rankTable[activeBg][i];

				this.game.setEquippedGoods(nextBg);
				this.game.saveGame(false);
				this.game.dirty2 = true;
				// Saving runs before this pending move, so the new room is already stored when the
				// screen is left.
				this.game.startPendingMove(300, 0, 4);
				this.game.clearButtons();
				this.game.clearLayer0();
			}
		}
		return false;
	}

	boolean runState()
	{
		boolean redraw = false;
		// sceneStep drives a state machine. 0 sets up, 100 lays out the screen, and 101 waits
		// for input. 200 to 202 handle expansion, 300 to 302 handle a purchase, 400 and 401
		// confirm and switch rooms, and 1000 runs the menu.
		switch (this.game.sceneStep)
		{
			case 0:
				this.game.playBgm(2);
				this.game.clearButtons();
				this.game.clearLayer0();
				this.game.updateActivePets();
				this.game.releaseItem(0);
				redraw = true;
				this.game.sceneStep = 100;
				break;

			case 100:
			{
				MainMenu.reset(this.game);
				this.game.spriteLayer.reset();
				this.game.setMenuButton(0);
				this.game.setHouseButton(5);
				this.game.showButton(48, 257);
				this.game.setButtonWH(48);
				this.game.setButtonCenterX(48);
				ScrollBarView bar = this.game.loadStage(0, 0);
				// Places button 48 five pixels below the last visible row. For example, originY
				// 120, cellHeight 214, two visible rows and gapY 12 give 120+428+12+5=565.
				int y = bar.originY + bar.cellHeight * bar.visibleRows + bar.gapY * (bar.visibleRows - 1) + 5;
				this.game.setSpriteY(48, y);
				this.game.sceneStep++;
				redraw = true;
				break;
			}

			case 101:
				// Close or home leaves the screen. Otherwise button 48 is checked first, then the
				// menu, then a tap on the list.
				if (!this.game.isClosePressed() && !this.game.isHomePressed())
				{
					if (this.game.isButtonFired(48))
					{
						this.game.playSe8();
						this.game.clearLayer5();
						this.game.clearLayer0();
						this.game.isLocked = true;
						this.game.startPendingMove(2100, 0, 4);
					}
					else if (this.game.isMenuPressed())
					{
						MainMenu.showMenu(this.game, 580);
						this.game.sceneStep = 1000;
					}
					else
					{
						ScrollBarView bar = this.game.loadStage(0, 0);
						if (bar != null)
						{
							bar.handleTouch(sceneSystem);
							if (bar.findHitIndex(sceneSystem) >= 0)
							{
								// Stores the item id, not the list position. When the check fails,
								// only id 0 reacts and opens expansion at 200. When it passes, any
								// id other than the current room goes to 400 if it is already
								// cleared and to 300 if not.
								this.game.selectedBg = bar.getFocusValue();
								if (!this.game.rollChance())
								{
									if (this.game.selectedBg == 0)
										this.game.sceneStep = 200;
								}
								else if (this.game.selectedBg != this.game.getCurrentBg())
								{
									if (this.game.isStageCleared(this.game.selectedBg))
										this.game.sceneStep = 400;
									else
										this.game.sceneStep = 300;
								}
							}
						}
					}
				}
				else
				{
					this.game.playSe8();
					this.game.clearLayer5();
					this.game.clearLayer0();
					this.game.startPendingMove(300, 0, 4);
				}
				break;

			case 200:
				this.game.playSe9();
				this.game.openYesNo(this.game.localize("ハウスをかくちょうしますか？"), -20);
				this.game.sceneStep++;
				redraw = true;
				break;

			case 201:
				if (!this.game.yesNoOpen)
				{
					if (this.game.isYesAnswered())
					{
						if (this.game.canPlayStage(this.game.selectedBg))
						{
							// Expansion costs stageData.values[0]. Flag 50 is set and the scroll
							// position is copied before the save.
							this.game.addPoints(-this.game.stageData.values[0]);
							this.game.dataStore.set(50);
							this.game.getNiwasakiScroller().posXFloat = this.game.scrollX;
							this.game.saveGame(false);
							this.game.dirty2 = true;
							this.game.playSe9();
							this.game.playSe6();
							this.game.setSystemMessage(this.game.localize("ハウスをかくちょうしました！"));
							this.game.sceneStep++;
						}
						else
						{
							this.game.playSe9();
							this.game.setSystemMessage(this.game.localize("【金スプーン】が足りません..."));
							this.game.sceneStep = 101;
						}
					}
					else
						this.game.sceneStep = 101;
				}
				break;

			case 202:
				if (!this.game.messageOpen)
					this.game.startPendingMove(300, 0, 4);
				break;

			case 300:
				this.game.playSe9();
				this.game.openYesNo(this.game.formatText("【%s】を%%r購入しますか？", new Object[] {
					this.game.getStageName(this.game.selectedBg)
				}), -20);
				this.game.sceneStep++;
				redraw = true;
				break;

			case 301:
				if (!this.game.yesNoOpen)
				{
					if (this.game.isYesAnswered())
					{
						if (this.game.canPlayStage(this.game.selectedBg))
						{
							AlbumScene2 game = this.game;
							int bgIndex = this.game.selectedBg;
							// If this test fails, no points are charged, but the success message
							// and step 302 still follow.
							if (game.isStageAvailable(bgIndex))
							{
								// For example, a price of 301 becomes 150 with the discount,
								// because integer division rounds down.
								int price = game.stageData.values[bgIndex];
								// coins[15] grants half price and is used up by one
								if (game.coins[15] > 0)
								{
									game.coins[15] = CommonUtils.clampNonNegativeMinusOne(game.coins[15]);
									price /= 2;
								}
								game.addPoints(-price);
								game.clearStageRecords(bgIndex);
								game.saveGame(false);
							}
							this.game.playSe9();
							this.game.playSe6();
							this.game.setSystemMessage(this.game.formatText("【%s】を%%r購入しました！", new Object[] {
								this.game.getStageName(this.game.selectedBg)
							}));
							this.game.sceneStep++;
						}
						else
						{
							this.game.playSe9();
							this.game.setSystemMessage(this.game.localize("【金スプーン】が足りません..."));
							this.game.sceneStep = 101;
						}
					}
					else
						this.game.sceneStep = 101;
				}
				break;

			case 302:
				if (!this.game.messageOpen)
					this.game.sceneStep = 400;
				break;

			case 400:
				redraw = showConfirm();
				break;

			case 401:
				redraw = restoreScreen();
				break;

			case 1000:
				// Returns to layout step 100 once the menu closes, so the buttons are set up
				// again.
				redraw = MainMenu.stepMenu(this.game);
				if (!MainMenu.isOpen(this.game))
					this.game.sceneStep = 100;
				break;
		}

		return redraw;
	}

	void drawItems()
	{
		this.game.drawTiledBitmap(180);

		int xOffset;
		int i;
		Rect rect;

		// The header image, 330 or 178, follows the same two-part check that picks the icons.
		xOffset = -this.graphics.letterboxY + 3;
		if (!this.game.rollChance() || !this.game.dataStore.isSet(21))
			this.game.drawCenteredImage(this.game.getImage(330), xOffset, 0);
		else
			this.game.drawCenteredImage(this.game.getImage(178), xOffset, 0);

		ScrollBarView bar = this.game.loadStage(0, 0);
		if (bar != null)
		{
			bar.drawScrollBarIfNeeded();
			bar.clipToList();
			for (i = 0; i < bar.itemCount; ++i)
			{
				boolean b = bar.isItemVisible(i);
				if (b && (rect = bar.getItemRect(i, false)) != null)
				{
					int x = rect.left;
					int y = rect.top;
					int w = rect.width();
					int h = rect.height();
					int bgIndex = bar.getValue(i);
					this.game.getStageName(bgIndex);
					// When the check fails, every entry except id 0 is drawn dimmed at a color
					// scale of 0.2.
					if (!this.game.rollChance() || !this.game.dataStore.isSet(21))
					{
						if (bgIndex == 0)
							this.game.localize("にわさきかくちょう");
						else
							this.graphics.setColorScale(0.2F);
					}
					this.graphics.drawSpriteNatural(getBgIcon(bgIndex), x, y, 0);
					if (!this.game.isStageCleared(bgIndex))
					{
						// Uncleared entries show their price at the bottom right. When coins[15]
						// is above zero, a second label 46 pixels higher shows half the price.
						int price = this.game.stageData.values[bgIndex];
						this.graphics.drawSpriteNatural(this.game.getImage(100), x + 80, y + 25, 0);
						y = y + h;

						this.graphics.drawSpriteNatural(this.game.getImage(177), x + w - 4, y, 12);
						this.game.drawGold(price, x + w - 32, y - 12, 1);
						if (this.game.coins[15] > 0)
						{
							this.graphics.drawSpriteNatural(this.game.getImage(179), x + w - 100, y - 40, 0);
							this.game.drawGold(price / 2, x + w - 32, y - 12 - 46, 1);
						}
					}
					// Pops the color under the inverse of the test that dimmed the entry above.
					if ((this.game.rollChance() && this.game.dataStore.isSet(21)) || bgIndex == 0)
						;
					else
						this.graphics.popColor();
				}
			}
			// Undoes clipToList once every visible item has been drawn.
			this.graphics.restoreFullView();
		}

		PetScene.drawCoinCounters(this.game);
	}

	ScrollBarView createList()
	{
		// One entry per DialogTable.ids in table order, so the list position and item id can
		// differ. runState and drawItems read ids through getFocusValue and getValue.
		ScrollBarView scrollBarView = new ScrollBarView(game, 100, 3);
		scrollBarView.setOrigin(26, 120);
		scrollBarView.setCellSize(520, 102 + 112);
		scrollBarView.setGrid(3, 1);
		scrollBarView.lastOffset = 3;
		scrollBarView.setGap(12, 12);
		scrollBarView.layoutMode = 0;
		for (int i = 0; i < DialogTable.ids.length; i++)
		{
			// addItem returns the new position, and setValue maps that position to the table id.
			scrollBarView.setValue(scrollBarView.addItem((String) null), DialogTable.ids[i]);
		}
		scrollBarView.redraw = true;
		scrollBarView.keepFocus = true;
		scrollBarView.attach();
		// Starts at the first entry, with a scroll bar thumb of at least 60.
		scrollBarView.setFocusIndex(0);
		scrollBarView.minThumb = 60;
		return scrollBarView;
	}

}
