/*
 * Shows a white screen with two logo images stacked about the view's vertical centre, then hands
 * off after a minimum hold. update reads and writes the game's shared sceneStep once per frame,
 * and render only draws.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CachedBitmap;

/**
 * Splash screen driven as a state machine on game.sceneStep: 0 sets up, 100 waits for the fade,
 * 200/201 hold the logo, then it moves on to scene 200.
 */
final class LogoScreen extends ScreenBase {

	private static LogoScreen instance;
	private boolean quickExit = false;
	private long startTime;

	private LogoScreen() {
	}

	static LogoScreen getInstance(AlbumScene2 game) {
		if (instance == null) instance = new LogoScreen();
		instance.attach(game);
		return instance;
	}

	@Override
	final boolean update() {
		// A click is latched across frames, but the setup step clears the latch, so a click on
		// that first frame is dropped.
		if (this.sceneSystem.hasPendingClick()) {
			quickExit = true;
		}
		boolean result = false;
		switch (this.game.sceneStep) {
		case 0:
			if (this.game.adBanner != null) {
				this.game.adBanner.hide();
				this.game.adBanner.release();
			}
			this.game.hasBorder();
			this.game.inputEnabled = false;
			this.game.setCountDownFrameTimer(8);
			this.game.screenFade.startFade(0);
			this.game.screenFade.setFade(0, 0, 32);
			quickExit = false;
			this.game.sceneStep = 100;
			break;
		case 100:
			if (!this.game.screenFade.isFading()) {
				this.game.sceneStep = 200;
				this.startTime = AlbumScene2.currentTimeMs();
			}
			break;
		case 200:
			this.game.sceneStep++;
			//$FALL-THROUGH$
		case 201: {
			// Divides the clock difference by 100, so 3100 units of elapsed time give 31.
			long elapsed = ((AlbumScene2.currentTimeMs()) - this.startTime)/100;
			// A negative difference is forced to 50, which is over 30, so the hold ends at once.
			if (elapsed < 0L) elapsed = 50;
			// Without a click the logo stays until elapsed exceeds 30; after a click it only has
			// to exceed 5.
			if (elapsed > 30 || (quickExit && elapsed > 5)) {
				this.game.sceneStep = 300;
				this.game.startPendingMove(200, 0, 4);
			}
			break;
		}
		}
		return result;
	}

	@Override
	final void render() {
		this.graphics.setColor(255, 255, 255, 255);
		this.graphics.fillScreen();

		CachedBitmap lowerLogo = this.game.getImage(98);
		CachedBitmap upperLogo = this.game.getImage(217);

		int y = this.graphics.viewHeight/2 - 100;
		this.graphics.drawSpriteNatural(upperLogo,
				320.0F,
				y,
				3);

		y = this.graphics.viewHeight/2 + 150;
		this.graphics.drawSpriteNatural(lowerLogo,
				320.0F,
				y,
				3);
	}
}
