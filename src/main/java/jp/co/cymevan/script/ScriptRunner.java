/*
 * Extends the script interpreter with extended opcodes 500–539, which set sound, the message
 * layer, sprite map layers, four image slots and effect layers. Opcodes outside that range go to
 * the abstract handleGameOpcode. update is the per-frame step. It runs loaded slots while no
 * object is active, moves sprites, ticks the text interval, advances the controller's text, plays
 * the voice sound, resolves touch on the active PageScroller, passes touch to every object, and
 * renders enabled effects. readAndDispatch records the active slot so update can skip it. sprites
 * and effects start null and must be set before any opcode or update indexes them.
 */
package jp.co.cymevan.script;

import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.GlCanvas;
import jp.co.cymevan.engine.MapLayer;
import jp.co.cymevan.engine.MessageLayer;
import jp.co.cymevan.engine.PageScroller;
import jp.co.cymevan.engine.ScriptInterpreter;
import jp.co.cymevan.engine.SoundPlayer;
import jp.co.cymevan.engine.TouchManager;

public abstract class ScriptRunner extends ScriptInterpreter {
    /**
     * Scratch space for the operands of opcodes 502, 528 and 532.
     */
    private int[] argBuffer = new int[20];
    private int[][] patternTable;
    public int scrollX;

    protected GlCanvas scriptCanvas;
    protected SoundPlayer output;
    protected ScriptReader controller;
    /**
     * Indexed directly by opcodes 518–521 and 537–539 with a script-supplied index. 518 creates a
     * missing entry, 519 and 521 skip a missing entry, and the other opcodes expect the entry to
     * exist.
     */
    protected MapLayer[] sprites;
    protected Effect[] effects;
    /**
     * The twelve arrays below each hold 4 entries and are indexed by a one-byte slot operand in
     * opcodes 523–526, so a slot above 3 throws ArrayIndexOutOfBoundsException.
     */
    protected String[] resourceNames;
    public CachedBitmap[] resources;
    protected int[] sourceLeft;
    protected int[] sourceTop;
    protected int[] widths;
    protected int[] heights;
    protected int[] clipX;
    protected int[] clipY;
    protected int[] clipW;
    protected int[] clipH;
    protected int[] offsetX;
    protected int[] offsetY;
    protected int[] paceX;
    protected int[] paceY;
    private float[] scaleRatios;
    /**
     * 64 points, each {x, y, anchor bits}, read by opcodes 528 and 531. Entries stay zero until
     * something writes them.
     */
    protected int[][] pointTable;
    protected int[][] colors;

    /**
     * waitFrames, pendingState and targetTime are set together only by opcode 501, which changes
     * pendingState from its initial -1 to 0.
     */
    public int waitFrames;
    public int pendingState;
    public int targetTime;
    /**
     * Opcode 500 sets pendingValue from its operand and resets currentBank to 0.
     */
    protected int currentBank;
    protected int pendingValue;

    public int stepSize;
    /**
     * Opcode 502 sets offsets, repeatCount and elapsedTicks together; offsets may be negative.
     */
    public int[] offsets;
    public int repeatCount;
    public int elapsedTicks;
    private int currentRow;
    /**
     * voiceSound below 0 disables voice playback in update; playMode chooses when it plays (1 on
     * redraw, 0 on start).
     */
    public int voiceSound;
    public int playMode;

    private int toggleFlag;
    /**
     * Set by readAndDispatch to the slot that last dispatched; update uses it to skip that slot
     * while the controller is active.
     */
    private int dispatchedSlot;
    protected boolean paused;
    /**
     * Opcode 516 sets intervalFrames, update counts intervalCounter toward it, and intervalElapsed
     * is true for one frame in every intervalFrames. A value of 0 means the interval is off.
     */
    private int intervalFrames;

    private int intervalCounter;
    private boolean intervalElapsed;

    /**
     * Opcode 511 sets this and keeps it at 1 or more; it is passed to controller.advance each
     * frame.
     */
    public int textStepsPerFrame;

