/*
 * A singleton screen that runs the pet album as nested per-frame state machines. update() moves
 * game.sceneStep through the four-slot grid or list (step 1, driven by subState), the picture
 * detail page (101, driven by subStep), the photo page (201, which hands off to updateAlbumPage
 * and its photoPageStep) and the menu opened from the grid (300). Each stage sets game.drawMode,
 * and draw() uses it to choose what to paint, so update and draw must agree on it. Almost all
 * shared state lives on the AlbumScene2 game object. The three builder methods create the scroll
 * lists for the grid pages, the photo pages and the album choice list.
 */
package jp.co.cymevan.spoonpetatsume;

import android.graphics.Rect;
import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.TouchManager;

/**
 * Album scene: the picture grid, the picture detail page with its name input,
 * and the per-pet photo page with dragging, deleting and file actions.
 */
public final class AlbumScene extends ScreenBase {

	/**
	 * The single shared instance. getInstance creates it once and binds it to the given game on
	 * every call.
	 */
	private static AlbumScene instance;

	/**
	 * Index of the grid page now shown. update copies it from list.firstRow, createGridList resets
	 * it to 0, and draw uses it to choose which pets to paint.
	 */
	private int scrollRow;
	/** Top-left corners of the four grid slots on one page */
	private int[][] slotPositions = { { 28, 118 }, { 330, 118 }, { 28, 434 }, { 330, 434 } };
	/**
	 * Grid state: 0 is first entry, 100 lays out buttons, 101 reads input and 102 checks the
	 * tapped pet. 1001 and 1002 are hand-off values that the switch after the grid steps turns
	 * into sceneStep 100 or 300.
	 */
	private int subState = 0;
	/**
	 * Detail page state: 0 waits for the fade, 100 lays out, 101 reads input, 200 shows the
	 * treasure popup and 300 to 302 run the rename. 1000 and 1001 are exits to the grid and to the
	 * photo page.
	 */
	private int subStep = 0;
	/**
	 * Number of grid pages, set by createGridList. draw uses it as the wrap modulus and as the
	 * page total in the status bar.
	 */
	private int rowCount;
	/**
	 * Absolute index (page * 6 + frame) of the photo being dragged or moved. It is set when a drag
	 * starts or when action 560 fires, and it is read in steps 200 and 401.
	 */
	private int selectedPhotoIndex;
	/**
	 * Touch slot captured when a drag starts. Later frames and drawAlbumPage follow this slot and
	 * not whichever slot is active.
	 */
	private int dragTouchSlot;
	/**
	 * Latch that lets one held swipe turn only one page. It is cleared as soon as no touch is
	 * active.
	 */
	private boolean touchHeld;

	private AlbumScene() {
	}

	/**
	 * Creates the instance only on the first call. attach then runs on every call, so the instance
	 * always works on the game passed most recently.
	 */
	static AlbumScene getInstance(AlbumScene2 game) {
		if (instance == null) {
			instance = new AlbumScene();
		}
		instance.attach(game);
		return instance;
	}

	private boolean hasMarkedPhoto(int pet) {
		// A value of 0 means no photo is marked. The code writes 0 when the marked photo is
		// unmarked or deleted.
		return this.game.bestPhotos[pet] > 0;
	}

	/** Page list for the photos of one pet */
	final ScrollBarView createPageLayer(int pet) {
		// Pages needed for this pet's photos at 6 per page, rounded up. For example, 7 photos give
		// 2 pages. The result is kept in photoPageCount.
		int photoCount = this.game.countPhotos(pet);
		// total rows needed for capacity (6 slots per row, round up)
		this.game.photoPageCount = (photoCount + 5) / 6;
		// If the kept page is now past the last page, for example after 7 photos become 6 and
		// pages drop from 2 to 1, photoPage 1 steps back to 0.
		if (this.game.photoPageCount <= this.game.photoPage) {
			this.game.photoPage--;
		}
		// With no photos, the page count is 0, so photoPage 0 drops to -1 above and is clamped
		// back to 0 here.
		if (this.game.photoPage < 0)
			this.game.photoPage = 0;

		// One item per page, each cell the full content area. The origin is shifted by the
		// letterbox so that a page exactly covers the visible content.
		ScrollBarView list = new ScrollBarView(this.game, this.game.photoPageCount, 1);
		list.setOrigin(-graphics.letterboxX, -graphics.letterboxY);
		list.setCellSize(graphics.contentWidth, graphics.contentHeight);
		list.setGrid(1, 1);
		list.lastOffset = 1;
		list.setGap(0, 0);
		list.layoutMode = 1;
		for (int j = 0; j < this.game.photoPageCount; j++) {
			// The value of each item is its page index.
			list.setValue(list.addItem(""), j);
		}
		list.enabled = true;
		list.friction = 1f;
		list.stopThreshold = 32f;
		list.snapStep = 31;
		list.dragScale = game.scale;
		list.attach();
		// Focus and scroll are restored to the kept page, so rebuilding the list after a delete or
		// a move does not jump back to the first page.
		list.setFocusIndex(this.game.photoPage);
		list.scrollToRow(this.game.photoPage);
		list.wrapAround = true;
		return list;
	}

