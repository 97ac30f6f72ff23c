package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CachedBitmap;

/**
 * Splash screen driven as a state machine on game.adviceTimer: 0 sets up, 100 waits for the fade,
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
		if (this.font.hasPendingClick()) {
			quickExit = true;
		}
		boolean result = false;
		switch (this.game.adviceTimer) {
		case 0:
			if (this.game.subView != null) {
				this.game.subView.hide();
				this.game.subView.release();
			}
			this.game.hasBorder();
			this.game.inputEnabled = false;
			this.game.setCountDownFrameTimer(8);
			this.game.background.startFade(0);
			this.game.background.setFade(0, 0, 32);
			// Cleared after the setup so a skip requested before this state does not carry into
			// the hold.
			quickExit = false;
			this.game.adviceTimer = 100;
			break;
		case 100:
			if (!this.game.background.isFading()) {
				this.game.adviceTimer = 200;
				this.startTime = AlbumScene2.currentTimeMs();
			}
			break;
		case 200:
			this.game.adviceTimer++;
			//$FALL-THROUGH$
		case 201: {
			// Elapsed time in tenths of a second, so 30 means about three seconds and 5 about half
			// a second.
			long elapsed = ((AlbumScene2.currentTimeMs()) - this.startTime)/100;
			// A clock that went backwards gives a negative value; forcing 50 ends the hold at once
			// instead of waiting indefinitely.
			if (elapsed < 0L) elapsed = 50;
			// A skip request shortens the hold but still shows the logo for at least about half a
			// second.
			if (elapsed > 30 || (quickExit && elapsed > 5)) {
				this.game.adviceTimer = 300;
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

		CachedBitmap lowerLogo = this.game.getButtonLabel(98);
		CachedBitmap upperLogo = this.game.getButtonLabel(217);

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