    public ScriptRunner(TouchManager touch, ScriptReader controller, int[] pageOffsets, int[] slotFlags, PageScroller[] objects) {
        super(touch, pageOffsets, slotFlags, objects);
        this.stepSize = 4;
        this.offsets = new int[2];
        this.repeatCount = -1;
        this.elapsedTicks = 0;
        this.voiceSound = -1;
        this.playMode = 1;
        this.currentRow = 0;
        this.intervalFrames = 0;
        this.intervalCounter = 0;
        this.intervalElapsed = false;
        this.pointTable = new int[64][3];
        this.patternTable = new int[][]{{0, 0, 0}, {5, 0, 1, 0, -1, 0, 1, 0, -1, 0, 0}, {7, -1, 2, 1, -2, -2, 1, 2, -1, -2, -2, 2, 2, 0, -2, 0, 2, 0, 0}, {7, -2, 3, 2, -3, -3, 2, 3, -2, -3, -3, 3, 3, 0, -3, 0, 3, 0, 0}, {7, -3, 4, 3, -4, -4, 3, 4, -3, -4, -4, 4, 4, 0, -4, 0, 4, 0, 0}};
        this.scrollX = 0;
        this.toggleFlag = 0;
        this.textStepsPerFrame = 1;
        this.resourceNames = new String[4];
        this.resources = new CachedBitmap[4];
        this.sourceLeft = new int[4];
        this.sourceTop = new int[4];
        this.widths = new int[4];
        this.heights = new int[4];
        this.clipX = new int[4];
        this.clipY = new int[4];
        this.clipW = new int[4];
        this.clipH = new int[4];
        this.offsetX = new int[4];
        this.offsetY = new int[4];
        this.paceX = new int[4];
        this.paceY = new int[4];
        this.scaleRatios = new float[]{0.41796875f, 0.2890625f, 0.16796875f, 0.41796875f, 0.2890625f, 0.16796875f};
        // Reads controller.textCanvas and soundOutput here, so controller must be non-null and
        // fully constructed; the runner then plays sound through the same SoundPlayer as the
        // reader.
        this.scriptCanvas = controller.textCanvas;
        this.output = controller.soundOutput;
        this.currentRow = 0;
        this.pendingState = -1;
        this.paused = false;
        this.repeatCount = -1;
        this.controller = controller;
        this.voiceSound = -1;
        this.effects = null;
        this.sprites = null;
        this.hostSystem = touch;
    }

    /**
     * Loads sprite index's map and then its first texture from the hostSystem page data for currentRow,
     * clearing the slot after each load. currentRow is only ever set to 0 in this class, so both
     * loads read row 0.
     */
    private void loadSpriteGraphics(int index) {
        MapLayer drawLayer = this.sprites[index];
        TouchManager touchManager = this.hostSystem;
        int mapRow = this.currentRow;
        int textureRow = this.currentRow;
        touchManager.loadPage(mapRow, drawLayer.mapFile);
        // Both the map and the texture are read from the same page row, so the row is cleared
        // after the map is parsed and before the texture file is loaded into it.
        drawLayer.loadMap(touchManager.pageData[mapRow], touchManager.pageEntries[mapRow][drawLayer.mapEntry][0]);
        touchManager.clearSlot(mapRow);
        touchManager.loadPage(textureRow, drawLayer.textureFile);
        int mode = drawLayer.textureEntry;
        // The texture comes from the page bytes using the two values stored for textureEntry.
        CachedBitmap bitmap = touchManager.createTextureFromBytes(touchManager.pageData[textureRow], touchManager.pageEntries[textureRow][mode][0], touchManager.pageEntries[textureRow][mode][1]);
        drawLayer.textures[0] = bitmap;
        touchManager.clearSlot(textureRow);
    }

    private void loadEffectImage(int index) {
        this.effects[index].init(this.hostSystem);
    }