	/**
	 * Per-frame update of the album grid and the picture detail page.
	 */
	final boolean update() {
		// result is what the frame returns. Some branches copy handled into it, which is true in
		// setup steps and false while input is being read.
		boolean result = true;
		boolean handled = false;
		switch (this.game.sceneStep) {
			// One-time entry: resets the grid state, starts background music 2 and moves on to
			// step 1.
			case 0:
				this.subState = 0;
				this.game.playBgm(2);
				this.game.sceneStep++;
				break;
			// --- album grid ---
			case 1:
				switch (this.subState) {
					case 0:
						// The notebook lists every entry of notebookOrder, and the count is kept
						// beside the array for bounds checks.
						this.game.notebookPets = this.game.notebookOrder;
						this.game.notebookPetCount = this.game.notebookOrder.length;
						MainMenu.reset(this.game);
						this.game.spriteLayer.reset();
						this.game.clearLayer0();
						this.game.initAlbum();
						// A notebookPet of 0 or more means the scene was opened for one pet. The
						// grid is skipped, and subState 1001 is turned into sceneStep 100 by the
						// switch after the grid steps.
						if (this.game.notebookPet >= 0) {
							// opened directly on one picture
							this.game.openPet = this.game.notebookPet;
							this.subState = 1001;
							this.game.drawMode = 1;
						} else {
							// Entry from the top resets scrolling. scrollPage 0 is the four-slot
							// grid view, and savedPage 1 is the view the toggle switches to.
							this.game.scrollOffset = 0;
							this.game.scrollPage = 0;
							this.game.savedPage = 1;
							this.subState = 100;
						}
						handled = true;
						break;
					// Rebuilds buttons for the current view. The grid view gets arrow sprites 2
					// and 3 and slot touch areas 20 to 23. Any other view has those removed.
					case 100:
						MainMenu.reset(this.game);
						this.game.drawMode = 0;
						this.game.spriteLayer.reset();
						this.game.setMenuButton(0);
						this.game.setHouseButton(5);
						if(this.game.scrollPage == 0){
							this.game.setLeftArrowButton(2);
							this.game.setRightArrowButton(3);
							for(int j = 0; j < 4; j++){
								int slotWidth = this.game.getImageWidth(324);
								int slotHeight = this.game.getImageHeight(324);
								// Each slot area reports action 170. Later the slot is read back
								// through spriteLayer.getCurrent to work out which pet was tapped.
								this.game.addTouchArea(j+20,slotPositions[j][0], slotPositions[j][1],  slotWidth, slotHeight, 170, j);
							}
						} else{
							this.game.removeSprite(2);
							this.game.removeSprite(3);
							for(int j = 0; j < 4; j++){
								this.game.spriteLayer.clearItem(j+20);
							}							
						}

						this.game.setButtonRect(4, 102, 630);

						// Places the view toggle, sprite 4, 10 px to the left of sprite 5 and 28
						// px below the top of the letterboxed content. The detail page repeats
						// this placement.
						int toggleX = this.game.getPicLeft(5) - this.game.spriteLayer.width[4] - 10;
						int toggleY = -this.graphics.letterboxY + 28;
						this.game.setSpritePos(4, toggleX, toggleY);
						// Moves to 101 and falls through, so this frame still sets handled to
						// true.
						this.subState++;
						// falls through
					case 1001:
					case 1002:
						handled = true;
						break;
					case 101: {
						// Input is checked in a fixed order: leave, menu, view toggle, then
						// scrolling and selection. Each earlier branch breaks, so one frame acts
						// on only one of them.
						int leave = this.game.isClosePressed() ? 1 : 0;
						if (this.game.isHomePressed()) {
							leave = 1;
						}
						if (leave != 0) {
							this.game.playSe8();
							this.game.startPendingMove(300, 0, 4);
							this.game.clearLayer5();
							this.game.clearLayer0();
							break;
						}
						if (this.game.isMenuPressed()) {
							MainMenu.showMenu(this.game, 20);
							// 1002 makes the switch below hand the frame to sceneStep 300, where
							// MainMenu.stepMenu runs the menu.
							this.subState = 1002;
							break;
						}
						
						// The toggle flips scrollPage between 0 and savedPage. Stepping subState
						// back to 100 rebuilds the buttons for the new view.
						if (this.game.isViewSwitchAction()) {
							this.game.playSe8();
							
							if (this.game.scrollPage == 0) {
								this.game.scrollPage = this.game.savedPage;
								this.subState--;
							} else {
								this.game.scrollPage = 0;
								this.subState--;
							}
							break;
						}
						
						if (this.game.scrollPage == 0) {
							this.game.dropTabLists();
							ScrollBarView list = this.game.loadStage(this.game.scrollPage, 0);

							// The arrow actions fling the page list left or right at 350 and ask
							// for a relayout. While either arrow button is held or firing,
							// forceStop is set on the list.
							if (this.game.isPrevPageAction()){
								list.velocity = (float) -350;
								list.needsRelayout = true;
							}

							if (this.game.isNextPageAction()){
								list.velocity = (float) 350;
								list.needsRelayout = true;
							}

							if (this.game.isButtonHeldOrFired(2) || this.game.isButtonHeldOrFired(3)){
								list.forceStop = true;
							}

							list.handleTouchDirected(sceneSystem, true);

							int previousPage = this.scrollRow;
							// Converts the list's pixel offset to horizontal pixels by scaling it
							// by width / height. For example, an offset of 568 with content 640 by
							// 1136 gives 320.
							this.game.scrollOffset = list.pixelOffset * graphics.contentWidth / graphics.contentHeight;
							this.scrollRow = list.firstRow;
							// When the page changes, a sound plays and the drag and offset are
							// reset, so the new page is drawn without a leftover shift.
							if (this.scrollRow != previousPage) {
								this.game.playSe10();
								list.resetDrag();
								this.game.scrollOffset = 0;
							}
							// Taps are ignored while the list is still moving.
							if (AlbumScene2.hasActiveMotion(list)) {
								break;
							}
							switch (this.game.buttonAction) {
							case 170:
								// Pet position = page * 4 + slot. For example, page 2 slot 3 gives
								// 11. An empty slot on the last page gives an index at or past
								// notebookPetCount and is ignored.
								this.game.selectedIndex = this.scrollRow * 4 + this.game.spriteLayer.getCurrent();
								if (this.game.notebookPetCount <= this.game.selectedIndex) {
									break;
								}
								this.game.openPet = this.game.notebookPets[this.game.selectedIndex];
								this.subState++;
								break;
							}
						} else {
							// In the list view, the value of the hit item is the pet id itself.
							ScrollBarView list = this.game.loadStage(this.game.scrollPage, 0);
							list.handleTouch(sceneSystem);

							int selectedIndex = list.findHitIndex(sceneSystem);
							if (selectedIndex >= 0) {

								this.game.selectedIndex = selectedIndex;
								this.game.openPet = list.getValue(selectedIndex);
								this.subState++;
							}
						}
						break;
					}
					case 102:
						// A pet with no visits drops back to 101, so tapping it does nothing.
						// Otherwise its favourite goods are loaded before the detail page opens.
						if (this.game.visitCounts[this.game.openPet] == 0) {
							this.subState--;
							break;
						}
						this.game.findFavouriteGoods(this.game.openPet);
						this.game.playSe8();
						this.subState = 1001;
						break;
					}

					// 1001 and 1002 are left in subState. Their cases above only set handled, so
					// the grid stays idle until sceneStep brings it back.
					switch (subState) {
					case 1001:
						this.game.sceneStep = 100;
						break;
					case 1002: // the menu opened above is run by case 300
						this.game.sceneStep = 300;
						break;
					}
					result = handled;
					break;
				case 2:
					// Return point from the detail page (subStep 1000) and from the menu. subState
					// 100 rebuilds the grid buttons before input resumes.
					this.subState = 100;
					this.game.sceneStep = 1;
					break;
					
				// --- picture detail page ---
				case 100:
					// A fade is started only if none is running, so an already started fade is not
					// restarted.
					if(!this.game.screenFade.isFading()){
						this.game.screenFade.startFade(64);
					}
					this.subStep = 0;
					this.game.sceneStep++;
					break;
				case 101:
					switch(this.subStep){
							case 0:
								// Waits until the fade-out has finished, then resets the fade and
								// switches draw() to the detail page.
								if (this.game.screenFade.isFadingOut()) {
									handled = false;
									break;
								}
								this.game.screenFade.setFade(0, 0, 64);
								this.game.drawMode = 1;
								this.subStep = 100;
								handled = true;
								break;
							case 100: {
								// Rebuilds the detail page for openPet. chosenTreasure -1 hides
								// the treasure popup, and the favourite goods are reloaded because
								// openPet may have changed through the arrows.
								this.game.findFavouriteGoods(this.game.openPet);
								this.game.chosenTreasure = -1;
								this.game.clearLayer0();
								this.game.spriteLayer.reset();
								this.game.setCloseButton(1);
								this.game.setHouseButton(5);
								int toggleX = this.game.getPicLeft(5) - this.game.spriteLayer.width[4] - 10;
								int toggleY = -this.graphics.letterboxY + 28;
								this.game.setSpritePos(4, toggleX, toggleY);

								// Arrows are shown only when the page was reached from the grid.
								// If the next place from selectedIndex is selectedIndex itself,
								// there is nowhere to step, so both arrows are removed.
								if(this.game.notebookPet < 0){
									this.game.setLeftArrowButton(2);
									this.game.moveSpriteX(2, -10);
									this.game.moveSpriteY(2, 0);
									this.game.nudgeSpriteLeft(2, 70);
									this.game.nudgeSpriteRight(2, 70);

									this.game.setRightArrowButton(3);
									this.game.moveSpriteX(3, 10);
									this.game.moveSpriteY(3, 0);			
									this.game.nudgeSpriteLeft(3,70);
									this.game.nudgeSpriteRight(3,70);
									if(this.game.selectedIndex == this.game.nextNotebookPlace(this.game.selectedIndex, 1)){
										this.game.spriteLayer.clearItem(2);
										this.game.spriteLayer.clearItem(3);
									}
								}
				
								int selectedPicture = this.game.openPet;

								// Button 10 reports action 260 in all three cases. An unmet pet
								// gets a touch area sized like image 9, and met pets get a button
								// with image 10 or 9 depending on whether a photo is marked.
								if (!this.game.isPetMet(selectedPicture)) {
									this.game.addTouchArea(10, 0, 0, this.game.getImageWidth(9), this.game.getImageHeight(9), 260, 0);
								} else if (hasMarkedPhoto(selectedPicture)) {
									this.game.setButtonRect(10, 10, 260);
								} else {
									this.game.setButtonRect(10, 9, 260);
								}

								// Zero-size areas for actions 340 (rename) and 390 (treasure).
								// draw case 1 gives them their size and position every frame.
								this.game.addTouchArea(11, 0, 0, 0, 0, 340, 0);
								this.game.addTouchArea(12, 0, 0, 0, 0, 390, 0);

								this.subStep++;
								handled = true;
								break;
							}
							case 101: {
								// Close leaves the scene when it was opened for one pet and
								// otherwise returns to the grid through subStep 1000. Home always
								// leaves.
								int close = this.game.isClosePressed() ? 1 : 0;
								if (close != 0) {
									this.game.playSe1();
									if (this.game.notebookPet >= 0) {
										this.game.startPendingMove(300, 0, 4);
									} else {
										this.subStep = 1000;
									}
									handled = false;
									break;
								}
								if (this.game.isHomePressed()) {
									this.game.playSe8();
									this.game.startPendingMove(300, 0, 4);
									handled = false;
									break;
								}

								// A mark of exactly 1 gains bit 2 once the page is viewed, so 1
								// becomes 3. Other values are left unchanged.
								if(this.game.notebookMarks[this.game.openPet] == 1){
									this.game.notebookMarks[this.game.openPet] |= 2;
								}
								if(!sceneSystem.hasActiveTouch()){
									this.touchHeld = false;
								}
								// Only in grid mode, a rightward swipe of 50 to 1000 is stored as
								// action 130 and a leftward one as 140. touchHeld then blocks
								// further swipes until the finger lifts.
								if((!this.touchHeld)&&(this.game.notebookPet < 0)){
									if(sceneSystem.isSwipeGesture(50, 1000)){
										this.game.buttonAction = 130;
										this.touchHeld = true;
									}
									else if(sceneSystem.isSwipeGesture(-1000, -50)){
										this.game.buttonAction = 140;
										this.touchHeld = true;
									}
								}
								// Steps to the previous or next notebook place. If the index
								// changes, openPet follows it, and subStep goes back to 100 to
								// rebuild the page for the new pet.
								int nextIndex = this.game.selectedIndex;
								if(this.game.isPrevPageAction()){
									nextIndex = this.game.nextNotebookPlace(this.game.selectedIndex, -1);
								}

								if(this.game.isNextPageAction()){
									nextIndex = this.game.nextNotebookPlace(this.game.selectedIndex, 1);
								}
								if(nextIndex != this.game.selectedIndex){
									this.game.selectedIndex = nextIndex;
									this.game.openPet = this.game.notebookPets[nextIndex];
									this.game.playSe10();
									this.subStep--;
									handled = false;
									break;	
								}
								// 260 fades out and goes to the photo page through subStep 1001.
								// 340 starts the rename. 390 opens the treasure popup, only when
								// the pet has a treasure, by setting chosenTreasure to its slot.
								switch (this.game.buttonAction) {
								case 260:
									this.game.playSe8();
									this.game.screenFade.startFade(64);
									this.subStep = 1001;
									break;
								case 340:
									this.game.playSe8();
									this.subStep = 300;
									break;
								case 390:
									if(this.game.hasTakara(this.game.openPet)){
										this.game.playSe8();
										this.game.chosenTreasure = this.game.slotIndexOf[this.game.petTreasures[this.game.openPet]];
										this.subStep = 200;
									}
									break;
								}
								handled = false;
								break;
							}
							case 200: {
								int close = this.game.isClosePressed() ? 1 : 0;
								// The popup closes on close or when isMenuReady reports true.
								// Returning to 100 sets chosenTreasure back to -1, which hides the
								// popup in draw.
								if (this.game.isMenuReady()) {
									close = 1;
								}
								if (close != 0) {
									this.game.playSe1();
									this.subStep = 100;
								}
								handled = false;
								break;
							}
							case 300: {
								AlbumScene2 game = this.game;
								int picture = game.openPet;
								// Records whether a nickname existed before the input opens
								// prefilled with getPetName. Step 302 needs this to decide whether
								// an unchanged default name should stay unset.
								if (CommonUtils.isEmpty(game.nickNames[picture])) {
									game.nickNameWasEmpty = true;
								} else {
									game.nickNameWasEmpty = false;
								}
								game.openNameInput(game.getPetName(picture));
								game.renamedPet = picture;
								this.subStep++;
								handled = false;
								break;
							}
							case 301:
								// Waits until the activity is no longer busy or the input was
								// dismissed, whichever comes first.
								if ((!this.game.activity.busy) || (this.game.nameInputDismissed)) {
									this.subStep++;
								}
								handled = false;
								break;
							case 302: {
								AlbumScene2 game = this.game;
								int index = game.renamedPet;
								String name = game.getInputText();
								// Empty input clears the nickname. Input equal to the default name
								// clears it only if none was set before, and otherwise it is kept
								// as a nickname. Longer input is cut to 12 characters, so 15
								// become the first 12, then cut again to the byte limit.
								if (CommonUtils.isEmpty(name)) {
									name = null;
								} else if (CommonUtils.equalsNullSafe(name, game.petNames[index])) {
									// the default name clears a nickname that was not set
									if (game.nickNameWasEmpty) {
										name = null;
									}
								} else if (12 < name.length()) {
									name = name.substring(0, 12);
								}
								String nickName = CommonUtils.truncateToBytes(name, game.getNameBytesLimit());
								game.nickNames[index] = nickName;
								// The new name is saved at once, and subStep 100 redraws the page
								// with it.
								this.game.saveGame(false);
								this.subStep = 100;
								handled = false;
								break;
							}
							default:
								handled = false;
								break;
						}
						
						switch(this.subStep){
						// Exits: 1000 hands control to sceneStep 2, the grid. 1001 starts the
						// photo page at sceneStep 200, and result keeps its initial true there.
						case 1000:
							this.game.sceneStep = 2;
							result = handled;
							break;
						case 1001:
							this.game.sceneStep = 200;
							this.game.openedFromAlbumList = false;
							break;
						default:
							result = handled;
							break;
						}
						break;
				// --- photo page ---
				case 200:
					// Starts updateAlbumPage at step 0. Step 201 then runs it each frame until it
					// reports 1000, when sceneStep 100 rebuilds the detail page.
					this.game.photoPageStep = 0;
					this.game.sceneStep++;
					break;
				case 201:
					boolean pageResult = updateAlbumPage();
					switch (this.game.photoPageStep) {
					case 1000:
						this.game.sceneStep = 100;
						break;
					default:
						result = pageResult;
						break;
					}
					break;
				// --- menu opened from the grid ---
				case 300:
					// Runs the menu each frame. Once it closes, sceneStep 2 restores the grid and
					// its buttons.
					result = MainMenu.stepMenu(this.game);
					if (!MainMenu.isOpen(this.game)) {
						this.game.sceneStep = 2;
					}
					break;
				default:
					result = false;
					break;
			}
		return result;
	}

