/*
 * Shows script messages for the scene, using the scene's graphics and audio. Each new show resets
 * scroll to 0 before the base reader takes over. The constructor turns the scene's palette into
 * opaque colours and sets a 24-pixel line height.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.script.ScriptReader;

/**
 * メッセージ表示レイヤ
 */
public final class MessageLayer extends ScriptReader {
	int cursor;
	private AlbumScene2 game;
	
    /** 選択された項目 */
    public int selected;
    
	public int scroll;

    MessageLayer(AlbumScene2 gameCore) {
		super(gameCore.graphics, gameCore.audio);
		this.game = gameCore;
        delayFrames = 0;
        lineHeight = 24;
        selected = -1;
        int len = gameCore.palette.length;
        for (int i = 0; i < len; i++) {
            // Alpha 255 goes into the top byte, so palette entry 0x112233 becomes 0xFF112233.
            colorTable[i] = 255 << 24 | gameCore.palette[i];
        }
        scroll = 0;
    }

	@Override
	public final void show(String action, String value) {
		this.scroll = 0;
		super.show(action, value);
	}

    @Override
    public final boolean shouldContinue(boolean finished) {
    	return super.shouldContinue(finished);
    }
}