    public final void update() {
        // The click state is read before any slot runs, so this frame's click reaches
        // controller.advance even if a slot changes state.
        boolean clicked = this.hostSystem.hasPendingClick();
        if (this.activeObject < 0) {
            int skipMask = 0;
            if (this.controller.active) {
                // Slot 2, for example, gives a mask of 4, so slot 2 is not run while the
                // controller is active, but every other loaded slot is.
                skipMask = 0 | 1 << this.dispatchedSlot;
            }
            for (int i = 0; i < this.slotCount; ++i) {
                if (!this.slotLoaded[i] || (1 << i & skipMask) != 0) continue;
                this.runSlot(i);
            }
        }
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i] == null) continue;
                this.sprites[i].updatePosition();
            }
        }
        if (this.intervalFrames > 0) {
            ++this.intervalCounter;
            // With intervalFrames 3, the counter reaches 1 and 2 with false, then 3 resets it to 0
            // and sets true.
            if (this.intervalCounter >= this.intervalFrames) {
                this.intervalCounter = 0;
                this.intervalElapsed = true;
            } else {
                this.intervalElapsed = false;
            }
        } else {
            this.intervalElapsed = false;
        }
        this.controller.advance(this.textStepsPerFrame, clicked, this.intervalElapsed);
        if (this.voiceSound >= 0) {
            // In mode 1 the sound plays on every frame in which needsRedraw is true.
            if (this.playMode == 1 && this.controller.needsRedraw) {
                this.output.playSound(this.voiceSound);
            } else if (this.playMode == 0) {
                MessageLayer scriptReader = this.controller;
                boolean started = scriptReader.started;
                // In mode 0, started is read and cleared, so the sound plays once for each time
                // started is set rather than on every frame. Other playMode values play nothing.
                scriptReader.started = false;
                if (started) {
                    this.output.playSound(this.voiceSound);
                }
            }
        }
        if (this.activeObject >= 0) {
            PageScroller scrollZone = this.objects[this.activeObject];
            TouchManager touchManager = this.hostSystem;
            int hitIndex = -1;
            // Marks are cleared first so only rectangles touched in this frame stay active.
            for (int j = 0; j < scrollZone.hitCount; ++j) {
                scrollZone.hitActive[j] = false;
            }
            for (int k = 0; k < scrollZone.hitCount; ++k) {
                // State 1 marks the rectangle and continues. State 2 records k + 1000, turns off
                // touch, falls through, and marks the rectangle. Any other state leaves it
                // unmarked. The scan does not stop, so the last rectangle in state 2 decides
                // hitIndex.
                switch (touchManager.touchAreaState(scrollZone.hitRects[k][0], scrollZone.hitRects[k][1], scrollZone.hitRects[k][2], scrollZone.hitRects[k][3])) {
                    default: {
                        continue;
                    }
                    case 1: {
                        scrollZone.hitActive[k] = true;
                        continue;
                    }
                    case 2: {
                        hitIndex = k + 1000;
                        touchManager.touchEnabled = false;
                    }
                }
                scrollZone.hitActive[k] = true;
            }
            if (hitIndex < 0) {
                // When no rectangle was released, the object's own hit test decides.
                hitIndex = this.objects[this.activeObject].findHitIndex(this.hostSystem);
            }
            if (hitIndex >= 0) {
                this.scratchIndex = hitIndex;
                int activeIndex = this.activeObject;
                // Values of 1000 or more come from a released hit rectangle. For example, 1002
                // gives pendingCount 2 and ready true, while 2 from findHitIndex gives
                // pendingCount 2 and ready false.
                boolean released = hitIndex >= 1000;
                this.pendingCount = hitIndex % 1000;
                this.pendingIndex = activeIndex;
                this.ready = released;
                // Detaching and clearing activeObject lets the next update run slots again.
                this.objects[this.activeObject].detach();
                this.activeObject = -1;
            }
        }
        if (this.objects != null) {
            for (int i = 0; i < this.objects.length; ++i) {
                if (this.objects[i] == null) continue;
                this.objects[i].handleTouch(this.hostSystem);
            }
        }
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; ++i) {
                if (this.effects[i] == null) continue;
                // An effect gets the speaking flag only while the active, redrawing controller
                // names it as the speaker.
                boolean speaking = this.controller.active && this.controller.needsRedraw && this.controller.speakerName != null && this.controller.speakerName.equals(this.effects[i].name);
                Effect effectLayer = this.effects[i];
                // Disabled effects are skipped and not rendered.
                if (!effectLayer.enabled) continue;
                Effect.render(this.hostSystem, effectLayer, speaking);
            }
        }
    }

    /**
     * Splits each 0xRRGGBB value into a {red, green, blue} row and ignores the top byte. For
     * example, 0x336699 becomes {51, 102, 153}. packedColors needs at least count entries.
     */
    public final void setColors(int count, int[] packedColors) {
        this.colors = new int[count][3];
        for (int i = 0; i < count; ++i) {
            int red = packedColors[i] >> 16 & 0xFF;
            int green = packedColors[i] >> 8 & 0xFF;
            int blue = packedColors[i] >> 0 & 0xFF;
            this.colors[i][0] = red;
            this.colors[i][1] = green;
            this.colors[i][2] = blue;
        }
    }

    /**
     * Receives every opcode outside 500–539; its result becomes handleExtendedOpcode's result.
     */
    public abstract boolean handleGameOpcode(int opcode);

    @Override
    public boolean readAndDispatch() {
        // The slot is recorded before the superclass dispatches, so update's skip mask points at
        // the slot that just ran.
        this.dispatchedSlot = this.activeSlot;
        return super.readAndDispatch();
    }

    @Override
    public final boolean handleExtendedOpcode(int opcode) {
        // Each case reads its operands from the script in the order shown, so the script must
        // store them in that order and with those widths.
        switch (opcode) {
            case 500: {
                this.pendingValue = this.readUnsigned(2);
                this.currentBank = 0;
                return false;
            }
            // The only opcode here that returns true; all others return false except what
            // handleGameOpcode returns.
            case 501: {
                int first = this.readUnsigned(2);
                int second = this.readUnsigned(2);
                this.waitFrames = first;
                this.pendingState = 0;
                this.targetTime = second;
                return true;
            }
            case 502: {
                // The short casts sign-extend, so an operand of 0xFFFF becomes -1 and offsets can
                // be negative; the repeat count is not cast.
                this.argBuffer[0] = (short) this.readUnsigned(2);
                this.argBuffer[1] = (short) this.readUnsigned(2);
                this.argBuffer[2] = this.readUnsigned(2);
                int x = this.argBuffer[0];
                int y = this.argBuffer[1];
                int repeat = this.argBuffer[2];
                this.offsets[0] = x;
                this.offsets[1] = y;
                this.repeatCount = repeat;
                this.elapsedTicks = 0;
                return false;
            }
            case 503: {
                this.argBuffer[0] = this.readUnsigned(2);
                int frames = this.argBuffer[0];
                // Converts frames to milliseconds at hostSystem.framesPerSecond frames per second. At 30, 15
                // frames vibrate for 500 ms.
                int millis = (int) (frames * (1000.0f / this.hostSystem.framesPerSecond));
                this.output.vibrator.vibrate(millis);
                return false;
            }
            case 504: {
                int sound = this.readUnsigned(2);
                this.output.playSound(sound);
                return false;
            }
            case 505: {
                String name = this.readString();
                int fadeTime = this.readUnsigned(2);
                // An empty name only stops the music. A single space stops it and can start a fade
                // from 0 but loads no track. Any other name stops the current track, fades from
                // volume 0 to 100 over fadeTime when fadeTime is above 0, and plays the named
                // resource.
                if (name.equals("")) {
                    this.output.stop();
                    return false;
                }
                SoundPlayer player = this.output;
                player.stop();
                if (fadeTime > 0) {
                    player.currentVolume = 0.0f;
                    player.fadeTo(100, fadeTime);
                }
                if (!name.equals(" ")) {
                    player.playResource(name, 0);
                }
                return false;
            }
            case 506: {
                int fadeTime = this.readUnsigned(2);
                SoundPlayer player = this.output;
                // A positive fade time fades to 0 without calling stop; a fade time of 0 stops at
                // once.
                if (fadeTime > 0) {
                    player.fadeTo(0, fadeTime);
                    return false;
                }
                player.stop();
                return false;
            }
            case 507: {
                int volume = this.readUnsigned(2);
                int fadeTime = this.readUnsigned(2);
                this.output.fadeTo(volume, fadeTime);
                return false;
            }
            case 508: {
                this.scrollX = this.readUnsigned(2);
                return false;
            }
            case 509: {
                // The short casts let an operand of 0xFFFF give voiceSound -1, which turns voice
                // playback off in update.
                this.playMode = (short) this.readUnsigned(2);
                this.voiceSound = (short) this.readUnsigned(2);
                return false;
            }
            case 510: {
                this.toggleFlag = this.readUnsigned(1);
                return false;
            }
            case 511: {
                this.textStepsPerFrame = this.readUnsigned(2);
                // A value of 0 would stop text from advancing, so it becomes 1.
                if (this.textStepsPerFrame <= 0) {
                    this.textStepsPerFrame = 1;
                }
                return false;
            }
            case 512: {
                int lines = this.readUnsigned(2);
                this.controller.setLineCount(lines);
                return false;
            }
            case 513: {
                int first = this.readUnsigned(2);
                int second = this.readUnsigned(2);
                int third = this.readUnsigned(2);
                this.controller.setPadding(first, second, third);
                return false;
            }
            case 514: {
                this.controller.lineHeight = this.readUnsigned(2);
                return false;
            }
            case 515: {
                this.controller.maxWidth = this.readUnsigned(2);
                return false;
            }
            case 516: {
                float interval = this.readUnsigned(2);
                // Converts milliseconds to frames and truncates. At 30 fps, 100 ms gives 3 frames,
                // and 20 ms gives 0.6, which truncates to 0 and is raised to 1 below, so any
                // non-zero interval fires at least every frame.
                this.intervalFrames = (int) (interval / (1000.0f / this.hostSystem.framesPerSecond));
                if (interval == 0.0f) {
                    this.intervalFrames = 0;
                    return false;
                }
                if (this.intervalFrames != 0) return false;
                this.intervalFrames = 1;
                return false;
            }
            case 517: {
                // An alpha of 0xFFFF becomes -1 through the short cast and turns the shadow off.
                // In that case no color operands are read, so the script must leave them out.
                int alpha = (short) this.readUnsigned(2);
                if (alpha < 0) {
                    this.controller.setShadow(0, 0, 0);
                    return false;
                }
                int red = (short) this.readUnsigned(2);
                int green = (short) this.readUnsigned(2);
                int blue = (short) this.readUnsigned(2);
                int color = GlCanvas.packArgb(alpha, red, green, blue);
                this.controller.setShadow(color, 1, 1);
                return false;
            }
            case 518: {
                int index = this.readUnsigned(2);
                // Creates the layer if it is missing and loads graphics only while its first
                // texture is null, so repeating the opcode does not reload.
                if (this.sprites[index] == null) {
                    this.sprites[index] = new MapLayer(this.hostSystem);
                }
                if (this.sprites[index].textures[0] != null) return false;
                this.loadSpriteGraphics(index);
                return false;
            }
            case 519: {
                int index = this.readUnsigned(2);
                int x = this.readUnsigned(2);
                int y = this.readUnsigned(2);
                int pose = this.readUnsigned(2);
                int animated = this.readUnsigned(1) != 0 ? 1 : 0;
                // With no layer at this index the command does nothing else.
                if (this.sprites[index] == null) {
                    return false;
                }
                if (this.sprites[index].textures[0] == null) {
                    this.loadSpriteGraphics(index);
                }
                MapLayer drawLayer = this.sprites[index];
                drawLayer.posX = x;
                drawLayer.posY = y;
                drawLayer.targetX = x;
                drawLayer.targetY = y;
                // Animated placement plays the pose from frame 0 and sets hidden; static placement
                // sets the pose and clears hidden. Both paths enable the layer.
                if (animated != 0) {
                    this.sprites[index].playFrame(pose, 0);
                    this.sprites[index].hidden = true;
                } else {
                    this.sprites[index].setPose(pose);
                    this.sprites[index].hidden = false;
                }
                this.sprites[index].active = true;
                this.sprites[index].enabled = true;
                return false;
            }
            case 520: {
                int index = this.readUnsigned(2);
                // This opcode expects a layer to exist at index; it loads graphics if needed and
                // then disables the layer.
                if (this.sprites[index].textures[0] == null) {
                    this.loadSpriteGraphics(index);
                }
                this.sprites[index].active = false;
                this.sprites[index].enabled = false;
                return false;
            }
            case 521: {
                int index = this.readUnsigned(2);
                if (this.sprites[index] == null) return false;
                this.sprites[index].reset();
                return false;
            }
            case 522: {
                MessageLayer scriptReader = this.controller;
                scriptReader.setHistorySize(this.readUnsigned(2), scriptReader.lineCount);
                return false;
            }
            case 523: {
                int slot = this.readUnsigned(1);
                String name = this.readString();
                // Loading a different name into a slot releases the old texture. The same name
                // keeps the loaded texture. For example, loading "bg" twice loads it once, and
                // loading "ev" afterwards releases "bg" first.
                if (this.resourceNames[slot] != null && !this.resourceNames[slot].equals(name)) {
                    this.hostSystem.releaseTexture(this.resources[slot]);
                    this.resourceNames[slot] = null;
                }
                // An empty name only releases the texture; it leaves the slot's geometry
                // unchanged.
                if (name.equals("")) return false;
                if (this.resourceNames[slot] == null) {
                    this.resources[slot] = this.hostSystem.createTextureFromResource(name);
                    this.resourceNames[slot] = name;
                }
                // A new or reused image resets the source rectangle to the whole image and zeroes
                // offset and pace; the clip values are kept.
                this.sourceLeft[slot] = 0;
                this.sourceTop[slot] = 0;
                this.widths[slot] = this.resources[slot].imageWidth;
                this.heights[slot] = this.resources[slot].imageHeight;
                this.offsetX[slot] = 0;
                this.offsetY[slot] = 0;
                this.paceX[slot] = 0;
                this.paceY[slot] = 0;
                return false;
            }
            case 524: {
                int slot = this.readUnsigned(1);
                this.offsetX[slot] = this.readUnsigned(2);
                this.offsetY[slot] = this.readUnsigned(2);
                return false;
            }
            case 525: {
                int slot = this.readUnsigned(1);
                this.sourceLeft[slot] = this.readUnsigned(2);
                this.sourceTop[slot] = this.readUnsigned(2);
                this.widths[slot] = this.readUnsigned(2);
                this.heights[slot] = this.readUnsigned(2);
                return false;
            }
            case 526: {
                int slot = this.readUnsigned(1);
                this.clipX[slot] = this.readUnsigned(2);
                this.clipY[slot] = this.readUnsigned(2);
                this.clipW[slot] = this.readUnsigned(2);
                this.clipH[slot] = this.readUnsigned(2);
                return false;
            }
            case 527: {
                int index = this.readUnsigned(2);
                this.loadEffectImage(index);
                return false;
            }
            case 528: {
                this.argBuffer[0] = this.readUnsigned(2);
                this.argBuffer[1] = this.readUnsigned(2);
                this.argBuffer[2] = this.readUnsigned(2);
                this.argBuffer[3] = this.readUnsigned(2);
                int index = this.argBuffer[0];
                int point = this.argBuffer[1];
                int frame = this.argBuffer[2];
                if (this.effects[index].image == null) {
                    this.loadEffectImage(index);
                }
                Effect effectLayer = this.effects[index];
                int x = this.pointTable[point][0];
                int y = this.pointTable[point][1];
                int anchor = this.pointTable[point][2];
                effectLayer.init(this.hostSystem);
                effectLayer.enabled = true;
                // anchor bits: 4/8 align right/bottom edge, 1/2 centre horizontally/vertically
                if (effectLayer.image != null) {
                    // The bits add up. For a 100×40 image at point (200, 300) with anchor 5, x
                    // becomes 200 − 100 − 50 = 50 and y stays 300.
                    if ((anchor & 4) != 0) {
                        x -= effectLayer.image.imageWidth;
                    }
                    if ((anchor & 8) != 0) {
                        y -= effectLayer.image.imageHeight;
                    }
                    if ((anchor & 1) != 0) {
                        x -= effectLayer.image.imageWidth / 2;
                    }
                    if ((anchor & 2) != 0) {
                        y -= effectLayer.image.imageHeight / 2;
                    }
                }
                // Position and target are set to the same values and duration to 0, so the effect
                // starts at rest on the given frame.
                effectLayer.posX = x;
                effectLayer.posY = y;
                effectLayer.targetX = x;
                effectLayer.targetY = y;
                effectLayer.duration = 0;
                this.effects[index].setFrame(frame, frame);
                return false;
            }
            case 529: {
                int index = this.readUnsigned(2);
                this.effects[index].enabled = false;
                this.readUnsigned(2);
                return false;
            }
            case 530: {
                int index = this.readUnsigned(2);
                this.effects[index].enabled = false;
                // Unlike 529, which only disables the effect, this also clears it through
                // Effect.clear.
                Effect.clear(this.hostSystem, this.effects[index]);
                return false;
            }
            case 531: {
                int index = this.readUnsigned(2);
                int point = this.readUnsigned(2);
                Effect effectLayer = this.effects[index];
                int x = this.pointTable[point][0];
                int y = this.pointTable[point][1];
                int anchor = this.pointTable[point][2];
                // The duration follows the point operand in the script. Only the target and
                // duration change, and the current position is kept. The anchor uses whatever
                // image is loaded now, and the anchor is ignored when no image is loaded.
                int duration = this.readUnsigned(2);
                if (effectLayer.image != null) {
                    if ((anchor & 4) != 0) {
                        x -= effectLayer.image.imageWidth;
                    }
                    if ((anchor & 8) != 0) {
                        y -= effectLayer.image.imageHeight;
                    }
                    if ((anchor & 1) != 0) {
                        x -= effectLayer.image.imageWidth / 2;
                    }
                    if ((anchor & 2) != 0) {
                        y -= effectLayer.image.imageHeight / 2;
                    }
                }
                effectLayer.targetX = x;
                effectLayer.targetY = y;
                effectLayer.duration = duration;
                return false;
            }
            case 532: {
                this.argBuffer[0] = this.readUnsigned(2);
                this.argBuffer[1] = this.readUnsigned(2);
                this.argBuffer[2] = this.readUnsigned(2);
                int index = this.argBuffer[0];
                int first = this.argBuffer[1];
                int second = this.argBuffer[2];
                this.effects[index].setFrame(first, second);
                return false;
            }
            case 533: {
                int index = this.readUnsigned(2);
                int percent = this.readUnsigned(2);
                int time = this.readUnsigned(2);
                // The percent becomes a factor, so 150 gives 1.5 over the given time.
                this.effects[index].setScale(percent / 100.0f, time);
                return false;
            }
            case 534: {
                int index = this.readUnsigned(2);
                int x = this.readUnsigned(2);
                int y = this.readUnsigned(2);
                this.effects[index].setOffset(x, y);
                return false;
            }
            case 535: {
                int index = this.readUnsigned(2);
                this.effects[index].name = this.readString();
                return false;
            }
            case 536: {
                int index = this.readUnsigned(2);
                this.effects[index].setLayer(this.readUnsigned(2));
                return false;
            }
            case 537: {
                int index = this.readUnsigned(2);
                int x = this.readUnsigned(2);
                int y = this.readUnsigned(2);
                int speed = this.readUnsigned(2);
                MapLayer drawLayer = this.sprites[index];
                // Unlike 519, this sets only the target and speed, leaving posX and posY as they
                // are.
                drawLayer.speed = speed;
                drawLayer.targetX = x;
                drawLayer.targetY = y;
                return false;
            }
            case 538: {
                int index = this.readUnsigned(2);
                int frame = this.readUnsigned(2);
                // Plays the frame with a second argument of 10, where placement in 519 passes 0.
                this.sprites[index].playFrame(frame, 10);
                return false;
            }
            case 539: {
                int index = this.readUnsigned(2);
                int pose = this.readUnsigned(2);
                this.sprites[index].setPose(pose);
                return false;
            }
            default: {
                return this.handleGameOpcode(opcode);
            }
        }
    }
}
