package jp.co.cymevan.script;

import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.Sprite;
import jp.co.cymevan.engine.TouchManager;

/**
 * A speaker's picture beside the message box. It moves to its target over duration frames, scales
 * over time, and while its name speaks it alternates between its two frames.
 */
public class Effect extends Sprite {
    public String name;
    public CachedBitmap image;
    public int duration;
    private int silentFrame;
    private int speakingFrame;
    private int ticks;
    private float targetScale = 1.0f;
    private int scaleFrames;

    public Effect(TouchManager owner) {
        super(owner);
    }

    /** Loads the picture drawable named after the speaker, once. */
    public void init(TouchManager touchManager) {
        if (this.image == null && this.name != null) {
            this.image = touchManager.createTextureFromResource(this.name);
        }
    }

    public void setFrame(int silent, int speaking) {
        this.silentFrame = silent;
        this.speakingFrame = speaking;
        this.currentFrame = silent;
    }

    public void setScale(float factor, int time) {
        this.targetScale = factor;
        this.scaleFrames = time;
        if (time <= 0) this.scale = factor;
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    /** One frame: the move and scale step toward their targets, and the mouth frame while speaking. */
    public static void render(TouchManager touchManager, Effect effect, boolean speaking) {
        if (effect.duration > 0) {
            effect.posX += (effect.targetX - effect.posX) / effect.duration;
            effect.posY += (effect.targetY - effect.posY) / effect.duration;
            effect.duration--;
        } else {
            effect.posX = effect.targetX;
            effect.posY = effect.targetY;
        }
        if (effect.scaleFrames > 0) {
            effect.scale += (effect.targetScale - effect.scale) / effect.scaleFrames;
            effect.scaleFrames--;
        }
        effect.ticks = speaking ? effect.ticks + 1 : 0;
        // About four mouth moves a second at the engine's frame rate.
        int period = Math.max(1, (int) touchManager.framesPerSecond / 8);
        effect.currentFrame = (effect.ticks / period) % 2 == 1 ? effect.speakingFrame : effect.silentFrame;
    }

    public static void clear(TouchManager touchManager, Effect effect) {
        if (effect.image != null) {
            touchManager.releaseTexture(effect.image);
            effect.image = null;
        }
    }
}