	/**
	 * Per-frame draw of the grid, the detail page or the photo page.
	 */
	final void draw() {
		// drawMode is set by update: 0 is the grid or list, 1 is the detail page and 2 is the
		// photo page.
		switch (this.game.drawMode) {
		case 0:{
			this.game.drawTiledBitmap(323);
			int x = this.graphics.centerX(this.game.getImage(322).imageWidth);
			int y = -this.graphics.letterboxY+3;
			this.graphics.drawSpriteNatural(this.game.getImage(322), x, y,0);
			ScrollBarView list = this.game.loadStage(this.game.scrollPage, 0);
			
			// List view: each visible row becomes a card with name, face and new marker, clipped
			// to the list and followed by restoreFullView.
			if(this.game.scrollPage != 0){

				int rowCenterY;
				if(list!= null){
			        list.drawScrollBarIfNeeded();
			        list.clipToList();
			        for (int i2 = 0; i2 < list.itemCount; i2++){
			    		if(!list.isItemVisible(i2)){
			    			continue;
			    		}
				        Rect rect = list.getItemRect(i2, false);
				        if (rect != null) {
							int rowX = rect.left;
							int rowY = rect.top;
							int rowWidth = rect.width();
							int rowHeight = rect.height();
							rowCenterY = rowHeight / 2 + rowY;
							int value = list.getValue(i2);

							// card background
							this.game.drawListCard(rowX,rowY, rowWidth, rowHeight);
							
							// name
							this.graphics.setTextSize(30);
							this.graphics.setBlack();
							int nameX = rowX+136;
							int nameY = rowCenterY + 5;
							String label = "";
							// Label choice: locked pets show ？？？？, met pets use getPetName, and
							// other pets show the raw entry in petNames.
							if (this.game.isLocked(value)) {
								label = "？？？？";
							} else {
								if(this.game.isPetMet(value)){
									label = this.game.getPetName(value);
								} else {
									label = this.game.petNames[value];
								}
							}
							this.graphics.drawText(label, (float) nameX, (float) nameY, 2);

							// card icon
							int iconX = rowX+76;
							CachedBitmap icon = null;
							if (this.game.isLocked(value)) {
								icon = this.game.loadFaceImage(-1);
							} else {
								icon = this.game.loadFaceImage(value);
							}
							// Unmet faces are drawn at 30% colour. The pop uses the same condition
							// as the push, so the colour stack stays balanced.
							if(!this.game.isPetMet(value)){
								this.graphics.setColorScaleAndPush(0.3f, 0.3f, 0.3f);
							}
							
							this.graphics.drawSpriteNatural(icon, iconX, rowCenterY, 3);
							
							if(!this.game.isPetMet(value)){
								this.graphics.popColor();
							}
							
							// phase icon
							if(this.game.isNewInNotebook(value)){
								this.graphics.drawSpriteNatural(this.game.getImage(307), rowX+rowWidth-20, rowCenterY, 6);
							}
						}
					}
			        this.graphics.restoreFullView();
				}
			} else{

				if(list != null){
					// the visible page plus one page on each side
					for(int i = -4; i < 8; i++){
						// position with 4 slots per grid row
						int orderIndex = CommonUtils.floorMod(scrollRow * 4 + i,rowCount * 4);
						if (orderIndex < 0 || this.game.notebookPetCount <= orderIndex) {
							continue;
						}
	
						// (i + 4) % 4 is the slot on its page, and pageShift is -1, 0 or 1. For
						// example, i = -3 gives slot 1 on the previous page and i = 5 gives slot 1
						// on the next page. x2 adds that page width and subtracts the scroll
						// offset.
						x = slotPositions[(i+4)%4][0];
						y = slotPositions[(i+4)%4][1];

						int pageShift = (i + 4) / 4 - 1;

						int x2  = pageShift * graphics.contentWidth + x - this.game.scrollOffset ;
						
						int y2 = y;

						// draw only what fits on the canvas
						if (graphics.getViewWidth() < x2 || ((x2 + 300) < (-graphics.letterboxX))) {
							continue;
						}

						int slotX = x2;
						this.graphics.drawSpriteNatural(this.game.getImage(324), x2  , y2 , 0);

						int slotWidth = this.game.getImageWidth(324);
						int slotHeight = this.game.getImageHeight(324);
						x2 += slotWidth / 2;
						y2 += slotHeight / 2;

						int pictureIndex = this.game.notebookPets[orderIndex];

						this.graphics.setTextSize(24);
						this.graphics.setBlack();
					
						// Locked slots show ？？？？ and the locked face, unmet slots show the name
						// and a dimmed face, and met slots show the name and either the marked
						// photo or the face.
						if (this.game.isLocked(pictureIndex)) {
							this.graphics.drawText("？？？？",(float) x2, (float) (y + 55), 3);
							this.graphics.drawSpriteNatural(this.game.loadFaceImage(-1),  x2, y2 + 10, 3);
						} else if (!this.game.isPetMet(pictureIndex)) {
							this.graphics.drawText(this.game.getPetName(pictureIndex), (float) x2, (float) (y + 55), 3);
							this.graphics.setColorScaleRgb(0.3f, 0.3f, 0.3f);
							this.graphics.drawSpriteNatural(this.game.loadFaceImage(pictureIndex), x2,  y2 + 10, 3);
							this.graphics.restoreColorScale();
						} else {
							this.graphics.drawText(this.game.getPetName(pictureIndex), (float) x2, (float) (y + 55), 3);
							CachedBitmap presentImage = this.game.getBestPhoto(pictureIndex);
							if(presentImage != null){
								y2 += 5;
								this.graphics.drawSpriteRect(presentImage, x2, y2,
										this.game.getPictureImageW() - 10, this.game.getPictureImageH() - 15,3);
							} else {
								this.graphics.drawSpriteNatural(this.game.loadFaceImage(pictureIndex), x2,  y2 + 10, 3);
							}						
							if(this.game.isNewInNotebook(pictureIndex)){
								this.graphics.drawSpriteNatural(this.game.getImage(307), slotX + 230,  y + 100, 3);
							}
						}
						this.graphics.setTextSize(24);
						this.graphics.setBlack();
						
						// A positive last visit time is shown as a date, and anything else as the
						// placeholder.
						if(0L < this.game.lastVisitTimes[pictureIndex]){
							this.graphics.drawText(CommonUtils.formatDate("yyyy/MM/dd",  this.game.lastVisitTimes[pictureIndex]),(float) x2, (float) (y + slotHeight - 45), 3);
						} else {
							this.graphics.drawText("----/--/--",(float) x2, (float) (y + slotHeight - 45), 3);
						}
					}
					// The page number is shown 1-based against rowCount.
					this.game.drawStatusBar(scrollRow + 1, rowCount);
				}
			}
			// Buttons in layer 0 are drawn last, over the page content.
			this.game.spriteLayer.drawLayerItems(0);
			break;
		}
		case 1: {
			this.game.drawTiledBitmap(323);
			int x = this.graphics.centerX(this.game.getImage(322).imageWidth);
			int y = -this.graphics.letterboxY+10;
			this.graphics.drawSpriteNatural(this.game.getImage(322), x, y, 0);

			int frameWidth = this.game.getImageWidth(325);
			this.game.getImageHeight(325);
			int frameX = this.graphics.centerX(frameWidth);
			int centerX = frameWidth/2 + frameX;
			
			this.graphics.drawSpriteNatural(this.game.getImage(325), frameX, 120.0F, 0);	
			
			// Gives the zero-size touch areas added by update their real size: area 11 is centred
			// with half the frame width by 70, and area 12 is 127 by 112 near the lower right of
			// the frame.
			this.game.setSpriteSize(11, frameWidth/2, 70);
			
			this.game.setButtonCenterX(11);
			this.game.setSpriteY(11, 130);
			
			// sprite placement on the frame
			this.game.setSpriteX(10, frameX + 68);
			this.game.setSpriteY(10, 262);
			this.game.setSpriteSize(12, 127, 112);
			
			this.game.setSpriteX(12, frameX + 400);
			this.game.setSpriteY(12, 527);
			int picId = this.game.openPet;
			
			this.graphics.setBlack();
						
			// Met pets show the subname with "%0" removed, the visit count, and either ---- for
			// rare pets or the notebook number. Unmet pets show placeholders.
			if (this.game.isPetMet(picId)) {
				this.graphics.setTextSize(24);
				this.graphics.drawText(this.game.getPetName(picId), centerX, 165.0F, 3);
				
				CachedBitmap titleImage = this.game.getPetBitmapTitle(picId);
				
				this.graphics.drawSpriteNatural(titleImage, centerX, 220.0F, 3);
				
				CachedBitmap labelImage = this.game.loadLabelImage(picId);
				
				this.graphics.drawSpriteNatural(labelImage, frameX + 60, 230.0F, 2);
				int valueX = frameX + 463;
				
				String name = this.game.petSubNames[picId].replaceAll("%0", "");
				this.graphics.drawText(name, valueX, 295.0F, 3);
				this.graphics.drawText("" + this.game.visitCounts[picId], valueX, 383.0F, 3);
				if (this.game.isRarePet(picId)) {
					this.graphics.drawText("----", valueX, 469.0F, 3);
				} else {
					String order = "" + this.game.notebookNumbers[picId];
					this.graphics.drawText(order, valueX, 469.0F, 3);
				}
			} else {
				this.graphics.setTextSize(24);
				this.graphics.drawText(this.game.getPetName(picId), centerX, 165.0F, 3);
				
				CachedBitmap titleImage = this.game.getPetBitmapTitle(picId);
				
				this.graphics.drawSpriteNatural(titleImage, centerX, 220.0F, 3);
				
				CachedBitmap labelImage = this.game.loadLabelImage(picId);
				
				this.graphics.drawSpriteNatural(labelImage, frameX + 50, 230.0F, 2);
				
				int valueX = frameX + 463;
				this.graphics.drawText("？？？？", valueX, 295.0F, 3);
				this.graphics.drawText("???", valueX, 383.0F, 3);
				this.graphics.drawText("???", valueX, 469.0F, 3);
			}
			
			this.game.spriteLayer.drawLayerItems(0);

			// Photo area: unmet pets get a dimmed face with "No picture", a marked photo is drawn
			// scaled into the frame, and otherwise the face is shown with "No picture".
			if (!this.game.isPetMet(picId)) {
				int faceX = this.game.getPicCenterX(10);
				int faceY = this.game.getPicCenterY(10) - 20;
				
				this.graphics.setColorScaleAndPush(0.3f, 0.3f, 0.3f);
				this.graphics.drawSpriteNatural(this.game.loadFaceImage(this.game.openPet), faceX, faceY, 3);
				this.graphics.popColor();
					
				this.graphics.setTextSize(24);
				this.graphics.setColor(0, 0, 0, 128);
				this.graphics.drawText("No picture", (float) faceX, (float) (faceY + 50), 3);
				// Sets alpha back to 255 after the half-transparent text.
				this.graphics.swapAlpha(255);
			} else if (hasMarkedPhoto(picId)) {
				
				int photoWidth = this.game.getPictureImageW();
				int photoHeight = this.game.getPictureImageH(); 
				
				this.graphics.drawSpriteRect(this.game.getBestPhoto(this.game.openPet), frameX + 83, 275, photoWidth, photoHeight, 0);

			} else {
				int faceX = this.game.getPicCenterX(10);
				int faceY = this.game.getPicCenterY(10) - 20;
				this.graphics.drawSpriteNatural(this.game.loadFaceImage(this.game.openPet), faceX, faceY, 3);
				this.graphics.setTextSize(24);
				this.graphics.setColor(0, 0, 0, 128);
				this.graphics.drawText("No picture", (float) faceX, (float) (faceY + 50), 3);
				this.graphics.swapAlpha(255);
			}
			// Up to three goods are shown, and negative entries are empty. Icons are drawn at half
			// size, and wider ones are capped at 80 with the height kept to scale. For example,
			// 240 by 120 gives w 120, so w becomes 80 and h 120 / 240 * 80 = 40.
			for (int i = 0; i < 3; i++) {
				int item = this.game.favouriteGoods[i];
				if (0 <= item) {
					CachedBitmap image = this.game.getItemIcon(this.game.itemImageNames[item]);
					if (image != null) {
						int slotX = frameX + 102 + i * 105;
						int w = image.imageWidth / 2;
						int h = image.imageHeight / 2;
						// shrink wide images to 80 px, keeping the aspect ratio
						if (w > 80) {
							w = CommonUtils.clampInt(image.imageWidth / 2, 0, 80);
							h = (int) ((float) image.imageHeight / image.imageWidth * 80.0F);
						}
					
						this.graphics.drawSpriteRect(image, slotX, 595.0F, w, h, 3);
					}
				}
			}
			// The popup shows the pet's treasure image, or image 33 when it has none, both at half
			// size.
			if (this.game.hasTakara(this.game.openPet)) {
				int i = this.game.slotIndexOf[this.game.petTreasures[this.game.openPet]];
				CachedBitmap popupImage = this.game.loadTakaraImage(i);
				int w = popupImage.imageWidth / 2;
				int h = popupImage.imageHeight / 2;
				this.game.drawPopupImage(popupImage, w, h);
			} else {
				CachedBitmap popupImage = this.game.getImage(33);
				int w = popupImage.imageWidth / 2;
				int h = popupImage.imageHeight / 2;
				this.game.drawPopupImage(popupImage, w, h);
			}
			this.graphics.setTextSize(28);
			this.graphics.setBlack();
			int textX = frameX + 90;
			int textY;
			// The description starts at 695, or 700 when English is chosen.
			if (!this.game.isEnglishChosen()) {
				textY = 695;
			} else {
				textY = 700;
			}
		
			// long descriptions wrap at the bar width
			this.sceneSystem.drawWrappedText(this.graphics, this.game.petComments[this.game.openPet], textX, textY, 65, 8);
					
			// A valid chosenTreasure means the treasure popup is open, drawn over a shade.
			if (AlbumScene2.isValidIndex(this.game.chosenTreasure)) {
				this.game.dimScreen(128);

				AlbumGridState.drawTreasureDetailOf(this.game, this.game.chosenTreasure);
			}
			
			break;
		}
		case 2:	
			// The photo page and its overlays are drawn first, then the buttons over them.
			drawAlbumPage();
			this.game.spriteLayer.drawLayerItems(0);
			break;

		}
	}

