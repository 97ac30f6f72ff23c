/*
 * Draws 2D content through OpenGL ES 1.x in a logical, y-down coordinate space that is letterboxed
 * and scaled onto the device surface. After construction, initialize must supply the GL context
 * and texture loader. setScreenSize must then run before any drawing, since it builds the
 * projection, the pixel scale and the clipRect used for culling. Lines and rectangles go through
 * drawPrimitives as premultiplied vertex-coloured arrays under the projection matrix. Sprites and
 * cached text instead go through the draw-texture extension in window pixels, so placeRect
 * converts their rectangles itself. The current colour, colour-scale stack, clip stack and a text
 * texture cache of up to 127 strings are instance state shared by every draw call, while the
 * direct vertex buffers are static.
 */
package jp.co.cymevan.engine;

import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public final class GlCanvas {

    /**
     * Text size in pixels given to Paint; it is part of each text cache key, so changing it
     * creates new textures rather than rescaling old ones.
     */
    public int textSize;

    /**
     * Surface pixels per logical unit, set by setScreenSize from whichever axis fits; for example
     * a 1080-wide surface showing a 480-wide game gives 2.25.
     */
    private float scale;

    /**
     * Running sum of translateX calls in logical units; the texture-drawing methods add it
     * themselves, multiplied by scale, because glDrawTexfOES does not go through the matrix that
     * translateX moves.
     */
    private float translateOffsetX;
    private float translateOffsetY;

    protected GL10 gl;
    protected TouchManager textureLoader;

    public float pixelScale;

    /**
     * Current clip rectangle in window pixels measured from the surface's top-left, with letterbox
     * and scale already applied by setClipRect; restoreFullView resets it to the whole surface.
     */
    private float clipX;
    private float clipY;
    private float clipWidth;
    private float clipHeight;

    /**
     * Flags combine with |; FLAG_NONE and FLAG_ORIGIN both equal zero.
     */
    public final int FLAG_NONE = 0;
    public final int FLAG_ORIGIN = 0;
    public final int FLAG_CENTER_X = 1 << 0;       // horizontal center
    public final int FLAG_CENTER_Y = 1 << 1;       // vertical center
    public final int FLAG_RIGHT = 1 << 2;          // x is the right edge
    public final int FLAG_BOTTOM = 1 << 3;         // y is the bottom edge
    public final int FLAG_SCALE = 1 << 4;          // apply zoomScale
    public final int FLAG_EXPAND = 1 << 5;         // expand bounds
    public final int FLAG_FLIP_X = 1 << 6;         // mirror horizontally
    public final int FLAG_FLIP_Y = 1 << 7;         // mirror vertically
    public final int FLAG_BLEND = 1 << 8;          // inverting blend

    /**
     * Byte sizes of the four static direct buffers: 32 bytes hold 8 floats (texture coordinates in
     * buffer 0, the rotated quad in buffer 1), 48 hold the 12 vertex floats (buffer 2) and 64 hold
     * the 16 colour floats (buffer 3). They are shared by all instances, and each constructor call
     * allocates them again.
     */
    private static final int[] BUFFER_SIZES = { 32, 32, 48, 64 };
    private static final int[] SHORT_BUFFER_SIZES = { 32, 32, 48, 64 };
    private static ByteBuffer[] byteBuffers = new ByteBuffer[4];
    private static FloatBuffer[] floatBuffers = new FloatBuffer[4];
    private static ByteBuffer[] indexByteBuffers = new ByteBuffer[4];
    private static ShortBuffer[] shortBuffers = new ShortBuffer[4];

    /**
     * Sets defaults only; no GL call happens until initialize supplies a context. The shared Paint
     * is anti-aliased and its colour follows setColor.
     */
    protected GlCanvas()
    {
        scale = 1.0F;
        pixelScale = 1.0F;
        // Scratch arrays reused by every primitive call: 12 floats are four x,y,z vertices and 16
        // are four RGBA colours.
        vertices = new float[12];
        colors = new float[16];
        rgba = new int[] {0, 0, 0, 255};
        textSize = 24;
        textTextures = new CachedBitmap[MAX_TEXTURE_SLOTS];
        cacheNodes = new CacheNode[MAX_TEXTURE_SLOTS + 1];
        colorScale = new float[4];
        scratchInts = new int[4][5];
        savedColorScale = new float[3];
        colorStack = new float[4][5];
        arcSegments = 100;
        zoomScale = 1.0F;
        mirrorEnabled = false;
        subPixelX = 0.0F;
        subPixelY = 0.0F;
        savedClip = new float[4][5];
        viewportState = new int[4];
        paint = new Paint();
        paint.setAntiAlias(true);
        // GL needs native byte order in direct buffers; each float view shares the memory of its
        // byte buffer.
        for (int i = 0; i < BUFFER_SIZES.length; i++)
        {
            byteBuffers[i] = ByteBuffer.allocateDirect(BUFFER_SIZES[i]);
            byteBuffers[i].order(ByteOrder.nativeOrder());
            floatBuffers[i] = byteBuffers[i].asFloatBuffer();
        }
        for (int i = 0; i < SHORT_BUFFER_SIZES.length; i++)
        {
            indexByteBuffers[i] = ByteBuffer.allocateDirect(SHORT_BUFFER_SIZES[i]);
            indexByteBuffers[i].order(ByteOrder.nativeOrder());
            shortBuffers[i] = indexByteBuffers[i].asShortBuffer();
        }
    }

    private float[] vertices;
    private float[] colors;

    /**
     * Copies data into the shared buffer for the given role and rewinds it so GL reads from the
     * start. The data must fit that buffer's capacity, and the next call for the same index
     * overwrites it, so each caller draws before refilling.
     */
    private static FloatBuffer toFloatBuffer(float[] data, int bufferIndex)
    {
        floatBuffers[bufferIndex].put(data);
        // put leaves the position after the last float; rewinding also makes the next put start at
        // zero.
        floatBuffers[bufferIndex].position(0);
        return floatBuffers[bufferIndex];
    }

    private boolean ready;
    private boolean clipEnabled;

    /**
     * Parallel lists ordered by recent use, newest first: textKeys holds cache keys and textSlots
     * the matching index into textTextures.
     */
    private ArrayList<String> textKeys;
    private ArrayList<Integer> textSlots;
    /**
     * Sentinels of the slot list built in initialize. Nodes reached from cacheTail through prev
     * are free slots. Nodes between cacheTail and cacheHead are in use, with the most recently
     * assigned next to cacheTail.
     */
    private CacheNode cacheHead;
    private CacheNode cacheTail;

    /**
     * Current drawing colour, each channel from 0 to 255; alpha here also scales primitives and
     * sprites at draw time.
     */
    public int[] rgba;

    /**
     * Number of texture slots; drawText keeps at most one fewer strings cached.
     */
    private static final int MAX_TEXTURE_SLOTS = 128;

    private CachedBitmap[] textTextures;
    private CacheNode[] cacheNodes;

    /**
     * Per-channel multipliers (RGB, then alpha) applied on top of rgba when drawing; initialize
     * sets all four to 1.
     */
    public float[] colorScale;

    public int[][] scratchInts;

    /**
     * One saved RGB level for restoreColorScale, overwritten by every setColorScaleRgb call;
     * colorStack instead holds one five-entry array per channel for pushColor and popColor.
     */
    private float[] savedColorScale;
    private float[][] colorStack;

    /**
     * Output of placeRect: window pixels with y up for screen-space calls, logical units with y
     * down otherwise.
     */
    private float drawX, drawY;
    private float drawWidth, drawHeight;

    /**
     * Rectangle of the last sprite that passed culling and was drawn, in window pixels.
     */
    public float savedX, savedY, savedWidth, savedHeight;

    protected final int arcSegments;
    /**
     * Multiplier that FLAG_SCALE applies to a rectangle's size.
     */
    public float zoomScale;

    /**
     * When mirrorEnabled is set, FLAG_FLIP_X and FLAG_FLIP_Y also reflect the position inside the
     * mirror rectangle.
     */
    private boolean mirrorEnabled;
    /**
     * Whole surface plus one pixel, built by setScreenSize; intersectsClip culls against it.
     */
    private Rect clipRect;
    private int mirrorX, mirrorY, mirrorWidth, mirrorHeight;

    /**
     * Translation after the orthographic projection that puts logical y = 0 at the top of the game
     * area; restoreFullView reuses it.
     */
    public float offsetX, offsetY;

    /**
     * Fraction of a pixel lost when setClipRect truncates the viewport origin; drawPrimitives adds
     * it back to vertex positions.
     */
    public float subPixelX, subPixelY;

    /**
     * Four stacks, for x, y, width and height, of saved clip rectangles in window pixels.
     */
    private float[][] savedClip;

    /**
     * Origin of the GL viewport on the surface; it is added to every viewport this class sets.
     */
    public int viewportX, viewportY;
    public int surfaceWidth, surfaceHeight;

    /**
     * Viewport set by the last setClipRect, reapplied after each clipped sprite draw.
     */
    private int[] viewportState;

    /**
     * viewWidth/viewHeight are the game's logical size, contentWidth/contentHeight the logical
     * size of the whole surface rounded up, and letterboxX/letterboxY the logical margin on each
     * side of the game area.
     */
    public int viewWidth, viewHeight;
    public int contentWidth, contentHeight;
    public int letterboxX, letterboxY;

    public Paint paint;

    /**
     * Stores the colour for GL drawing and packs it into the Paint as ARGB; for example (255, 128,
     * 0, 255) gives 0xFFFF8000. Channels must stay within 0..255, since larger values spill into
     * neighbouring bytes of the packed int.
     */
    public final void setColor(int r, int g, int b, int a)
    {
        rgba[0] = r;
        rgba[1] = g;
        rgba[2] = b;
        rgba[3] = a;
        int argb = (a << 24) | (r << 16) | (g << 8) | b;
        paint.setColor(argb);
    }

    /**
     * Keeps the current alpha.
     */
    public final void setColorRgb(int r, int g, int b)
    {
        setColor(r, g, b, rgba[3]);
    }

    public final void setWhite()
    {
        setColor(255, 255, 255, 255);
    }

    public final void setBlack()
    {
        setColor(0, 0, 0, 255);
    }

    /**
     * Returns the previous alpha so the caller can pass it back later to restore the colour's
     * opacity.
     */
    public final int swapAlpha(int newAlpha)
    {
        int oldAlpha = rgba[3];
        setColor(rgba[0], rgba[1], rgba[2], newAlpha);
        return oldAlpha;
    }

    /**
     * Left edge that centres a width within the logical game width; integer division drops the
     * half, so 480 and 101 give 189.
     */
    public final int centerX(int width)
    {
        return (viewWidth - width) / 2;
    }

    public final int centerY(int height)
    {
        return (viewHeight - height) / 2;
    }

    /**
     * Pushes all four scale channels before setting the RGB multipliers to one value, so each call
     * needs a matching popColor; the alpha scale is left as it is.
     */
    public final void setColorScale(float a)
    {
        pushColor();
        setColorScaleRgb(a, a, a);
    }

    public final void setColorScaleAndPush(float r, float g, float b)
    {
        pushColor();
        setColorScaleRgb(r, g, b);
    }

    /**
     * Also snapshots the previous RGB into savedColorScale, one level deep, for restoreColorScale;
     * it does not touch colorStack.
     */
    public final void setColorScaleRgb(float r, float g, float b)
    {
        savedColorScale[0] = colorScale[0];
        savedColorScale[1] = colorScale[1];
        savedColorScale[2] = colorScale[2];
        colorScale[0] = r;
        colorScale[1] = g;
        colorScale[2] = b;
    }

    public final void restoreColorScale()
    {
        colorScale[0] = savedColorScale[0];
        colorScale[1] = savedColorScale[1];
        colorScale[2] = savedColorScale[2];
    }

    /**
     * Pushes alpha scale as well, so popColor restores all four channels.
     */
    private void pushColor()
    {
        for (int i = 0; i < 4; i++)
        {
            CommonUtils.pushFirstFloat(colorStack[i], colorScale[i]);
        }
    }

    public final void popColor()
    {
        for (int i = 0; i < 4; i++)
        {
            colorScale[i] = CommonUtils.pollFirstFloat(colorStack[i]);
        }
    }

    /**
     * Must run before any draw call: it stores the GL context and texture loader, creates the text
     * cache lists, links the slot list and resets the colour scale to 1 on all channels.
     */
    protected final void initialize(GL10 gl, TouchManager textureLoader)
    {
        this.gl = gl;
        this.textureLoader = textureLoader;
        textKeys = new ArrayList<String>();
        textSlots = new ArrayList<Integer>();
        cacheHead = new CacheNode();
        cacheTail = new CacheNode();
        // One node per slot plus a spare; the links below chain slots 0 to 127 as free nodes
        // hanging off cacheTail through prev.
        for (int i = 0; i < MAX_TEXTURE_SLOTS + 1; i++)
        {
            cacheNodes[i] = new CacheNode();
            cacheNodes[i].slot = i;
        }
        // After these links, following prev from cacheTail visits slot 0, 1, ... 127 and then
        // null, while following next from cacheTail reaches cacheHead, so the in-use side starts
        // empty.
        cacheHead.next = null;
        cacheHead.prev = cacheTail;
        cacheTail.next = cacheHead;
        cacheTail.prev = cacheNodes[0];
        cacheNodes[0].next = cacheTail;
        for (int i = 1; i < MAX_TEXTURE_SLOTS; i++)
        {
            cacheNodes[i - 1].prev = cacheNodes[i];
            cacheNodes[i].next = cacheNodes[i - 1];
            cacheNodes[i].prev = cacheNodes[i + 1];
            cacheNodes[i + 1].next = cacheNodes[i];
        }
        cacheNodes[MAX_TEXTURE_SLOTS - 1].prev = null;
        for (int i = 0; i < 4; i++)
            colorScale[i] = 1.0f;
        ready = false;
        clipEnabled = false;
    }

    /**
     * Same packing as setColor, for callers that need the int; for example (0, 0, 255, 255) gives
     * 0xFF0000FF.
     */
    public static int packArgb(int r, int g, int b, int a)
    {
        return (a << 24) | (r << 16) | (g << 8) | (b << 0);
    }

    public static int defaultColor()
    {
        return ((255 << 24) | (255 << 16) | (255 << 8) | (255 << 0));
    }

    /**
     * Fits the logical game size into the surface while keeping its aspect ratio, and sets
     * projection, letterbox and scale. The axis with the smaller surface-to-game ratio sets scale,
     * and the other axis gets extra logical space split into equal margins.
     */
    protected final void setScreenSize(int width, int height, int gameWidth, int gameHeight)
    {
        viewWidth = gameWidth;
        viewHeight = gameHeight;
        surfaceWidth = width;
        surfaceHeight = height;
        viewportX = 0;
        viewportY = 0;
        applySurfaceViewport();
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Example: a 1080x1920 surface with a 480x800 game gives 2.25 < 2.4, so this branch runs:
        // logicalH 853.33, contentHeight 854, letterboxY (int)53.33 / 2 = 26, offsetY 827.33 and
        // scale 2.25.
        float targetAspect = (float) surfaceWidth / (float) gameWidth;
        float surfaceAspect = (float) surfaceHeight / (float) gameHeight;
        if (targetAspect < surfaceAspect)
        {
            float logicalH = ((float) surfaceHeight * (float) gameWidth / (float) surfaceWidth);
            contentHeight = (int) (0.999F + logicalH);
            contentWidth = gameWidth;
            letterboxX = 0;
            // The cast applies to the difference before halving, so both the cast and the integer
            // division truncate.
            letterboxY = (int) (logicalH - (float) gameHeight) / 2;
            offsetX = 0.0F;
            // Vertices are sent with y negated, so this shift puts logical y = 0 letterboxY units
            // below the top of the projection, with y growing downward on screen.
            offsetY = logicalH - letterboxY;
            scale = (float) width / (float) gameWidth;
            gl.glOrthof(0.0F, gameWidth, 0.0F, logicalH, -100F, 100F);
            gl.glTranslatef(offsetX, offsetY, 0.0F);
        }
        else
        {
            float logicalW = ((float) surfaceWidth * (float) gameHeight / (float) surfaceHeight);
            contentWidth = (int) (0.999F + logicalW);
            contentHeight = gameHeight;
            letterboxX = (int) (logicalW - (float) gameWidth) / 2;
            letterboxY = 0;
            offsetX = letterboxX;
            offsetY = contentHeight;
            scale = (float) height / (float) gameHeight;
            gl.glOrthof(0.0F, logicalW, 0.0F, gameHeight, -100F, 100F);
            gl.glTranslatef(offsetX, offsetY, 0.0F);
        }
        pixelScale = scale;
        translateOffsetX = 0.0F;
        translateOffsetY = 0.0F;
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // One pixel wider and taller than the surface, so rectangles that touch the far edge still
        // count as visible.
        int w = surfaceWidth + 1;
        int h = surfaceHeight + 1;
        clipRect = new Rect(0, 0, w, h);
        // The vertex and texture-coordinate arrays stay enabled from here on; drawPrimitives
        // enables the colour array only for its own call. The blend function is premultiplied
        // alpha, matching the colours this class sends.
        gl.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        enableAlphaBlend();
        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_POINT_SMOOTH);
    }

    /**
     * Two vertices with y negated for the y-up projection, drawn as a line strip; vertexCount 6 is
     * the number of floats the sub-pixel loop adjusts.
     */
    public final void drawLine(float startX, float startY, float endX, float endY)
    {
        vertices[0] = startX;
        vertices[1] = -startY;
        vertices[2] = 0.0F;
        vertices[3] = endX;
        vertices[4] = -endY;
        vertices[5] = 0.0F;
        drawPrimitives(4, 6);
    }

    /**
     * Turns a logical rectangle plus anchor flags into drawX/drawY/drawWidth/drawHeight. With
     * screenSpace set, the result is in window pixels with drawY at the bottom edge and y up, as
     * glDrawTexfOES expects. Otherwise it stays in logical units with y down for the matrix-based
     * drawSpriteRotated.
     */
    private void placeRect(float x, float y, float width, float height, int flags, boolean screenSpace)
    {
        if (mirrorEnabled)
        {
            // Reflects across the mirror rectangle's centre line: x becomes 2*mirrorX +
            // mirrorWidth - x - width, so mirrorX 0, mirrorWidth 480, x 10 and width 50 give 420.
            if ((flags & FLAG_FLIP_X) != 0)
                x = (mirrorX + mirrorWidth) - (x - mirrorX) - width;
            if ((flags & FLAG_FLIP_Y) != 0)
                y = (mirrorY + mirrorHeight) - (y - mirrorY) - height;
        }
        if (screenSpace)
        {
            // Example: contentHeight 800, no letterbox, y 100 and height 50 give drawY 650, the
            // bottom edge measured up from the surface bottom.
            drawX = x + letterboxX;
            drawY = contentHeight - y - height - letterboxY;
            drawWidth = width;
            drawHeight = height;
        }
        else
        {
            drawX = x;
            drawY = y;
            drawWidth = width;
            drawHeight = height;
        }
        if (screenSpace)
        {
            // In y-up space FLAG_BOTTOM adds the height, making y the rectangle's bottom edge;
            // FLAG_CENTER_Y likewise adds half the height.
            if ((flags & FLAG_RIGHT) != 0)
                drawX -= drawWidth;
            if ((flags & FLAG_BOTTOM) != 0)
                drawY += drawHeight;
            if ((flags & FLAG_CENTER_X) != 0)
                drawX -= drawWidth / 2.0F;
            if ((flags & FLAG_CENTER_Y) != 0)
                drawY += drawHeight / 2.0F;
            // Grows the rectangle by zoomScale, then shifts it so the anchored edge or centre
            // stays put; for example zoom 2 on a 40-wide FLAG_CENTER_X rectangle makes it 80 wide
            // and moves drawX a further 20 left.
            if ((flags & FLAG_SCALE) != 0)
            {
                float unzoomedWidth = drawWidth;
                float unzoomedHeight = drawHeight;
                drawWidth *= zoomScale;
                drawHeight *= zoomScale;
                if ((flags & FLAG_ORIGIN) != 0)
                    drawY += drawHeight - unzoomedHeight;
                if ((flags & FLAG_RIGHT) != 0)
                    drawX -= drawWidth - unzoomedWidth;
                if ((flags & FLAG_CENTER_X) != 0)
                    drawX -= (drawWidth - unzoomedWidth) / 2.0F;
                if ((flags & FLAG_CENTER_Y) != 0)
                    drawY -= (drawHeight - unzoomedHeight) / 2.0F;
            }
            // Grows the rectangle by a fraction of a logical unit on each axis before pixel
            // scaling.
            if ((flags & FLAG_EXPAND) != 0)
            {
                drawWidth += 0.7F;
                drawHeight += 0.6F;
                drawX -= 0.6F;
                drawY -= 0.6F;
            }
        }
        else
        {
            // In logical y-down space the bottom and vertical-centre anchors subtract instead of
            // add.
            if ((flags & FLAG_RIGHT) != 0)
                drawX -= drawWidth;
            if ((flags & FLAG_BOTTOM) != 0)
                drawY -= drawHeight;
            if ((flags & FLAG_CENTER_X) != 0)
                drawX -= drawWidth / 2.0F;
            if ((flags & FLAG_CENTER_Y) != 0)
                drawY -= drawHeight / 2.0F;
            if ((flags & FLAG_SCALE) != 0)
            {
                float unzoomedWidth = drawWidth;
                float unzoomedHeight = drawHeight;
                drawWidth *= zoomScale;
                drawHeight *= zoomScale;
                if ((flags & FLAG_ORIGIN) != 0)
                    drawY += drawHeight - unzoomedHeight;
                if ((flags & FLAG_RIGHT) != 0)
                    drawX -= drawWidth - unzoomedWidth;
                if ((flags & FLAG_CENTER_X) != 0)
                    drawX -= (drawWidth - unzoomedWidth) / 2.0F;
                if ((flags & FLAG_CENTER_Y) != 0)
                    drawY -= (drawHeight - unzoomedHeight) / 2.0F;
            }
            if ((flags & FLAG_EXPAND) != 0)
            {
                drawWidth += 0.7F;
                drawHeight += 0.6F;
                drawX -= 0.6F;
                drawY -= 0.6F;
            }
        }
        // Only screen-space results are scaled to pixels; the rotated path is scaled through the
        // projection matrix.
        if (screenSpace)
        {
            drawX *= scale;
            drawY *= scale;
            drawWidth *= scale;
            drawHeight *= scale;
        }
    }

    /**
     * The corners are inset by one unit and the extents shrunk by two, and the result is drawn as
     * an outline loop with corner points.
     */
    public final void drawRectOutline(float x, float y, float width, float height)
    {
        float l = x + 1.0F;
        float t = y + 1.0F;
        float r = width - 2.0F;
        float b = height - 2.0F;
        vertices[0] = l;
        vertices[1] = -t;
        vertices[2] = 0.0F;
        vertices[3] = l;
        vertices[4] = -t - b;
        vertices[5] = 0.0F;
        vertices[6] = l + r;
        vertices[7] = -t - b;
        vertices[8] = 0.0F;
        vertices[9] = l + r;
        vertices[10] = -t;
        vertices[11] = 0.0F;
        drawPrimitives(0, 12);
    }

    public final void fillRectangle(float x, float y, float width, float height)
    {
        // The vertex order top-left, bottom-left, top-right, bottom-right forms the two triangles
        // of a triangle strip.
        vertices[0] = x;
        vertices[1] = -y;
        vertices[2] = 0.0F;
        vertices[3] = x;
        vertices[4] = -y - height;
        vertices[5] = 0.0F;
        vertices[6] = x + width;
        vertices[7] = -y;
        vertices[8] = 0.0F;
        vertices[9] = x + width;
        vertices[10] = -y - height;
        vertices[11] = 0.0F;
        drawPrimitives(1, 12);
    }

    /**
     * Updates the shared Paint too; drawText sets the Paint size again before rendering each new
     * string.
     */
    public final void setTextSize(int size)
    {
        textSize = size;
        paint.setTextSize(size);
    }

    /**
     * Measures with a fresh Paint at the current textSize, so the shared Paint is never changed;
     * the width is truncated to an int.
     */
    public final int measureTextAtCurrentSize(String text)
    {
        return (int) createPaint().measureText(text);
    }

    /**
     * Measures at the given size without changing textSize.
     */
    public final int measureTextAtSize(String text, int size)
    {
        Paint measurePaint = createPaint();
        measurePaint.setTextSize(size);
        return (int) measurePaint.measureText(text);
    }

    protected final Paint createPaint()
    {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(textSize);
        return p;
    }

    /**
     * ascent is negative, so descent minus ascent is the full line height, truncated.
     */
    public final int getTextHeight()
    {
        Paint textPaint = createPaint();
        return (int) (textPaint.descent() - textPaint.ascent());
    }

    /**
     * Null or empty text draws nothing. Otherwise the string is found in or added to the texture
     * cache and drawn at its natural size through drawSpriteNatural, so flags and colour scale
     * apply as they do for sprites.
     */
    public final void drawText(String content, float x, float y, int flags)
    {
        if ((content == null) || (content.equals("")))
        {
            return;
        }
        // Rendered strings are cached as textures keyed by text, colour and size;
        // the least recently used entry is evicted when the cache is full.
        String textKey = content + ",r=" + rgba[0] + ",g=" + rgba[1] + ",b=" + rgba[2] + ",fsize=" + textSize;
        int textIdx = -1;
        int textSlot = 0;
        // contains and indexOf both scan the list linearly, so a lookup can take two passes over
        // as many as 127 keys.
        if (textKeys.contains(textKey))
        {
            textIdx = textKeys.indexOf(textKey);
        }
        // A hit moves the key and its slot to the front of both lists, keeping the lists in step
        // and ordered by recent use.
        if (textIdx >= 0)
        {
            textKeys.remove(textIdx);
            textKeys.add(0, textKey);
            int existingSlot = textSlots.get(textIdx);
            textSlots.remove(textIdx);
            textSlots.add(0, existingSlot);
            textSlot = existingSlot;
        }
        else if (textIdx < 0)
        {
            // The cache is full at 127 keys; the entry at index 126, the last and least recently
            // used, is evicted and its slot freed.
            if (textKeys.size() + 1 >= MAX_TEXTURE_SLOTS)
            {
                textKeys.remove(MAX_TEXTURE_SLOTS - 2);
                int freedSlot = textSlots.get(MAX_TEXTURE_SLOTS - 2);
                textSlots.remove(MAX_TEXTURE_SLOTS - 2);
                // A zero GL texture name means nothing was uploaded, so there is nothing to
                // delete.
                if (textTextures[freedSlot].textureName != 0)
                {
                    int[] textureRef = {textTextures[freedSlot].textureName};
                    gl.glDeleteTextures(1, textureRef, 0);
                }
                textTextures[freedSlot].reset();
                // Walks the in-use nodes from the one assigned longest ago to find the freed
                // slot's node, then links it just behind cacheTail on the free side, so the code
                // below reuses that same slot at once.
                CacheNode iter = cacheHead.prev;
                while (iter != cacheTail)
                {
                    if (iter.slot == freedSlot)
                    {
                        iter.next.prev = iter.prev;
                        iter.prev.next = iter.next;
                        iter.next = cacheTail;
                        iter.prev = cacheTail.prev;
                        iter.next.prev = iter;
                        iter.prev.next = iter;
                        break;
                    }
                    iter = iter.prev;
                }
            }
            textKeys.add(0, textKey);
            // Takes the first free node's slot and moves that node to the in-use side, directly
            // after cacheTail, marking it the most recently assigned.
            textSlot = cacheTail.prev.slot;
            textSlots.add(0, textSlot);
            CacheNode recycledNode = cacheTail.prev;
            CacheNode afterRecycled = cacheTail.prev.prev;
            cacheTail.next.prev = recycledNode;
            recycledNode.next = cacheTail.next;
            recycledNode.prev = cacheTail;
            cacheTail.next = recycledNode;
            cacheTail.prev = afterRecycled;
            afterRecycled.next = cacheTail;
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(textSize);
            // For layers above 1, or a colour below full alpha, the bitmap is rendered with the RGB
            // colour at full opacity, as the key omits alpha and drawing applies it; the paint's
            // alpha is put back afterwards. Without the restore, later Paint-based drawing would
            // lose the current alpha.
            if (textureLoader.layer > 1 || rgba[3] < 255)
            {
                paint.setColor(0xFF000000 | (rgba[0] << 16) | (rgba[1] << 8) | (rgba[2] << 0));
            }
            paint.setTextAlign(Paint.Align.LEFT);
            // The Bitmap is recycled once uploaded; from then on drawing uses only the texture
            // name and the sizes stored in the CachedBitmap.
            textTextures[textSlot] = new CachedBitmap(content, paint);
            textTextures[textSlot].textureName = textureLoader.uploadTexture(textTextures[textSlot].bitmap);
            textTextures[textSlot].bitmap.recycle();
            if (textureLoader.layer > 1 || rgba[3] < 255)
            {
                paint.setColor((rgba[3] << 24) | (rgba[0] << 16) | (rgba[1] << 8) | (rgba[2] << 0));
            }
        }
        // Runs on both the hit and the miss path; the current rgba alpha and colour scale tint the
        // cached texture.
        drawSpriteNatural(textTextures[textSlot], x, y, flags);
    }

    /**
     * Overlap test against clipRect in window pixels. After the swaps tempLeft holds the larger x
     * and tempRight the smaller, so the first check rejects a rectangle lying wholly right of
     * clipRect and the second one lying wholly left; the vertical pair works the same way. Edges
     * that only touch still count, and reversed inputs give the same answer.
     */
    private boolean intersectsClip(float left, float top, float right, float bottom)
    {
        float tempLeft = left;
        float tempRight = right;
        float tempTop = top;
        float tempBottom = bottom;
        if (!(tempLeft > tempRight))
        {
            tempRight = left;
            tempLeft = right;
        }
        if (!(tempTop > tempBottom))
        {
            tempBottom = top;
            tempTop = bottom;
        }
        if (tempRight > (float) clipRect.right)
            return false;
        if (tempLeft < (float) clipRect.left)
            return false;
        if (tempBottom > (float) clipRect.bottom)
            return false;
        if (tempTop < (float) clipRect.top)
            return false;
        return true;
    }

    // Shrinks the draw rectangle and the source crop to the current clip area.
    private int[] clipToViewport(int srcX, int srcY, int srcWidth, int srcHeight)
    {
        // An overflow is negative where the draw rectangle passes that edge of the clip; the
        // vertical ones convert the top-down clip into the y-up window space of drawY.
        float leftOverflow = drawX - clipX;
        float rightOverflow = clipX + clipWidth - (drawX + drawWidth);
        float topOverflowRaw = surfaceHeight - clipY - (drawY + drawHeight);
        float bottomOverflowRaw = drawY - (surfaceHeight - (clipY + clipHeight));
        // Source texels per drawn pixel, used to trim the crop in step with the draw rectangle.
        // Example: clipX 100, drawX 80, drawWidth 40 and srcWidth 20 give scaleX 0.5 and
        // leftOverflow -20, so drawX becomes 100, drawWidth 20, srcX 10 and srcWidth 10.
        float scaleX = (float) srcWidth / drawWidth;
        float scaleY = (float) srcHeight / drawHeight;
        if (leftOverflow < 0.0F)
        {
            drawWidth += leftOverflow;
            // Compound assignment into an int truncates the float result toward zero.
            srcX -= leftOverflow * scaleX;
            srcWidth += leftOverflow * scaleX;
            drawX -= leftOverflow;
        }
        if (rightOverflow < 0.0F)
        {
            drawWidth += rightOverflow;
            srcWidth += rightOverflow * scaleX;
        }
        // Overflow past the top trims the first source rows, since srcY counts down from the
        // image's top.
        if (topOverflowRaw < 0.0F)
        {
            drawHeight += topOverflowRaw;
            srcY -= topOverflowRaw * scaleY;
            srcHeight += topOverflowRaw * scaleY;
            drawY = surfaceHeight - clipY - drawHeight;
            drawHeight -= 0.9999F;
        }
        if (bottomOverflowRaw < 0.0F)
        {
            drawHeight += bottomOverflowRaw;
            drawY -= 0.9999F + bottomOverflowRaw;
            srcHeight += bottomOverflowRaw * scaleY;
        }
        // Returned in the same bottom-row-first form with a negative height as the unclipped crop
        // in drawSpriteRect.
        int[] result = {srcX, srcY + srcHeight, srcWidth, -srcHeight};
        return result;
    }

    /**
     * Draws a light text colour over a dark outline.
     */
    public final void drawTextOutlined(String text, int x, int y, int flags)
    {
        drawTextShadowed(text, x, y, flags, 249, 241, 213, 30, 25, 20);
    }

    /**
     * Draws the text eight times at one-unit offsets in the shadow colour, then once on top in the
     * text colour. Each colour is its own cache key, so one string takes two cache entries. The
     * canvas colour is left at the text colour afterwards, with alpha unchanged.
     */
    public final void drawTextShadowed(String text, int x, int y, int flags,
                                        int textR, int textG, int textB,
                                        int shadowR, int shadowG, int shadowB)
    {
        setColorRgb(shadowR, shadowG, shadowB);
        drawText(text, x + 1, y, flags);
        drawText(text, x - 1, y, flags);
        drawText(text, x, y - 1, flags);
        drawText(text, x, y + 1, flags);
        drawText(text, x + 1, y - 1, flags);
        drawText(text, x - 1, y + 1, flags);
        drawText(text, x - 1, y - 1, flags);
        drawText(text, x + 1, y + 1, flags);
        setColorRgb(textR, textG, textB);
        drawText(text, x, y, flags);
    }

    /**
     * Shared back end for lines and rectangles: fills four premultiplied RGBA colours, shifts the
     * vertex positions by the sub-pixel offset, and draws with texturing off, turning it back on
     * after. Example: rgba (255, 0, 0, 128) at unit scale gives the colour (0.50, 0, 0, 0.50).
     */
    private void drawPrimitives(int primitiveType, int vertexCount)
    {
        for (int i = 0; i < 4; i++)
        {
            // RGB is multiplied by alpha to match the GL_ONE, GL_ONE_MINUS_SRC_ALPHA blend;
            // colorScale[3] scales only the alpha channel.
            float alpha = rgba[3] / 255.0F;
            colors[i * 4 + 0] = (rgba[0] / 255.0F) * colorScale[0] * alpha;
            colors[i * 4 + 1] = (rgba[1] / 255.0F) * colorScale[1] * alpha;
            colors[i * 4 + 2] = (rgba[2] / 255.0F) * colorScale[2] * alpha;
            colors[i * 4 + 3] = (rgba[3] / 255.0F) * colorScale[3];
        }
        // Positions are x,y,z triples: i % 3 picks x or y and leaves z untouched. The offset is
        // written into vertices itself, and each caller fills the array afresh before calling.
        for (int i = 0; i < vertexCount; i++)
        {
            switch (i % 3)
            {
                case 0:
                    vertices[i] = vertices[i] + subPixelX;
                    break;
                case 1:
                    vertices[i] = vertices[i] - subPixelY;
                    break;
            }
        }
        // Texturing is off while the colour array is on, so the shape takes its colour from the
        // vertex colours.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, toFloatBuffer(vertices, 2));
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, toFloatBuffer(colors, 3));
        gl.glPushMatrix();
        // Type 0 draws an outline plus its corner points, 1 a filled quad and 4 a two-point line.
        switch (primitiveType)
        {
            case 0:
                gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 4);
                gl.glDrawArrays(GL10.GL_POINTS, 0, 4);
                break;
            case 1:
                gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
                break;
            case 2:
                gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 100);
                gl.glDrawArrays(GL10.GL_POINTS, 0, 100);
                break;
            case 3:
                gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 100);
                break;
            case 4:
                gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 2);
                break;
        }
        gl.glPopMatrix();
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    /**
     * Writes 16 points evenly spaced around a circle of the given radius centred on the origin, as
     * x,y,z with z = 2, so the array needs at least 48 floats. Example: point 4 lies at angle
     * pi/2, giving (0, radius).
     */
    public static void fillCircleVertices(float[] vertices, float radius)
    {
        float x = 0.0F;
        float y = -0.0F;
        float triangleAmount = 16;
        for (int i = 0; i < triangleAmount; i++)
        {
            float angle = (float) (Math.PI * 2.0 * i / triangleAmount);
            vertices[i * 3 + 0] = (float) (x + Math.cos(angle) * radius);
            vertices[i * 3 + 1] = (float) (y + Math.sin(angle) * radius);
            vertices[i * 3 + 2] = 2.0F;
        }
    }

    public final void clearScreen()
    {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Moves the current GL matrix, so the shift applies to primitives and rotated sprites; the
     * texture-drawing methods read translateOffsetX instead, because glDrawTexfOES works in window
     * coordinates.
     */
    public final void translateX(int dx)
    {
        translateOffsetX = (translateOffsetX + dx);
        translateOffsetY = (translateOffsetY + 0);
        gl.glTranslatef(dx, 0, 0);
    }

    /**
     * Premultiplied-alpha blending; FLAG_BLEND draws switch away from it and call this to switch
     * back.
     */
    private void enableAlphaBlend()
    {
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void applySurfaceViewport()
    {
        applyViewport(viewportX, viewportY, surfaceWidth, surfaceHeight);
    }

    private void applyViewport(int x, int y, int width, int height)
    {
        gl.glViewport(x, y, width, height);
    }

    /**
     * Reapplies the clip viewport saved by setClipRect.
     */
    private void restoreViewportState()
    {
        applyViewport(
            viewportState[0], viewportState[1],
            viewportState[2], viewportState[3]);
    }

    /**
     * Covers the whole surface, margins included, by starting at minus the letterbox margins and
     * using the content size.
     */
    public final void fillScreen()
    {
        enableAlphaBlend();
        fillRectangle(-letterboxX, -letterboxY, contentWidth, contentHeight);
    }

    /**
     * Only sets the clear colour; clearScreen does the clearing.
     */
    public final void clearBlack()
    {
        gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Limits drawing to a logical rectangle: primitives through a matching GL viewport and
     * projection, sprites through clipToViewport using the pixel values kept here.
     */
    public final void setClipRect(int left, int top, int width, int height)
    {
        // Example: left 10, top 20, width 100 and height 50, with no letterbox, scale 2 and
        // surface height 800, give clipX 20, clipY 40 and a viewport from (20, 660) that is 200 by
        // 100 pixels.
        clipX = ((float) left + letterboxX) * scale;
        clipY = ((float) top + letterboxY) * scale;
        clipWidth = width * scale;
        clipHeight = height * scale;
        // Truncating the viewport origin loses a fraction of a pixel, which is kept in subPixelX
        // and subPixelY for drawPrimitives. subPixelY is the truncated minus the exact bottom, so
        // it is zero or negative for positive values.
        subPixelX = clipX - (int) clipX;
        subPixelY = (int) (surfaceHeight + (-clipHeight - clipY))
            - (surfaceHeight + (-clipHeight - clipY));
        int glLeft = (int) clipX;
        int glBottom = (int) (surfaceHeight + (-clipHeight - clipY));
        int glWidth = (int) clipWidth;
        int glHeight = (int) clipHeight;
        applyViewport(glLeft + viewportX, glBottom + viewportY, glWidth, glHeight);
        viewportState[0] = glLeft + viewportX;
        viewportState[1] = glBottom + viewportY;
        viewportState[2] = glWidth;
        viewportState[3] = glHeight;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // The projection spans the clip's logical width and height; the translation maps logical
        // (left, top), sent as (left, -top), to the viewport's top-left corner.
        gl.glOrthof(0.0F, (float) width, 0.0F, (float) height, -100F, 100F);
        gl.glTranslatef(-left, height + top, 0.0F);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        clipEnabled = true;
    }

    /**
     * Saves the active clip, in pixels, only when one is set, then applies the new clip.
     */
    public final void pushClipRect(int left, int top, int width, int height)
    {
        if (clipEnabled)
        {
            CommonUtils.pushFirstFloat(savedClip[0], clipX);
            CommonUtils.pushFirstFloat(savedClip[1], clipY);
            CommonUtils.pushFirstFloat(savedClip[2], clipWidth);
            CommonUtils.pushFirstFloat(savedClip[3], clipHeight);
        }
        setClipRect(left, top, width, height);
    }

    /**
     * Pops one saved clip and applies it; for example, with scale 2.25 and no letterbox, a saved
     * clipX of 337.5 gives left 150.
     */
    public final void restoreClip()
    {
        // The saved clip is in window pixels; it is turned back into the logical rectangle.
        int left = Math.round(CommonUtils.pollFirstFloat(savedClip[0]) / scale - letterboxX);
        int top = Math.round(CommonUtils.pollFirstFloat(savedClip[1]) / scale - letterboxY);
        int width = Math.round(CommonUtils.pollFirstFloat(savedClip[2]) / scale);
        int height = Math.round(CommonUtils.pollFirstFloat(savedClip[3]) / scale);
        // A popped width or height that rounds to zero or less restores the unclipped full view
        // instead.
        if ((width > 0) && (height > 0))
        {
            setClipRect(left, top, width, height);
        }
        else
        {
            restoreFullView();
        }
    }

    /**
     * Removes clipping: the viewport goes back to the whole surface and the projection is rebuilt
     * as in setScreenSize, reusing its offsetX and offsetY, so setScreenSize must have run first.
     */
    public final void restoreFullView()
    {
        clipX = 0.0F;
        clipY = 0.0F;
        clipWidth = surfaceWidth;
        clipHeight = surfaceHeight;
        subPixelX = 0.0F;
        subPixelY = 0.0F;
        applySurfaceViewport();
        float screenWidth = clipWidth;
        float screenHeight = clipHeight;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        if (screenWidth / viewWidth < screenHeight / viewHeight)
        {
            gl.glOrthof(0.0F, viewWidth, 0.0F,
                (screenHeight * viewWidth / screenWidth), -100F, 100F);
            gl.glTranslatef(offsetX, offsetY, 0.0F);
        }
        else
        {
            gl.glOrthof(0.0F, (screenWidth * viewHeight / screenHeight),
                0.0F, viewHeight, -100F, 100F);
            gl.glTranslatef(offsetX, offsetY, 0.0F);
        }
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        clipEnabled = false;
    }

    public final int getViewWidth()
    {
        return viewWidth + letterboxX;
    }

    public final int getViewHeight()
    {
        return viewHeight + letterboxY;
    }

    /**
     * Flags 3 is FLAG_CENTER_X | FLAG_CENTER_Y, so the sprite's centre lands on the given point;
     * the angle is in degrees, as glRotatef takes.
     */
    public final void drawSpriteCentered(CachedBitmap sprite, float centerX, float centerY, float angle)
    {
        drawSpriteRotated(sprite, sprite.imageWidth, sprite.imageHeight,
            centerX, centerY, 3, angle);
    }

    /**
     * Draws a whole sprite stretched to a logical rectangle through glDrawTexfOES. A null sprite,
     * or a rectangle outside clipRect, draws nothing, and only a sprite that is drawn updates the
     * saved bounds and lastAccessTime.
     */
    public final void drawSpriteRect(CachedBitmap sprite,
        float x, float y, float width, float height, int flags)
    {
        if (sprite != null)
        {
            placeRect(x, y, width, height, flags, true);
            // Added in pixels here because this path bypasses the modelview matrix.
            drawX += (translateOffsetX * (scale));
            drawY -= (translateOffsetY * (scale));
            if (intersectsClip(drawX, drawY, drawX + drawWidth, drawY + drawHeight))
            {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, sprite.textureName);
                // The tint is premultiplied to suit the blend function: colour scale times alpha
                // in RGB, alpha alone in the last channel.
                float alpha = rgba[3] / 255.0F;
                gl.glColor4f(colorScale[0] * alpha, colorScale[1] * alpha,
                    colorScale[2] * alpha, alpha);
                // The crop starts at the image's bottom row with a negative height, the same form
                // clipToViewport returns.
                int[] crop = {0, sprite.imageHeight, sprite.imageWidth, -sprite.imageHeight};
                // While a clip is active, the viewport is opened to the whole surface and the crop
                // is trimmed here; the clip viewport is reapplied after the draw.
                if (clipEnabled)
                {
                    applySurfaceViewport();
                    crop = clipToViewport(0, 0, sprite.imageWidth, sprite.imageHeight);
                }
                // Flipping moves the crop start to the far edge and negates the extent; for
                // example {0, 64, 32, -64} with FLAG_FLIP_X becomes {32, 64, -32, -64}.
                if ((flags & FLAG_FLIP_X) != 0)
                {
                    crop[0] = crop[0] + crop[2];
                    crop[2] = -1 * crop[2];
                }
                if ((flags & FLAG_FLIP_Y) != 0)
                {
                    crop[1] = crop[1] + crop[3];
                    crop[3] = -1 * crop[3];
                }
                ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
                // FLAG_BLEND uses a one-minus-colour blend for this draw only.
                if ((flags & FLAG_BLEND) != 0)
                    gl.glBlendFunc(GL10.GL_ONE_MINUS_DST_COLOR, GL10.GL_ONE_MINUS_SRC_COLOR);
                ((GL11Ext) gl).glDrawTexfOES(drawX, drawY, 0.0F, drawWidth, drawHeight);
                if ((flags & FLAG_BLEND) != 0)
                    enableAlphaBlend();
                if (clipEnabled)
                {
                    restoreViewportState();
                }
                // Resets the colour so this tint does not carry into later draws.
                gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                saveBounds();
                sprite.lastAccessTime = System.currentTimeMillis();
            }
        }
    }

    private void saveBounds()
    {
        savedX = drawX;
        savedY = drawY;
        savedWidth = drawWidth;
        savedHeight = drawHeight;
    }

    /**
     * Draws through the matrix stack in logical units: placeRect runs with screenSpace false, a
     * unit quad is scaled to the rectangle, and the quad is rotated by angle degrees about the
     * rectangle's centre. Unlike the draw-texture methods, it does no culling or clip trimming and
     * does not update the saved bounds.
     */
    public final void drawSpriteRotated(CachedBitmap sprite,
        float width, float height, float centerX, float centerY, int flags, float angle)
    {
        // Half sizes are truncated to whole units, so a width of 33 gives 16.
        int halfWidth = (int) (0.0F + (width / 2.0F));
        int halfHeight = (int) (0.0F + (height / 2.0F));
        placeRect(centerX, centerY, width, height, flags, false);
        // Unit quad in triangle-strip order, with y negated for the y-up projection.
        float[] vertices = {0.0F, 0.0F, 0.0F, -1.0F, 1.0F, 0.0F, 1.0F, -1.0F};
        // The coordinates cover width by height texels as a fraction of the texture's size; a
        // 48-wide image in a 64-wide texture reaches u = 0.75.
        float[] textureCoords = {
            0.0F / sprite.textureWidth, 0.0F / sprite.textureHeight,
            0.0F / sprite.textureWidth, (0.0F + height) / sprite.textureHeight,
            (0.0F + width) / sprite.textureWidth, 0.0F / sprite.textureHeight,
            (0.0F + width) / sprite.textureWidth, (0.0F + height) / sprite.textureHeight};
        gl.glBindTexture(GL10.GL_TEXTURE_2D, sprite.textureName);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, toFloatBuffer(textureCoords, 0));
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, toFloatBuffer(vertices, 1));
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glPushMatrix();
        float alpha = rgba[3] / 255.0F;
        gl.glColor4f(colorScale[0] * alpha, colorScale[1] * alpha,
            colorScale[2] * alpha, alpha);
        // Read from the bottom up: the unit quad is scaled, shifted by minus half its size so its
        // centre sits at the origin, rotated, then moved to the rectangle's centre.
        gl.glTranslatef(drawX + halfWidth, -(drawY + halfHeight), 0.0F);
        gl.glRotatef(0.0F, 1.0F, 0.0F, 0.0F);
        gl.glRotatef(0.0F, 0.0F, 1.0F, 0.0F);
        gl.glRotatef(angle, 0.0F, 0.0F, 1.0F);
        gl.glTranslatef((float) (-halfWidth), (float) halfHeight, 0.0F);
        gl.glScalef(drawWidth, drawHeight, 1.0F);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        // The colour is reset to white before the pop, so later textured draws are untinted.
        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        gl.glPopMatrix();
    }

    /**
     * Draws at the sprite's own image size and skips a null sprite.
     */
    public final void drawSpriteNatural(CachedBitmap sprite, float x, float y, int flags)
    {
        if (sprite != null)
            drawSpriteRect(sprite, x, y, sprite.imageWidth, sprite.imageHeight, flags);
    }

    /**
     * Like drawSpriteRect, but draws one source rectangle of the texture, given in texels, into a
     * logical rectangle. Flips are applied to the crop before clipping, and sprite is dereferenced
     * without a null check once the rectangle passes culling.
     */
    public final void drawSpriteFrame(CachedBitmap sprite,
        int sourceX, int sourceY, int sourceWidth, int sourceHeight,
        float x, float y, float width, float height, int flags)
    {
        placeRect(x, y, width, height, flags, true);
        drawX += (translateOffsetX * (scale));
        drawY -= (translateOffsetY * (scale));
        if (intersectsClip(drawX, drawY, drawX + drawWidth, drawY + drawHeight))
        {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, sprite.textureName);
            float alpha = rgba[3] / 255.0F;
            gl.glColor4f(colorScale[0] * alpha, colorScale[1] * alpha,
                colorScale[2] * alpha, alpha);
            // Example: frame (32, 0, 16, 24) becomes the crop {32, 24, 16, -24}.
            int[] crop = {sourceX, sourceY + sourceHeight, sourceWidth, -sourceHeight};
            if ((flags & FLAG_FLIP_X) != 0)
            {
                crop[0] += crop[2];
                crop[2] = -1 * crop[2];
            }
            if ((flags & FLAG_FLIP_Y) != 0)
            {
                crop[1] += crop[3];
                crop[3] = -1 * crop[3];
            }
            if (clipEnabled)
            {
                applySurfaceViewport();
                // Unpacks the crop back into x, y, width and height for clipToViewport, which
                // returns it in crop form again.
                crop = clipToViewport(crop[0], crop[1] + crop[3], crop[2], -crop[3]);
            }
            float[] cropFloat = {crop[0], crop[1], crop[2], crop[3]};
            ((GL11) gl).glTexParameterfv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropFloat, 0);
            if ((flags & FLAG_BLEND) != 0)
                gl.glBlendFunc(GL10.GL_ONE_MINUS_DST_COLOR, GL10.GL_ONE_MINUS_SRC_COLOR);
            ((GL11Ext) gl).glDrawTexfOES(drawX, drawY, 0.0F, drawWidth, drawHeight);
            if ((flags & FLAG_BLEND) != 0)
                enableAlphaBlend();
            if (clipEnabled)
            {
                restoreViewportState();
            }
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            saveBounds();
            sprite.lastAccessTime = System.currentTimeMillis();
        }
    }

    /**
     * Draws the frame at its own texel size, one logical unit per texel.
     */
    public final void drawSpriteFrameSized(CachedBitmap sprite,
        int frameX, int frameY, int frameWidth, int frameHeight, float x, float y, int flags)
    {
        drawSpriteFrame(sprite, frameX, frameY, frameWidth, frameHeight,
            x, y, frameWidth, frameHeight, flags);
    }

    /**
     * Only records the request on the view, covering the whole surface from its top-left corner;
     * no pixels are read here.
     */
    public final void requestScreenshot(GameLoopView view, int bitmapIndex)
    {
        view.screenshotIndex = bitmapIndex;
        view.screenshotRequested = true;
        view.screenshotX = 0;
        view.screenshotY = 0;
        view.screenshotWidth = surfaceWidth;
        view.screenshotHeight = surfaceHeight;
    }
}
