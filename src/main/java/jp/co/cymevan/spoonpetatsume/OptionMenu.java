/*
 * Runs the settings window as a per-frame state machine on one shared instance. start sets
 * screenPhase to 100, and updateState lays the window out there, then handles input at 101. Phases
 * 102–105 confirm and arm a ten-minute play timer once the dial slider is pushed to its end.
 * Volume, low-quality flag and PetScene mode changes are written to game state and saved
 * immediately. Three int[5] sliders hold x, y, track length, height and handle offset; updateState
 * fills them, draw reads them, and checkIdle measures elapsed time against the start time kept in
 * nekoData[1].
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.CachedBitmap;

public final class OptionMenu extends ScreenBase {
	private static OptionMenu instance;
	/**
	 * Snapshot of coins[16] taken at layout time. Closing compares against it to detect a toggle,
	 * and isLowQualityOn reports it while the window is open.
	 */
	private int lowQualityOnOpen;
	private int[] bgmSlider;
	private int[] seSlider;
	private int[] dialSlider;

	static boolean showLanguageButtons = true;

	/**
	 * Converts a handle offset into a 0–100 value relative to track length, e.g. offset 150 on a
	 * 300 px track gives 50.
	 */
	private static int percentOf(final int[] pickedSlider, final int volume) {
		return volume * 100 / pickedSlider[2];
	}

	/**
	 * Height is fixed at 100 and the handle offset starts at 0. Callers set the real offset
	 * afterwards through setVolume or directly.
	 */
	private static void setSlider(final int[] pickedSlider, final int x, final int y, final int maxLength) {
		// 座標
		pickedSlider[0] = x;
		pickedSlider[1] = y;
		// 長さ
		pickedSlider[2] = maxLength;
		pickedSlider[3] = 100;
		// 操作部分の位置
		pickedSlider[4] = 0;
	}

	/**
	 * Draws three parts. First the track image centred on the slider. Then the fill image cropped
	 * to the handle offset, so it grows from zero width as the handle moves right. Last the knob
	 * image at x plus that offset.
	 */
	private void drawSliderButtons(final int[] pickedSlider, final CachedBitmap handle, final CachedBitmap bar, final CachedBitmap base, final int xOffset, final int yOffset) {
		final int x = pickedSlider[0];
		final int y = pickedSlider[1];
		final int length = pickedSlider[2];
		final int height = pickedSlider[3];
		final int centerX = x + length / 2;
		final int centerY = y + height / 2;
		graphics.drawSpriteNatural(handle, centerX, centerY, 3);
		graphics.drawSpriteFrameSized(bar, 0, 0, pickedSlider[4], bar.imageHeight, (float) (xOffset + LayoutUtil.centerInRange(handle.imageWidth, x, x + length)), centerY + yOffset, 2);
		graphics.drawSpriteNatural(base, (float) (x + pickedSlider[4]), centerY, 3);
	}

	private boolean isActive() {
		return this.screenPhase != 0;
	}

	static boolean updateState(final AlbumScene2 scene) {
		OptionMenu uiScreen;
		{
			boolean changed;
			int nepV;
			int volumeLength;
			int dialH;
			int v4;

			uiScreen = instanceFor(scene);
			changed = false;
			switch (uiScreen.screenPhase) {
			case 100:
				// Taken before anything can toggle coins[16] in phase 101.
				uiScreen.lowQualityOnOpen = uiScreen.game.coins[16];
				MainMenu.reset(uiScreen.game);
				uiScreen.game.actionPending = false;
				// dialH temporarily holds the window width here; it is reassigned to the dial
				// track width further down.
				dialH = uiScreen.game.getOptionWindowW();
				int windowX = uiScreen.game.centeredLeft(dialH);
				nepV = uiScreen.game.centeredTop(745) + 30;
				uiScreen.game.spriteLayer.reset();
				uiScreen.game.spriteLayer.setLayer(5);
				uiScreen.game.setCloseButton(1);
				volumeLength = uiScreen.game.getImageWidth(224);
				// Both volume tracks are right-aligned 30 px inside the window's right edge, with
				// width taken from image 224.
				int bgmX = windowX + dialH - volumeLength - 30;
				int rowY = nepV + 30;
				// Each showLanguageButtons subtraction pulls the rows closer together to make room
				// for the language buttons placed at the end.
				if (showLanguageButtons) {
					rowY -= 5;
				}
				setSlider(uiScreen.bgmSlider, bgmX, rowY, volumeLength);
				setVolume(uiScreen.bgmSlider, uiScreen.game.getBgmVolume());
				rowY += 100;
				if (showLanguageButtons) {
					rowY -= 5;
				}

				setSlider(uiScreen.seSlider, bgmX, rowY, volumeLength);
				setVolume(uiScreen.seSlider, uiScreen.game.getSeVolume());
				int nekoX = windowX + 30;
				rowY += 190;
				if (showLanguageButtons) {
					rowY -= 10;
				}

				// Mode buttons 52–55 sit on one row, each positioned relative to the previous one.
				// Button 55 is added only when rollChance returns true.
				uiScreen.game.showButton(52, 181);
				uiScreen.game.setSpritePos(52, nekoX, rowY);
				uiScreen.game.showButton(53, 207);
				uiScreen.game.setSpriteY(53, rowY);
				uiScreen.game.placeSpriteOffset(53, 52);
				uiScreen.game.showButton(54, 208);
				uiScreen.game.setSpriteY(54, rowY);
				uiScreen.game.placeSpriteOffset(54, 53);
				if (uiScreen.game.rollChance()) {
					uiScreen.game.showButton(55, 209);
					uiScreen.game.setSpriteY(55, rowY);
					uiScreen.game.placeSpriteOffset(55, 54);
				}

				dialH = uiScreen.game.getImageWidth(13);
				int dialX = uiScreen.graphics.centerX(dialH) + 10;
				rowY += 80;
				rowY += 100;
				if (showLanguageButtons) {
					rowY -= 10;
				}

				setSlider(uiScreen.dialSlider, dialX, rowY, dialH);
				// With a play timer already running, the dial starts at its end, so the max check
				// in phase 101 does not re-trigger the prompt.
				if (uiScreen.hasTimer()) {
					uiScreen.dialSlider[4] = dialH;
				}

				rowY += 120;
				if (showLanguageButtons) {
					rowY -= 10;
				}

				// The low-quality toggle button, followed by two 32 px nudges.
				uiScreen.game.placeButton(50, 226, windowX + 40, rowY, 670);
				uiScreen.game.nudgeSpriteLeft(50, 32);
				uiScreen.game.nudgeSpriteRight(50, 32);
				if (showLanguageButtons) {
					rowY += 80;
					uiScreen.game.placeButton(56, 127, 0, rowY, -1);
					uiScreen.game.setButtonCenterX(56);
					uiScreen.game.moveSpriteX(56, -100);
					uiScreen.game.placeButton(57, 126, 0, rowY, -1);
					uiScreen.game.setButtonCenterX(57);
					uiScreen.game.moveSpriteX(57, 100);
				}

				++uiScreen.screenPhase;
				changed = true;
				break;
			case 101:
				// On close, the window resets its phase and sprites and restores the main buttons.
				// If the low-quality flag differs from the opening snapshot, graphics are released
				// and the game returns to the garden so the new quality is applied.
				if (uiScreen.game.isClosePressed() | uiScreen.game.isMenuReady()) {
					uiScreen.game.screenFade.setFade(1, 0, 32);
					uiScreen.game.playSe1();
					uiScreen.clearState();
					uiScreen.game.spriteLayer.reset();
					uiScreen.game.setMenuButton(0);
					uiScreen.game.setHouseButton(5);
					if (uiScreen.lowQualityOnOpen != uiScreen.game.coins[16]) {
						uiScreen.game.releaseGraphics();
						uiScreen.game.dirty = false;
						uiScreen.game.returnToGarden();
					}

					uiScreen.game.clearFrameInput();
					changed = true;
					break;
				}

				if (uiScreen.game.isButtonFired(52)) {
					uiScreen.game.playSe8();
					PetScene.setMode(uiScreen.game, 0);
					uiScreen.game.saveGame(false);
				}

				if (uiScreen.game.isButtonFired(53)) {
					uiScreen.game.playSe8();
					PetScene.setMode(uiScreen.game, 1);
					uiScreen.game.saveGame(false);
				}

				if (uiScreen.game.isButtonFired(54)) {
					uiScreen.game.playSe8();
					PetScene.setMode(uiScreen.game, 2);
					uiScreen.game.saveGame(false);
				}

				if (uiScreen.game.isButtonFired(55)) {
					uiScreen.game.playSe8();
					PetScene.setMode(uiScreen.game, 3);
					uiScreen.game.saveGame(false);
				}

				// XOR flips coins[16] between 0 and 1; draw shows a mark on button 50 while it is
				// non-zero.
				if (uiScreen.game.isButtonFired(50)) {
					uiScreen.game.playSe10();
					uiScreen.game.coins[16] ^= 1;
					uiScreen.game.saveGame(false);
				}

				// A volume is stored only when the clamped percentage actually changes, so
				// sub-percent handle moves do not save. E.g. on a 300 px track, moving from offset
				// 150 to 151 keeps 50% and writes nothing.
				int volBefore = uiScreen.bgmSlider[4];
				uiScreen.dragSlider(uiScreen.bgmSlider);
				int volAfter = uiScreen.bgmSlider[4];
				int pb;
				int pa;
				if (volBefore != volAfter) {
					pb = percentOf(uiScreen.bgmSlider, volBefore);
					pa = AlbumScene2.clampPercent(percentOf(uiScreen.bgmSlider, volAfter));
					if (pb != pa) {
						AlbumScene2.ignoreValue("bgm vol before,after:" + pb + ", " + pa);
						uiScreen.game.coins[3] = pa;
						uiScreen.game.applyBgmVolume();
						uiScreen.game.saveGame(false);
					}
				}

				// Same flow for effects volume, stored in coins[2]. It also plays a sample sound
				// so the new level can be heard.
				volBefore = uiScreen.seSlider[4];
				uiScreen.dragSlider(uiScreen.seSlider);
				volAfter = uiScreen.seSlider[4];
				if (volBefore != volAfter) {
					pb = percentOf(uiScreen.seSlider, volBefore);
					pa = AlbumScene2.clampPercent(percentOf(uiScreen.seSlider, volAfter));
					if (pb != pa) {
						AlbumScene2.ignoreValue("se vol before,after:" + pb + ", " + pa);
						uiScreen.game.coins[2] = pa;
						uiScreen.game.applySeVolume();
						uiScreen.game.saveGame(false);
						uiScreen.game.playSe10();
					}
				}

				// The dial's grab area is a 100 px wide strip centred on the current handle
				// position rather than the whole track.
				boolean dragged = false;
				int[] slider = uiScreen.dialSlider;
				dialX = slider[0];
				nepV = slider[1];
				v4 = slider[2];
				dialH = slider[3];
				if (uiScreen.sceneSystem.touchStartedInRect(dialX + slider[4] - 50, nepV, 100, dialH)) {
					slider[4] = uiScreen.sceneSystem.currentX[uiScreen.sceneSystem.activeSlot] - dialX;
					nepV = uiScreen.sceneSystem.activeSlot;
					// Moves the touch start to the current point, so next frame's start-in-rect
					// test is made where the finger now is, around the moved handle.
					uiScreen.sceneSystem.startX[nepV] = uiScreen.sceneSystem.currentX[nepV];
					uiScreen.sceneSystem.startY[nepV] = uiScreen.sceneSystem.currentY[nepV];
					uiScreen.game.resetWaitTimer();
					dragged = true;
				}

				slider[4] = CommonUtils.clampInt(slider[4], 0, v4);
				// 離すと少しずつ戻る
				if (!dragged && slider[4] < v4) {
					// Each frame without a drag, the handle shrinks toward 0 by two thirds, e.g.
					// 90 → 60 → 40 → 26. A handle exactly at the end is left there.
					slider[4] = slider[4] * 2 / 3;
				}

				// Unless data flag 10 is set, a handle at the end is pulled back by one, so the
				// end can never be held.
				if (!uiScreen.game.dataStore.isSet(10) && isSliderAtMax(uiScreen.dialSlider)) {
					--uiScreen.dialSlider[4];
				}

				// The prompt opens only when the handle rests at the end, no touch is active and
				// no timer is running. Any position short of the end clears the timer, saving with
				// true only if one was set.
				if (isSliderAtMax(uiScreen.dialSlider)) {
					if (!uiScreen.sceneSystem.hasActiveTouch() && !uiScreen.hasTimer()) {
						++uiScreen.screenPhase;
					}
				} else {
					boolean hadTimer = uiScreen.hasTimer();
					uiScreen.game.nekoData[1] = 0L;
					if (hadTimer) {
						uiScreen.game.saveGame(true);
					}
				}

				if (showLanguageButtons) {
					if (uiScreen.game.isButtonFired(56)) {
						uiScreen.game.playSe8();
						uiScreen.game.setLanguage(1, false);
					} else if (uiScreen.game.isButtonFired(57)) {
						uiScreen.game.playSe8();
						uiScreen.game.setLanguage(2, false);
					}
				}
				break;
			case 102:
				uiScreen.game.playSe9();
				// Asks to confirm the ten-minute play limit; the text is localized before display.
				uiScreen.game.openYesNo(uiScreen.game.localize("安心モードをONにしました%r10分後に遊べなくなります%rよろしいですか"), -20);
				++uiScreen.screenPhase;
				changed = true;
				break;
			case 103:
				uiScreen.game.updateWindowInput();
				// Acts only after the dialog closes. "No" returns the dial to 0 and re-runs layout
				// at phase 100, which also reloads both volume sliders from stored values.
				if (!uiScreen.game.yesNoOpen) {
					if (uiScreen.game.isYesAnswered()) {
						uiScreen.game.playSe8();
						++uiScreen.screenPhase;
					} else {
						uiScreen.game.playSe1();
						uiScreen.dialSlider[4] = 0;
						uiScreen.screenPhase = 100;
					}
				}
				break;
			case 104:
				// The current time becomes the timer start. Being non-zero, it also makes hasTimer
				// true.
				long waitLimit = AlbumScene2.currentTimeMs();
				uiScreen.game.nekoData[1] = waitLimit;
				uiScreen.game.saveGame(false);
				uiScreen.game.setSystemMessage(uiScreen.game.localize("安心モードを解除するには「メニュー」%r「せってい」から解除してください"));
				++uiScreen.screenPhase;
				changed = true;
				break;
			case 105:
				// Waits for the notice to close, then re-runs layout so the dial starts at its
				// end.
				if (!uiScreen.game.messageOpen) {
					uiScreen.screenPhase = 100;
				}
				break;
			}

			return changed;
		}
	}

	/**
	 * Reports a timeout once at least 600000 ms (ten minutes) have passed since the start time
	 * stored in nekoData[1]. With skipCheck, scenes 0, 100 and 200 never time out. Without a timer
	 * it always returns false.
	 */
	private boolean checkIdle(boolean skipCheck) {
		boolean timedOut = false;
		if (this.hasTimer()) {
			if (skipCheck) {
				switch (this.game.currentScene) {
				case 0:
				case 100:
				case 200:
					return timedOut;
				}
			}

			long currentTime = AlbumScene2.currentTimeMs();
			// 10分
			if (600000L <= currentTime - this.game.nekoData[1]) {
				timedOut = true;
			}
		}

		return timedOut;
	}

	/**
	 * True when the handle offset equals the track length, the largest value the clamps allow.
	 */
	private static boolean isSliderAtMax(int[] pickedSlider) {
		return pickedSlider[2] == pickedSlider[4];
	}

	private void clearState() {
		this.game.clearFrameInput();
		this.screenPhase = 0;
	}

	/**
	 * Recomputes window geometry with the same formulas as layout, so the frame lines up with the
	 * sliders placed in phase 100.
	 */
	static void draw(AlbumScene2 scene) {
		OptionMenu uiScreen = instanceFor(scene);
		int windowW = uiScreen.game.getOptionWindowW();
		int windowX = uiScreen.game.centeredLeft(windowW);
		int windowY = uiScreen.game.centeredTop(745) + 30;
		uiScreen.game.drawFrame(windowY, 745);
		if (!uiScreen.game.yesNoOpen) {
			uiScreen.game.outlineWindow(windowX - 50, windowY, windowW + 100, 745);
		}

		uiScreen.drawVolumeSlider(uiScreen.bgmSlider);
		int labelX = windowX + 40;
		int labelY = uiScreen.bgmSlider[1] + uiScreen.bgmSlider[3] / 2;
		// Labels of muted volumes are drawn at 0.6 colour scale; each scale change is paired with
		// popColor under the same condition.
		if (uiScreen.game.getBgmVolume() <= 0) {
			uiScreen.graphics.setColorScale(0.6F);
		}

		int snapX;
		int snapY;
		CachedBitmap t = uiScreen.game.getImage(230);
		snapX = labelX;
		snapY = labelY;
		uiScreen.graphics.drawSpriteNatural(t, snapX, snapY, 2);
		if (uiScreen.game.getBgmVolume() <= 0) {
			uiScreen.graphics.popColor();
		}

		uiScreen.drawVolumeSlider(uiScreen.seSlider);
		labelX = windowX + 40;
		labelY = uiScreen.seSlider[1] + uiScreen.seSlider[3] / 2;
		if (uiScreen.game.getSeVolume() <= 0) {
			uiScreen.graphics.setColorScale(0.6F);
		}

		CachedBitmap t1 = uiScreen.game.getImage(234);
		snapX = labelX;
		snapY = labelY;
		uiScreen.graphics.drawSpriteNatural(t1, snapX, snapY, 2);
		if (uiScreen.game.getSeVolume() <= 0) {
			uiScreen.graphics.popColor();
		}

		labelX = windowX + 40;
		labelY = uiScreen.game.getPicCenterY(52) - 100;
		if (showLanguageButtons) {
			labelY += 10;
		}

		t1 = uiScreen.game.getImage(231);
		snapX = labelX;
		snapY = labelY;
		uiScreen.graphics.drawSpriteNatural(t1, snapX, snapY, 2);
		uiScreen.game.spriteLayer.drawLayerItems(5);
		if (showLanguageButtons) {
			// Greys out the button for the language not currently chosen by redrawing it at half
			// brightness over the normal layer.
			uiScreen.graphics.setColorScaleAndPush(0.5F, 0.5F, 0.5F);
			if (uiScreen.game.isJapaneseChosen()) {
				uiScreen.game.redrawSprite(57);
			} else if (uiScreen.game.isEnglishChosen()) {
				uiScreen.game.redrawSprite(56);
			}

			uiScreen.graphics.popColor();
		}

		int imageId;
		// Marks the button matching the current PetScene mode. An unknown mode falls back to id 0.
		switch (PetScene.getModeFor(uiScreen.game)) {
		case 0:
			imageId = 52;
			break;
		case 1:
			imageId = 53;
			break;
		case 2:
			imageId = 54;
			break;
		case 3:
			imageId = 55;
			break;
		default:
			imageId = 0;
		}

		CachedBitmap t2 = uiScreen.game.getImage(110);
		uiScreen.game.drawMarkOn(imageId, t2);
		labelX = windowX + 40;
		labelY = uiScreen.dialSlider[1] - 30;
		if (showLanguageButtons) {
			labelY += 15;
		}

		t1 = uiScreen.game.getImage(229);
		snapX = labelX;
		snapY = labelY;
		uiScreen.graphics.drawSpriteNatural(t1, snapX, snapY, 2);
		int barOffsetX = 12;
		CachedBitmap dialHandle = uiScreen.game.getImage(13);
		CachedBitmap dialBox = uiScreen.game.getImage(14);
		CachedBitmap dialBase = uiScreen.game.getImage(228);
		uiScreen.drawSliderButtons(uiScreen.dialSlider, dialHandle, dialBox, dialBase, barOffsetX, 0);
		labelY = uiScreen.dialSlider[1] + uiScreen.dialSlider[3] / 2;
		t1 = uiScreen.game.getImage(232);
		snapX = windowX + 15;
		snapY = labelY;
		uiScreen.graphics.drawSpriteNatural(t1, snapX, snapY, 2);
		t1 = uiScreen.game.getImage(233);
		snapX = windowX + windowW - 20;
		snapY = labelY;
		uiScreen.graphics.drawSpriteNatural(t1, snapX, snapY, 6);
		if (uiScreen.game.coins[16] != 0) {
			t1 = uiScreen.game.getImage(227);
			uiScreen.game.drawMarkOn(50, t1);
		}

		uiScreen.graphics.setTextSize(28);
		uiScreen.graphics.setColorRgb(0, 0, 0);
		labelX = uiScreen.game.getPicRight(50) + 20;
		labelY = uiScreen.game.getPicCenterY(50);
		String label = uiScreen.game.localize("低画質モード");
		snapX = labelX;
		snapY = labelY;
		uiScreen.graphics.drawText(label, (float) snapX, (float) snapY, 2);
		if (!showLanguageButtons) {
			uiScreen.graphics.setTextSize(24);
			labelX = uiScreen.graphics.viewWidth / 2;
			labelY = uiScreen.game.getPicBottom(50) + 10;
			label = uiScreen.game.localize("(メモリの少ない機種でご使用ください)");
			snapX = labelX;
			snapY = labelY;
			uiScreen.graphics.drawText(label, (float) snapX, (float) snapY, 1);
		}
	}

	/**
	 * The touch area extends 50 px past both ends of the track. The offset is set from the touch x
	 * and then clamped to 0..length, so a touch beyond either end pins the handle.
	 */
	private void dragSlider(int[] pickedSlider) {
		int x = pickedSlider[0];
		int y = pickedSlider[1];
		int length = pickedSlider[2];
		int height = pickedSlider[3];
		if (this.sceneSystem.touchStartedInRect(x - 50, y, length + 100, height)) {
			pickedSlider[4] = this.sceneSystem.currentX[this.sceneSystem.activeSlot] - x;
			this.game.resetWaitTimer();
		}

		pickedSlider[4] = CommonUtils.clampInt(pickedSlider[4], 0, length);
	}

	/**
	 * Inverse of percentOf, e.g. volume 50 on a 300 px track gives offset 150.
	 */
	private static void setVolume(int[] pickedSlider, int volume) {
		pickedSlider[4] = pickedSlider[2] * volume / 100;
	}

	static void start(AlbumScene2 scene) {
		OptionMenu uiScreen = instanceFor(scene);
		MainMenu.reset(uiScreen.game);
		uiScreen.screenPhase = 100;
	}

	private void drawVolumeSlider(int[] pickedSlider) {
		int barOffsetX = 7;
		CachedBitmap handle = this.game.getImage(224);
		CachedBitmap bar = this.game.getImage(225);
		CachedBitmap base = this.game.getImage(228);
		this.drawSliderButtons(pickedSlider, handle, bar, base, barOffsetX, -2);
	}

	private boolean hasTimer() {
		return 0L < this.game.nekoData[1];
	}

	static void reset(AlbumScene2 scene) {
		OptionMenu uiScreen = instanceFor(scene);
		uiScreen.clearState();
	}

	static boolean isActiveFor(AlbumScene2 scene) {
		return instanceFor(scene).isActive();
	}

	/**
	 * While the window is open this returns the opening snapshot, so a toggle takes effect only
	 * after closing.
	 */
	static boolean isLowQualityOn(AlbumScene2 scene) {
		OptionMenu uiScreen = instanceFor(scene);
		if (uiScreen.isActive()) {
			if (uiScreen.lowQualityOnOpen == 0) {
				return false;
			}
			else {
				return true;
			}
		} else if (uiScreen.game.coins[16] == 0) {
			return false;
		} else {
			return true;
		}
	}

	static boolean isIdleTimeoutStrict(AlbumScene2 scene) {
		return instanceFor(scene).checkIdle(true);
	}

	static boolean isIdleTimeout(AlbumScene2 scene) {
		return instanceFor(scene).checkIdle(false);
	}

	static boolean isTimerSet(AlbumScene2 scene) {
		return instanceFor(scene).hasTimer();
	}

	/**
	 * Single lazily created instance, re-attached to the given scene on every call.
	 */
	private static OptionMenu instanceFor(AlbumScene2 scene) {
		if (instance == null) {
			instance = new OptionMenu();
		}
		instance.attach(scene);
		return instance;
	}

	/**
	 * Each slider array has five slots: x, y, track length, height and handle offset.
	 */
	private OptionMenu() {
		bgmSlider = new int[5];
		seSlider = new int[5];
		dialSlider = new int[5];
	}
}