	/**
	 * Update of the photo page of the selected pet: paging, selecting,
	 * dragging to swap, deleting and moving photos to another pet's album.
	 */
	final boolean updateAlbumPage() {
		// Steps: 0 waits for the fade, 100 lays out, 101 browses, 200 drags, 300 and 301 confirm a
		// delete, 400 and 401 move a photo to another album, and 1000 is read by update as the
		// exit.
		switch (this.game.photoPageStep) {
			case 0: {
				if (this.game.screenFade.isFadingOut()) {
					return false;
				}
				this.game.screenFade.setFade(0, 0, 64);
				// Packs the pet's photos before the first layout, then starts on page 0 with
				// nothing selected and switches draw() to the photo page.
				this.game.compactPictures(this.game.openPet);
				this.game.releaseItem(5);
				this.game.photoPage = 0;
				this.game.chosenFrame = -1;
				this.game.photoPageStep = 100;
				this.game.drawMode = 2;
				return true;
			}
			case 100:
				this.game.spriteLayer.reset();
				this.game.setCloseButton(1);
				this.game.setHouseButton(5);
				// Six frame areas, ids 20 to 25, report action 270 with values 1 to 6. Action 270
				// later recovers the frame as getCurrent() - 1.
				for (int i = 0; i < 6; i++) {
					this.game.addTouchArea(i+20, this.game.getPhotoFrameX(i), this.game.getPhotoFrameY(i), this.game.getPictureFrameW(), this.game.getPictureFrameH(),270, i+1);
				}
				this.game.photoPageStep++;
				return true;
			case 101: {
				// highlightedPhoto is cleared whenever no photo is selected.
				if (this.game.chosenFrame < 0) {
					this.game.highlightedPhoto = -1;
				}
				page: {
					// Closing sets photoPageStep 1000, which the caller reads to go back to the
					// detail page. The fade is started only if one is not already pending.
					if (this.game.isClosePressed()) {
						this.game.playSe1();
						if (!this.game.openedFromAlbumList) {
							this.game.screenFade.startFade(64);
						}
						this.game.photoPageStep = 1000;
						this.game.openedFromAlbumList = false;
						break page;
					}

					if (this.game.chosenFrame >= 0) {

						// Buttons 10 to 14 are created only when missing, so they are placed once
						// per selection. 10 leads to delete (550), 11 to move (560), and 12 to 14
						// call sharePhoto with modes 0, 1 and 2, each placed from the one before.
						if (!this.game.hasButton(10)) {
							this.game.setButtonRect(10, 48, 550);
							this.game.placeSpriteOffset(10, 5);
						}
						if (!this.game.hasButton(11)) {
							this.game.setButtonRect(11, 46, 560);
							this.game.placeSpriteOffset(11,10);
						}

						if (!this.game.hasButton(12)) {
							this.game.setButtonRect(12, 239, 310);
							this.game.setButtonLeft(12);
							this.game.moveSpriteX(12, 10);
							this.game.setButtonBottom(12);
							this.game.moveSpriteY(12, -10);
						}
						if (!this.game.hasButton(13)) {
							this.game.setButtonRect(13, 236, 311);
							this.game.placeSprite(13,12);
							this.game.placeSpriteOffset(13,12);
						}
						if (!this.game.hasButton(14)) {
							this.game.setButtonRect(14, 238, 312);
							this.game.placeSprite(14,13);
							this.game.placeSpriteOffset(14,13);
						}
					} else if (this.game.chosenFrame < 0) {
						// remove the buttons when nothing is selected
						this.game.spriteLayer.clearItem(10);
						this.game.spriteLayer.clearItem(11);
						this.game.spriteLayer.clearItem(12);
						this.game.spriteLayer.clearItem(13);
						this.game.spriteLayer.clearItem(14);
					}

					// Stays true unless the touch began on the selected photo and has not moved
					// yet. In that case the list does not scroll under a press.
					boolean scrollUpdated = true;
					if(this.game.chosenFrame >= 0){
						// long press on the selected photo asks to delete it
						for (int j = this.game.chosenFrame; j < this.game.chosenFrame + 1; j++) {

							// The loop runs once, for chosenFrame. The absolute index is page * 6
							// + frame, so page 2 frame 3 gives 15, and i % 6 gives the frame back.
							int i = j + this.game.photoPage * 6;
							if (this.game.hasPhoto(this.game.openPet,i)) {
								int cx = i % 6;
								// Long press: the touch started and stays in the frame, moved no
								// more than 20 px on either axis, and has been held for at least
								// 1300 ms. The dialog opens here, so step 300 is skipped and 301
								// follows.
								if (sceneSystem.touchStartedInRect(this.game.getPhotoFrameX(cx), this.game.getPhotoFrameY(cx), this.game.getPictureFrameW(), this.game.getPictureFrameH())
										&& (sceneSystem.isTouchInRect(sceneSystem.activeSlot,this.game.getPhotoFrameX(cx), this.game.getPhotoFrameY(cx), this.game.getPictureFrameW(), this.game.getPictureFrameH()))
										&& (20 >= Math.abs(sceneSystem.currentX[sceneSystem.activeSlot]- sceneSystem.startX[sceneSystem.activeSlot]))
										&& (20 >= Math.abs( sceneSystem.currentY[sceneSystem.activeSlot]
												- sceneSystem.startY[sceneSystem.activeSlot]))
										&& ((AlbumScene2.currentTimeMs() - sceneSystem.touchDownTime[sceneSystem.activeSlot]) >= 1300L)) {
									this.game.pendingPictureIndex = i;
									this.game.playSe9();
									this.game.openYesNo(this.game.localize("この写真を消去しますか？"), 0);
									this.game.photoPageStep = 301;
									break page;
								}
							}
						}
						// moving a touch on the selected photo starts a drag
						for (int j = this.game.chosenFrame; j < this.game.chosenFrame + 1; j++) {
	
							int i = this.game.photoPage * 6 + j;
							if (this.game.hasPhoto(	this.game.openPet,i)) {
								int cx = i % 6;
								if (sceneSystem.touchStartedInRect(	this.game.getPhotoFrameX(cx),	this.game.getPhotoFrameY(cx),	this.game.getPictureFrameW(),	this.game.getPictureFrameH())) {
									// Moving more than 20 px on either axis starts a drag. The
									// list is stopped, the edge timer cleared, and the photo and
									// touch slot recorded.
									if ((Math.abs(sceneSystem.currentX[sceneSystem.activeSlot]
											- sceneSystem.startX[sceneSystem.activeSlot]) > 20)
											|| (Math.abs(sceneSystem.currentY[sceneSystem.activeSlot]
													- sceneSystem.startY[sceneSystem.activeSlot]) > 20)) {
										this.game.photoPageStep = 200;
										this.game.scrollOffset = 0;
										this.game.loadStage(5, this.game.openPet).velocity = 0.0F;
										this.game.edgeHoldFrames = 0;
										this.selectedPhotoIndex = i;
										this.dragTouchSlot = sceneSystem.activeSlot;
										break page;
									}
									scrollUpdated = false;
								}
							}
						}
					}
					if (scrollUpdated) {
						int previousPage = this.game.photoPage;
						ScrollBarView list = this.game.loadStage(5, this.game.openPet);
						list.handleTouchDirected(sceneSystem, true);

						// Same page scrolling as the grid. A page change clears the selection and
						// refreshes the pet's photo flags.
						this.game.scrollOffset = list.pixelOffset * graphics.contentWidth/ graphics.contentHeight;
						this.game.photoPage = list.firstRow;
						if (this.game.photoPage != previousPage) {
							this.game.playSe10();

							this.game.chosenFrame = -1;
							this.game.scrollOffset = 0;
							list.resetDrag();

							this.game.refreshPictureFlags(this.game.openPet);

						}
						// Taps are ignored while the list is still moving.
						if (AlbumScene2.hasActiveMotion(list)) {
							break page;
						}
					}

					if (this.game.isHomePressed()){
						this.game.playSe8();
						this.game.startPendingMove(300, 0, 4);
						break page;
					}

					switch (this.game.buttonAction) {
						case 270: {
							// The first tap on a frame with a photo selects it. A second tap on
							// the selected frame toggles its mark, except for albums where
							// isAlbumForAll is true, and saves.
							int i = this.game.spriteLayer.getCurrent() - 1 + this.game.photoPage * 6;
							if (this.game.hasPhoto( this.game.openPet,	i)) {
								if (this.game.spriteLayer.getCurrent() - 1 != this.game.chosenFrame) {
									this.game.playSe8();
									this.game.chosenFrame = this.game.spriteLayer.getCurrent() - 1;
									this.game.highlightedPhoto = i;
									break;
								}
								
								if(!AlbumScene2.isAlbumForAll(this.game.openPet)){
									int key = i;
									// Tapping the already-marked photo clears bestPhotos, which
									// makes hasMarkedPhoto false for this pet. Tapping any other photo
									// marks that one instead.
									if(this.game.isBestPhoto( this.game.openPet, key)){
										this.game.bestPhotos[this.game.openPet] = 0;
										this.game.playSe1();
									} else {
										this.game.setBestPhoto(this.game.openPet,key);
										this.game.playSe22();
									}

									this.game.saveGame(false);
								}
							}
							break;
						}
						case 310: {
							// Actions 310 to 312 act on the selected photo by absolute index.
							int i = this.game.chosenFrame + this.game.photoPage * 6;
							this.game.sharePhoto(0,this.game.openPet,i);
						    break;
						}
						case 311: {
							int i = this.game.chosenFrame + this.game.photoPage * 6;
							this.game.sharePhoto(1,this.game.openPet,i);
						    break;
						}				
						case 312: {
							int i = this.game.chosenFrame + this.game.photoPage * 6;
							this.game.sharePhoto(2,this.game.openPet,i);
						    break;
						}
						case 550: {
							// Records the photo, and step 300 opens the confirmation dialog.
							int i = this.game.chosenFrame + this.game.photoPage * 6;
							this.game.pendingPictureIndex = i;
							this.game.photoPageStep = 300;
							break;
						}
						case 560:
							this.selectedPhotoIndex = this.game.chosenFrame + this.game.photoPage * 6;
							this.game.photoPageStep = 400;
							break;
					}
				}
				// The browsing step returns false on every path.
				return false;
			}
			case 200: {
				// dragging a photo; holding at the screen edge turns the page
				if (100 <= this.game.edgeHoldFrames) {
					int previousPage = this.game.photoPage;
					this.game.edgeHoldFrames++;
					ScrollBarView list = this.game.loadStage(5, this.game.openPet);
					list.applyMomentum(false);
					this.game.scrollOffset = list.pixelOffset * graphics.contentWidth	/ graphics.contentHeight;
					this.game.photoPage = list.firstRow;
					if (previousPage != this.game.photoPage) {
						list.resetDrag();
						this.game.scrollOffset = 0;
						this.game.edgeHoldFrames = 0;
						this.game.playSe8();
					}
					return false;
				}

				// Expansion is reset each frame. Only the button nearer by x, delete (10) or move
				// (11), grows to 150, and only when the touch is within 80 px of its centre on
				// both axes.
				this.game.spriteLayer.expandRates[10] = 0;
				this.game.spriteLayer.expandRates[11] = 0;

				int deleteDistX = Math.abs((this.game.spriteLayer.drawX[10] + this.game.spriteLayer.drawW[10] / 2) - sceneSystem.currentX[this.dragTouchSlot]);
				int moveDistX = Math.abs((this.game.spriteLayer.drawX[11] + this.game.spriteLayer.drawW[11] / 2) - sceneSystem.currentX[this.dragTouchSlot]);
				if (deleteDistX < moveDistX) {
					if (deleteDistX < 80 && Math.abs( (this.game.spriteLayer.drawY[10] + this.game.spriteLayer.drawH[10] / 2) - sceneSystem.currentY[this.dragTouchSlot]) < 80) {
						this.game.spriteLayer.expandRates[10] = 150;
					}
				} else if (moveDistX < 80 && Math.abs((this.game.spriteLayer.drawY[11] + this.game.spriteLayer.drawH[11] / 2) - sceneSystem.currentY[this.dragTouchSlot]) < 80) {
					this.game.spriteLayer.expandRates[11] = 150;
				}

				// The drag ends once the captured touch is no longer reported inside the content
				// area.
				if (!sceneSystem.isTouchInRect(this.dragTouchSlot,	-graphics.letterboxX,-graphics.letterboxY,	graphics.contentWidth,  graphics.contentHeight)) {
					// released: drop on a photo swaps both, on a button runs it
					int j = 0;
					// Finds the first frame on the page that holds a photo and whose rectangle
					// meets the 3 by 3 area around the touch point. Dropping on the dragged photo
					// itself changes nothing.
					while (j < 6) {
						int i = this.game.photoPage * 6 + j;
						if (!this.game.hasPhoto(this.game.openPet, i) || !TouchManager.rectsIntersect(new Rect(sceneSystem.currentX[this.dragTouchSlot] - 1, sceneSystem.currentY[this.dragTouchSlot] - 1,  sceneSystem.currentX[this.dragTouchSlot] + 2, sceneSystem.currentY[this.dragTouchSlot] + 2),new Rect(this.game.getPhotoFrameX(j), this.game.getPhotoFrameY(j), this.game.getPhotoFrameX(j)+this.game.getPictureFrameW(),this.game.getPhotoFrameY(j)+this.game.getPictureFrameH()))) {
							j++;
							continue;
						}
						if (i != this.selectedPhotoIndex) {
							this.game.playSe8();
							TouchManager pm = this.sceneSystem;
							String key1 = AlbumScene2.photoKey(this.game.openPet,i);
							String key2 = AlbumScene2.photoKey(this.game.openPet,this.selectedPhotoIndex);
							// Swaps the two photo files through a temporary name, because a direct
							// rename would overwrite one of them. If the second rename back fails,
							// the other photo goes back to key2 and the temporary file to key1 so
							// neither photo is lost.
							if(pm.renameSave(key1,"_TEMP_FILE_")){
								pm.renameSave(key2,key1);
								if(!pm.renameSave("_TEMP_FILE_",key2)){
									pm.renameSave(key1,key2);
									pm.renameSave("_TEMP_FILE_",key1);
								}
							}

							// The mark follows the photo: whichever index was marked before the
							// swap is moved to the other index.
							if (this.game.isBestPhoto(this.game.openPet,i)) {
								this.game.setBestPhoto(this.game.openPet,this.selectedPhotoIndex);
							} else if(this.game.isBestPhoto(this.game.openPet,this.selectedPhotoIndex)){
								this.game.setBestPhoto(this.game.openPet,i);
							}
							// Drops loaded photos and refreshes flags, so the frames show the
							// swapped files.
							this.game.forgetPhotos();
							this.game.refreshPictureFlags(this.game.openPet);
							this.game.chosenFrame = -1;
						}
						break;
					}
					// Buttons are checked only when no photo was hit, delete before move.
					// Otherwise the drag returns to browsing.
					if (j >= 6) {
						if (deleteDistX < 80 && Math.abs((this.game.spriteLayer.drawY[10] + this.game.spriteLayer.drawH[10] / 2) - sceneSystem.currentY[this.dragTouchSlot]) < 80) {
							this.game.pendingPictureIndex = this.selectedPhotoIndex;
							this.game.photoPageStep = 300;
							return false;
						}
						if (moveDistX < 80 && Math.abs((this.game.spriteLayer.drawY[11] + this.game.spriteLayer.drawH[11] / 2) - sceneSystem.currentY[this.dragTouchSlot]) < 80) {
							this.game.photoPageStep = 400;
							return false;
						}
					}
					this.game.photoPageStep = 100;
					return false;
				}

				ScrollBarView list = this.game.loadStage(5, this.game.openPet);

				// A touch in the 100 px strip at the left or right edge counts frames. Past 17
				// frames the list is flung at -290 or 290, and the counter jumps to 100 to enter
				// the page-turn branch above. Leaving the strips resets the count.
				if (sceneSystem.checkTouchSlots(-graphics.letterboxX,-graphics.letterboxY, 100,graphics.contentHeight)) {
					this.game.edgeHoldFrames++;
					if (this.game.edgeHoldFrames > 17) {
						list.velocity = (float) -290;
						this.game.edgeHoldFrames = 100;
					}
					return false;
				}
				if (sceneSystem.checkTouchSlots(-graphics.letterboxX+ graphics.contentWidth- 100, -graphics.letterboxY,100, graphics.contentHeight)) {
					this.game.edgeHoldFrames++;
					if (this.game.edgeHoldFrames > 17) {
						list.velocity = (float) 290;
						this.game.edgeHoldFrames = 100;
					}
					return false;
				}
				this.game.edgeHoldFrames = 0;
				return false;
			}
			case 300: {
				// Opens the dialog once and falls through to 301, which waits each frame until it
				// closes.
				this.game.playSe9();
				this.game.openYesNo(this.game
						.localize("この写真を消去しますか？"), 0);
				this.game.photoPageStep++;
			}
			// falls through
			case 301:
				if (!this.game.yesNoOpen) {
					// Yes deletes the file, clears the mark if it was on this photo, packs the
					// remaining photos and releases item 5. No only clears the selection. Both
					// return to 100.
					if (this.game.isYesAnswered()) {
						this.game.playSe8();
						AlbumScene2 game = this.game;
						int pet = this.game.openPet;
						int photo = this.game.pendingPictureIndex;

						TouchManager.deleteFile(game.gameSystem.getSavePath(AlbumScene2.photoKey(pet,photo)));
						if(game.isBestPhoto(pet, photo)){
							game.bestPhotos[pet] = 0;
						}
						this.game.compactPictures(this.game.openPet);
						this.game.forgetPhotos();
						this.game.chosenFrame = -1;
						this.game.releaseItem(5);
					} else {
						this.game.playSe1();
						this.game.chosenFrame = -1;
					}
					this.game.photoPageStep = 100;
				}
				return false;
			case 400:
				// Switches to sprite layer 1 for the album choice list and releases item 7 before
				// 401 uses list 7.
				this.game.spriteLayer.setLayer(1);
				this.game.setCloseButton(0);
				this.game.releaseItem(7);
				this.game.photoPageStep++;
				return true;
			case 401: {
				// Close cancels the move. A null list just waits. A hit item's value is the target
				// pet, and the photo file is renamed to a new key in that pet's album.
				int close = this.game.isClosePressed() ? 1 : 0;
				if (close != 0) {
					this.game.playSe1();
					this.game.chosenFrame = -1;
					this.game.photoPageStep = 100;
					this.game.clearLayer0();
					this.game.setCloseButton(0);
					return false;
				}
				ScrollBarView list = this.game.loadStage(7, this.game.openPet);
				if (list == null) {
					return false;
				}

				MenuScreen.refreshFlags(this.game, list);
				list.handleTouch(sceneSystem);
				int selectedIndex = list.findHitIndex(sceneSystem);
				if (selectedIndex >= 0) {
					// move the dragged photo into the chosen album
					String source = AlbumScene2.photoKey(this.game.openPet,this.selectedPhotoIndex);
					int pet = list.getValue(selectedIndex);
					String destination = this.game.newPhotoKey(pet);
					sceneSystem.renameSave(source,destination);

					this.game.photoPageStep = 100;
					this.game.playSe8();
					this.game.chosenFrame = -1;

					// After the move, the source album is packed, selection and photo caches are
					// cleared, and active pets are updated before the list is closed.
					this.game.forgetPhotos();
				
					this.game.compactPictures(this.game.openPet);
				
					this.game.chosenFrame = -1;
					this.game.releaseItem(5);
					this.game.updateActivePets();

					this.game.clearLayer0();
					this.game.setCloseButton(0);
				}
				return false;
			}
			default:
				return false;
		}
	}
	
