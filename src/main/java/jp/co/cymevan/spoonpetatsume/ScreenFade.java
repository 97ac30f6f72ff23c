/*
 * Keeps four fade channels, each with a goal level, a shown level and a speed. setFade sets a
 * channel's goal, and updateFade steps each shown level toward its goal once per call, zeroing the
 * speed when they meet. drawFade covers the screen with black for positive levels and white for
 * negative ones. startFade and the state queries use channel 0 only.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.GameLoopView;
import jp.co.cymevan.engine.GlCanvas;

/**
 * 汎用フェード処理
 * 黒へのフェードアウト
 * 黒からのフェードイン
 * 白へのフェードアウト
 * 白からのフェードイン
 */
public final class ScreenFade {

    private GlCanvas graphics;

	int count;
	int[] goalLevels;
	private int[] shownLevels;
	private int[] speeds;

	public ScreenFade(GameLoopView view) {
		graphics = view.getGraphics();
		count = 4;
		goalLevels = new int[count];
		shownLevels = new int[count];
		speeds = new int[count];
	}

	/**
	 * 黒へのフェードアウトを開始
	 * @param speed
	 */
    public final void startFade(int speed)
    {
        // Starts a fade to full black on channel 0 unless one is already under way.
        if (!isBlack())
        {
            setFade(0, 255, speed);
        }
    }

	/**
	 * goalLevels holds the goal and shownLevels holds the current value. Positive values fade toward black
	 * and negative values toward white. A speed of 0 jumps straight to the goal.
	 */
	public final void setFade(int id, int target, int fadeSpeed) {
		goalLevels[id] = target;
		speeds[id] = fadeSpeed;
		// 量の指定がなければそのまま
		if (0 == fadeSpeed) {
			shownLevels[id] = goalLevels[id];
		}
	}

    /**
     * フェードイン・アウト処理中か
     */
    public final boolean isFading()
    {
        // A channel counts as fading while its speed is non-zero; updateFade clears the speed once
        // the goal is reached.
        return speeds[0] != 0;
    }

    public final boolean isFadingOut()
    {
        return isFading() && goalLevels[0] != 0;
    }

    /**
     * 真っ黒へのフェード中か
     */
    public final boolean isBlack()
    {
        return isFading() && goalLevels[0] == 255;
    }

    public final void drawFade(int id)
    {

		// The level is the overlay alpha, so -128 draws white at half alpha and 0 draws nothing.
		if (shownLevels[id] > 0) {
			graphics.setColor(0, 0, 0, shownLevels[id]);
			graphics.fillScreen();
			graphics.swapAlpha(255);
		} else if (shownLevels[id] < 0) {
			graphics.setColor(255, 255, 255, -shownLevels[id]);
			graphics.fillScreen();
			graphics.swapAlpha(255);
		}
    }
    
    public final void updateFade()
    {
        for (int k = 0; k < count; k++)
        {

            // Each channel moves toward its goal with its own speed, bounded by the goal on the
            // side it approaches from.
            if (shownLevels[k] < goalLevels[k])
            {
	        	shownLevels[k] = CommonUtils.clampShiftedInt(shownLevels[k], Integer.MIN_VALUE, goalLevels[k], speeds[k]);
            }
            else if (goalLevels[k] < shownLevels[k])
            {
	        	shownLevels[k] = CommonUtils.clampShiftedBackInt(shownLevels[k], goalLevels[k], Integer.MAX_VALUE, speeds[k]);
            }
            else
            {
                // フェード完了
                speeds[k] = 0;
            }
        }
    }   
}
