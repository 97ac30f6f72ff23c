/*
 * Holds one drawable's position, frame selection and textures. Frame requests go through setFrame,
 * which applies a request only when its priority is at least the current one. reset and clear set
 * the priority back to -2, so any later request of -2 or above wins. updatePosition moves the
 * sprite one step toward targetX/targetY per call, and releaseTextures hands textures back to the
 * owning TouchManager.
 */
package jp.co.cymevan.engine;

public class Sprite
{
    public boolean loaded;
    public boolean active;
    public boolean enabled;
    public int zOrder;
    public float posX;
    public float posY;
    private float alpha;
    public int pose;
    public boolean mirrored;
    public int currentFrame;
    public int previousFrame;
    public int layer;
    public int frame;
    public int group;
    public int originX;
    
    public int offsetX;
    public int offsetY;
    protected float scale;
    public int frameStep;
    public CachedBitmap[] textures;
    int textureCount;
    public int priority;
    private TouchManager owner;
    public int lastDrawX;
    public int lastDrawY;
    public int lifetime;
 
    public float targetX;
    public float targetY;
    public int speed;
 
    public boolean hidden;
    
    public Sprite(TouchManager owner)
    {
        scale = 1.0f;
        pose = 0;
        alpha = 1.0f;
        this.owner = owner;
        active = false;
        enabled = true;
        posX = 0.0f;
        posY = 0.0f;
        lifetime = 0;
        zOrder = 0;
        group = 0;
        offsetX = 0;
        offsetY = 0;
        originX = 0;
        zOrder = 0;
        frame = 0;
        frameStep = 0;
        lastDrawX = 0;
        lastDrawY = 0;
        mirrored = false;
        currentFrame = -1;
        layer = 0;
        previousFrame = -1;
        pose = 0;
        priority = -2;
        hidden = false;
        speed = 10;
        targetX = 0.0f;
        targetY = 0.0f;
    }

    /**
     * Unlike clear, this releases the textures through the owner before dropping them.
     */
    public void reset()
    {
        releaseTextures();
        textures = null;
        active = false;
        enabled = false;
        currentFrame = -1;
        previousFrame = -1;
        priority = -2;
    }

    public final boolean playFrame(int frame, int priority)
    {
         return setFrame(frame, false, priority);
    }

    /**
     * A lower-priority request is ignored entirely. An accepted request updates priority,
     * mirroring and active even for the same frame, but only a new frame sets frameStep to -1 and
     * returns true.
     */
    protected boolean setFrame(int frame, boolean mirrored, int priority)
    {
        boolean changed = false;
        if (priority >= this.priority)
        {
            this.priority = priority;
            this.mirrored = mirrored;
            active = true;
            if (this.frame != frame)
            {
                this.frame = frame;
                frameStep = -1;
                changed = true;
            }
        }
        return changed;
    }
    
    /**
     * Drops the texture references without releasing them through the owner.
     */
    public void clear()
    {
        textures = null;
        active = false;
        enabled = false;
        currentFrame = -1;
        previousFrame = -1;
        priority = -2;
    }
    
    /**
     * Uses priority -1, so it takes effect only while no request above -1 holds the sprite, and it
     * always asks for mirroring.
     */
    public final boolean setPose(int pose) {
        this.pose = pose;
        return setFrame(this.pose, true, -1);
    }
    
    /**
     * With a positive speed, the sprite moves speed units along the straight line to the target,
     * with each axis clamped so it does not overshoot: from (0,0) to (30,40) at speed 10 the
     * distance is 50 and the step (6,8). Otherwise it halves the remaining gap each call, going 0,
     * 50, 75, 87.5 toward 100, and snaps to the target once both axes are within 1.
     */
    public void updatePosition()
    {
        if ((active) && (targetX != posX || targetY != posY))
        {
            if (speed > 0)
            {
                float dx = targetX - posX;
                float dy = targetY - posY;
                float dist = (float)Math.sqrt(dx * dx + dy * dy);
                float stepX = dx * (float)speed / dist;
                float stepY = dy * (float)speed / dist;
                posX += stepX;
                if ((stepX > 0.0f && posX > targetX) || (stepX < 0.0f && posX < targetX)) {
                    posX = targetX;
                }
                posY += stepY;
                if ((stepY > 0.0f && posY > targetY) || (stepY < 0.0f && posY < targetY)) {
                    posY = targetY;
                }
            }
            else
            {
                posX = (targetX + posX) / 2.0f;
                posY = (targetY + posY) / 2.0f;
                if ((Math.abs(targetX - posX) < 1.0f) && (Math.abs(targetY - posY) < 1.0f))
                {
                    posX = targetX;
                    posY = targetY;
                }
            }
        }
    }
 
    /**
     * Only the first textureCount slots are released.
     */
    public final void releaseTextures()
    {
        if (textures != null)
        {
            for (int i = 0; i < textureCount; i++)
            {
                if (textures[i] != null)
                {
                    owner.releaseTexture(textures[i]);
                    textures[i] = null;
                }
            }
        }
    }

}