	final void drawAlbumPage() {
		this.game.drawTiledBitmap(8);
		this.game.spriteLayer.drawLayerItems(5);
		this.game.drawPictureFrames(this.game.openPet);
		// photoPageStep / 100 selects the overlay: 2 is dragging, 3 is the delete confirmation and 4
		// is the save-file list.
		switch (this.game.photoPageStep / 100) {
			case 2: {
				// the dragged photo follows the touch
				this.graphics.swapAlpha(128);
				// The frame image is drawn with its corner 143 px left of and 121 px above the
				// touch. The photo is centred horizontally in it and placed 20 px down, all at
				// half alpha.
				float frameX = sceneSystem.currentX[dragTouchSlot] - 143;
				float frameY = sceneSystem.currentY[dragTouchSlot] - 121;
				this.graphics.drawSpriteNatural(this.game.getImage(9), frameX, frameY, 0);

				CachedBitmap img = this.game.getPhoto(this.game.openPet,this.selectedPhotoIndex);
				this.graphics.drawSpriteRect(img, sceneSystem.currentX[dragTouchSlot]- 143 + (this.game.getPictureFrameW() - this.game.getPictureImageW())/2 + 2, sceneSystem.currentY[dragTouchSlot]  - 121 + 20, this.game.getPictureImageW(), this.game.getPictureImageH(),0);
				
				this.graphics.swapAlpha(255);
			}
				break;
			case 3:
				this.game.dimScreen(128);
				// Shows the photo awaiting deletion over a dimmed screen.
				this.game.drawPicture( this.game.getPhoto(this.game.openPet,this.game.pendingPictureIndex));
				break;
			case 4:
				MenuScreen.draw(this.game, this.game.loadStage(7, 0));
				break;
		}
	}

	final ScrollBarView createGridList() {
		ScrollBarView list = null;

		// Every build starts at the first page, unlike createPageLayer, which restores the kept
		// page.
		this.scrollRow = 0;

		// 4 slots per page, round up
		this.rowCount = (this.game.notebookPetCount + 3)/4;

		list = new ScrollBarView(this.game, this.rowCount, 1);
		list.setOrigin(-graphics.letterboxX, -graphics.letterboxY);
		list.setCellSize(graphics.contentWidth,	graphics.contentHeight);
		list.setGrid(1, 1);
		list.lastOffset = 1;
		list.setGap(0, 0);
		list.layoutMode = 1;

		for (int i = 0; i < this.rowCount; i++) {
			// The value of each page item is its index, as in createPageLayer.
			list.setValue(list.addItem(""), i);
		}
		list.enabled = true;
		list.friction = 1f;
		list.stopThreshold = 32f;
		list.snapStep = 31;
		list.dragScale = this.game.scale;
		list.attach();

		list.setFocusIndex(this.scrollRow);

		list.wrapAround = true;
		
		return list;
	}

	final ScrollBarView createSaveList() {
		int count = 0;
		// Counts the pets 0 to 149 in the data to size the list. Items are then added in notebookOrder
		// order, with each item value set to the pet.
		for (int i = 0; i < AlbumScene2.PET_MAX; i++) {
			if(this.game.isNekoPlaying[i]){
				count++;
			}
		}
		// Items are 510 by 96 cells in a grid of 8 by 1 with 12 and 8 gaps, centred on the row
		// width plus 60 and starting 120 px down.
		ScrollBarView list = new ScrollBarView(this.game, count, 1);

		list.setGrid(8, 1);

		list.setGap(12, 8);
		list.setCellSize(1020/2,96);
	
		list.setOrigin(this.graphics.centerX(list.getRowWidth()+60), 120);
		list.lastOffset = 0;
		list.layoutMode = 0;

		for (int i = 0; i < this.game.notebookOrder.length; i++) {
			int j = this.game.notebookOrder[i];
			// The value of each item is the pet id, which step 401 uses as the target album.
			if(this.game.isNekoPlaying[j]){
				list.setValue(list.addItem(""), j);
			}
		}
		list.enabled = true;
		list.keepFocus = true;

		list.attach();
		// keepFocus stays set and focus starts on the first item. friction is 0.93 here instead of
		// the page lists' 1, and minThumb is set to 60.
		list.setFocusIndex(0);
	
		list.minThumb = 60;
		list.friction = 0.93f;

		return list;
	}
}
