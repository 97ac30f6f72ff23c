/*
 * Keeps up to 64 touchable items in parallel per-slot arrays and turns each update's touch input
 * into a selected slot and a result code. addItem or addItemWithFlag fills every per-slot array
 * and puts the item on the current layer, and only items on that layer take part in update. update
 * first tests rectangle items through touchAreaState and then polygon items (zero width and height
 * with a path) with a point-versus-edge test. It moves current to a touched slot and returns the
 * code accepted by onHit, or -1. clearUpToLayer and reset free slots and set resetPending, so the
 * next item added becomes current.
 */
package jp.co.cymevan.script;

import jp.co.cymevan.engine.CachedBitmap;
import jp.co.cymevan.engine.GlCanvas;
import jp.co.cymevan.engine.TouchManager;

public abstract class SpriteManager {
	public int current;
	protected int layer;
	public boolean timedOut;
	public String[] labels = new String[64];
	public CachedBitmap[] frames = new CachedBitmap[64];
	public CachedBitmap[] altFrames = new CachedBitmap[64];
	public CachedBitmap[] extraFrames = new CachedBitmap[64];
	public int[] linkIndexA = new int[64];
	public int[] linkIndexB = new int[64];
	public int[] linkIndexC = new int[64];
	public String[] tags = new String[64];
	public String[] altTags = new String[64];
	public int[] originX = new int[64];
	public int[] originY = new int[64];
	public int[] width = new int[64];
	public int[] height = new int[64];
	public int[] code = new int[64];
	public int[] textSizes = new int[64];
	public int[] textColors = new int[64];
	protected int[][] values = new int[64][3];
	protected byte[] stateA = new byte[64];
	protected byte[] stateB = new byte[64];
	protected byte[] stateC = new byte[64];
	protected byte[] stateD = new byte[64];
	public boolean[] active = new boolean[64];
	public int[] layers = new int[64];
	public boolean[] touched = new boolean[64];
	public boolean[] used = new boolean[64];
	public boolean[] lacksFrame = new boolean[64];
	/**
	 * Raised by one on every update; addItemWithFlag sets 7 and onHit needs more than 10, so an
	 * item's first three updates (ages 8 to 10) can never yield a hit, and after a hit it restarts
	 * from restValue.
	 */
	public int[] age = new int[64];
	public boolean[] ready = new boolean[64];
	public boolean[] paused = new boolean[64];
	public boolean[] done = new boolean[64];
	public int[] drawX = new int[64], drawY = new int[64], drawW = new int[64], drawH = new int[64];
	public int[] offsetX = new int[64], offsetY = new int[64];
	protected boolean resetPending = false;
	public int[][][] paths = new int[64][][];
	/**
	 * Set through setLimit; once counts passes limitCount, every even count forces a hit, so a
	 * held item repeats (limit 10 fires at counts 12, 14, and so on).
	 */
	private boolean[] hasLimit = new boolean[64];
	private int[] limitCount = new int[64];
	/**
	 * Number of consecutive updates the item has been marked or hit, cleared when its touch state
	 * is 0.
	 */
	public int[] counts = new int[64];
	/**
	 * When an important item that is not current gets touched, blocked is set and onHit is skipped
	 * for every item until an update in which no rectangle item was touched.
	 */
	public boolean[] important = new boolean[64];
	protected int[] extraA = new int[16];
	protected int[] extraB = new int[16];
	/**
	 * Inverted items report a hit on the first marked update (state 1 with count 0) and drop state
	 * 2 to 0.
	 */
	public boolean[] inverted = new boolean[64];
	public int[] restValue = new int[64];
	private int[] holdLimit = new int[64];
	private int[] holdCount = new int[64];
	public boolean anyHit = false;
	/**
	 * Indexed by layer, so drawPendingLayers needs layer below 32.
	 */
	private boolean[] layerDrawn = new boolean[32];
	public GlCanvas canvas;
	protected TouchManager touchInput;
	public int result;
	public int defaultTextColor;
	public int defaultTextSize;
	public boolean frozen;
	public boolean suspended;
	private boolean blocked;
	public int frameCount;

	public SpriteManager(GlCanvas glCanvas, TouchManager touchManager) {
		this.canvas = glCanvas;
		this.touchInput = touchManager;
		for (int i = 0; i < 64; i++) {
			this.used[i] = false;
			this.frames[i] = null;
		}
		this.result = -1;
		this.defaultTextColor = 0;
		this.defaultTextSize = 30;
		this.frozen = false;
		this.suspended = false;
		this.blocked = false;
		this.frameCount = 0;
	}

	/**
	 * Ignores negative, freed, inactive or off-layer slots; an accepted hit marks done and writes
	 * the slot's code into result, so a later hit in the same update overwrites it.
	 */
	private final void onHit(int index) {
		if (index < 0 || !this.used[index] || !this.active[index] || this.layer != this.layers[index]) return;
		if (this.age[index] > 10) {
			this.age[index] = this.restValue[index];
			this.done[index] = true;
			this.result = this.code[index];
		}
	}

	public final int getLayer() {
		return this.layer;
	}

	public final void setLayer(int newLayer) {
		this.layer = newLayer;
	}

	/**
	 * addItemWithFlag clears hasLimit, so this takes effect only when called after the item is
	 * added.
	 */
	public final void setLimit(int index, int limit) {
		this.hasLimit[index] = true;
		this.limitCount[index] = limit;
	}

	public void addItem(int slot, CachedBitmap frame, CachedBitmap altFrame, CachedBitmap extraFrame, String label, int posX, int posY, int width, int height, int code, int value) {
		// centered is true exactly when a frame is given, so frameless items sit at their origin.
		addItemWithFlag(slot, frame, altFrame, extraFrame, label, posX, posY, width, height, (frame != null), code, value);
	}

	public void addItemWithFlag(int slot, CachedBitmap frame, CachedBitmap altFrame, CachedBitmap extraFrame, String label, int posX, int posY, int width, int height, boolean centered, int code, int value) {
		this.frames[slot] = frame;
		this.altFrames[slot] = altFrame;
		this.extraFrames[slot] = extraFrame;
		this.linkIndexA[slot] = -1;
		this.linkIndexB[slot] = -1;
		this.linkIndexC[slot] = -1;
		this.tags[slot] = null;
		this.altTags[slot] = null;
		this.labels[slot] = label;
		this.originX[slot] = posX;
		this.originY[slot] = posY;
		// A negative width or height means use the frame's image size, which needs a non-null
		// frame or this throws NullPointerException.
		int w = (width < 0) ? this.frames[slot].imageWidth : width;
		int h = (height < 0) ? this.frames[slot].imageHeight : height;
		this.width[slot] = w;
		this.height[slot] = h;
		layoutItem(slot, centered);
		this.offsetX[slot] = 0;
		this.offsetY[slot] = 0;
		this.code[slot] = code;
		this.values[slot][0] = value;
		this.textColors[slot] = this.defaultTextColor;
		this.textSizes[slot] = this.defaultTextSize;
		// After reset or clearUpToLayer the first item added becomes current.
		if (this.resetPending) {
			this.current = slot;
			this.resetPending = false;
		}
		this.active[slot] = true;
		this.layers[slot] = this.layer;
		this.touched[slot] = false;
		this.used[slot] = true;
		this.lacksFrame[slot] = (frame == null);
		this.age[slot] = 7;
		this.suspended = false;
		this.ready[slot] = true;
		this.important[slot] = false;
		this.hasLimit[slot] = false;
		this.paused[slot] = false;
		this.paths[slot] = null;
		this.inverted[slot] = false;
		this.restValue[slot] = 0;
		this.holdLimit[slot] = 0;
		this.holdCount[slot] = 0;
		this.counts[slot] = 0;
	}

	/**
	 * When centered, the box of width by height is centred on the frame placed at origin; for
	 * example a 100 wide box around a 60 wide frame at x 20 gives drawX 0.
	 */
	public final void layoutItem(int slot, boolean centered) {
		// A missing frame counts as 0 by 0, so a centered frameless box has its centre on the
		// origin.
		int frameW = 0, frameH = 0;
		if (centered) {
			if (this.frames[slot] != null) {
				frameW = this.frames[slot].imageWidth;
				frameH = this.frames[slot].imageHeight;
			}
			this.drawX[slot] = this.originX[slot] - (this.width[slot] - frameW) / 2;
			this.drawY[slot] = this.originY[slot] - (this.height[slot] - frameH) / 2;
		} else {
			this.drawX[slot] = this.originX[slot];
			this.drawY[slot] = this.originY[slot];
		}
		this.drawW[slot] = this.width[slot];
		this.drawH[slot] = this.height[slot];
	}

	public final int getCurrent() {
		return getValue(this.current);
	}

	public final int getValue(int index) {
		return (index < 0) ? -1 : this.values[index][0];
	}

	/**
	 * Offsets shift only the touch area tested in update; drawX and drawY are left unchanged.
	 */
	public final void setOffset(int slot, int x) {
		this.offsetX[slot] = x;
		this.offsetY[slot] = 0;
	}

	public final void clearUpToLayer() {
		for (int i = 0; i < this.layer + 1; i++) {
			clearLayer(i);
		}
		this.current = 0;
		this.resetPending = true;
		this.layer = 0;
	}

	/**
	 * Only used and frames are cleared; the other per-slot values stay until addItemWithFlag
	 * rewrites them.
	 */
	public final void clearItem(int index) {
		this.used[index] = false;
		this.frames[index] = null;
	}

	public final void reset() {
		for (int i = 0; i < 64; i++) {
			clearItem(i);
		}
		this.current = 0;
		this.resetPending = true;
		this.layer = 0;
	}

	public final void clearLayer(int clearedLayer) {
		for (int i = 0; i < 64; i++) {
			if (clearedLayer == this.layers[i]) {
				clearItem(i);
			}
		}
	}

	public final int update() {
		this.frameCount = 0;
		this.result = -1;
		// A frozen manager returns -1 without advancing ages or clearing touched and done.
		if (this.frozen) return this.result;

		for (int j = 0; j < 64; j++) {
			this.touched[j] = false;
			this.done[j] = false;
			this.age[j] = this.age[j] + 1;
		}

		this.anyHit = false;
		this.timedOut = false;
		boolean found = false;

		for (int slot = 0; slot < 64; slot++) {
			// Rectangle items need nonzero draw width and height; zero-sized items are left for
			// the polygon pass.
			if (this.used[slot] && this.layer == this.layers[slot] && this.drawW[slot] != 0 && this.drawH[slot] != 0) {
				int state = this.touchInput.touchAreaState(this.drawX[slot] + this.offsetX[slot], this.drawY[slot] + this.offsetY[slot], this.drawW[slot], this.drawH[slot]);

				if (this.hasLimit[slot] && this.counts[slot] > this.limitCount[slot] && (this.counts[slot] & 0x1) == 0) {
					state = 2;
				}
				if (state == 0) {
					this.counts[slot] = 0;
				}
				if (this.inverted[slot]) {
					if (state == 1 && this.counts[slot] == 0) {
						state = 2;
					} else if (state == 2) {
						state = 0;
					}
				}
				// A touch that started inside and is held for more than holdLimit updates becomes
				// a hit, sets timedOut and restarts the hold count.
				if (this.holdLimit[slot] > 0 && state == 1 &&
						this.touchInput.touchStartedInRect(this.drawX[slot] + this.offsetX[slot], this.drawY[slot] + this.offsetY[slot], this.drawW[slot], this.drawH[slot])) {
					this.holdCount[slot] = this.holdCount[slot] + 1;
					if (this.holdCount[slot] > this.holdLimit[slot]) {
						state = 2;
						this.timedOut = true;
						this.holdCount[slot] = 0;
					}
				} else {
					this.holdCount[slot] = 0;
				}

				// State 1 only marks the item; state 2 calls onHit unless blocked and turns off
				// touchEnabled; any other state skips the count and current updates.
				switch (state) {
					case 1:
						break;
					case 2:
						if (!blocked) {
							onHit(slot);
							this.touchInput.touchEnabled = false;
						}
						break;
					default:
						continue;
				}

				if (this.current != slot && this.important[slot]) {
					this.blocked = true;
				}

				this.counts[slot] = this.counts[slot] + 1;
				// Only the lowest-numbered touched rectangle item becomes current.
				if (!found) {
					this.current = slot;
				}
				found = true;
			}
		}

		for (int slot = 0; slot < 64; slot++) {
			if (this.used[slot] && this.layer == this.layers[slot] && this.drawW[slot] == 0 && this.drawH[slot] == 0 && this.paths[slot] != null) {
				TouchManager mgr = this.touchInput;
				int[][] path = this.paths[slot];
				int pathLen = this.paths[slot].length;
				int ox = this.offsetX[slot];
				int oy = this.offsetY[slot];
				if (mgr.logEvents) {
					mgr.addPolygon(path, pathLen, ox, oy);
				}

				// the touch point must pass the test for every edge against every vertex
				boolean clickInside = false;
				// A pending click inside the outline gives state 2; failing that, the active touch
				// inside gives state 1. Edges run between consecutive points only, so the outline
				// closes only if the last point repeats the first.
				if (mgr.hasPendingClick()) {
					boolean allCross = true;
					checkClick:
					for (int i = 0; i < pathLen - 1; i++) {
						for (int j = 0; j < pathLen - 1; j++) {
							if (!TouchManager.onSameSide(path[j][0] + ox, path[j][1] + oy, path[j + 1][0] + ox, path[j + 1][1] + oy,
									mgr.currentX[mgr.activeSlot], mgr.currentY[mgr.activeSlot],
									path[i][0] + ox, path[i][1] + oy)) {
								allCross = false;
								break checkClick;
							}
						}
					}
					if (allCross) clickInside = true;
				}

				int polygonState = clickInside ? 2 : 0;
				// With no click inside, addPolygon is called a second time for the same slot when
				// logging is on.
				if (polygonState == 0) {
					mgr = this.touchInput;
					path = this.paths[slot];
					pathLen = this.paths[slot].length;
					ox = this.offsetX[slot];
					oy = this.offsetY[slot];
					if (mgr.logEvents) {
						mgr.addPolygon(path, pathLen, ox, oy);
					}

					boolean curInside = false;
					if (mgr.hasActiveTouch()) {
						boolean allCross = true;
						checkTouch:
						for (int i = 0; i < pathLen - 1; i++) {
							for (int j = 0; j < pathLen - 1; j++) {
								if (!TouchManager.onSameSide(path[j][0] + ox, path[j][1] + oy, path[j + 1][0] + ox, path[j + 1][1] + oy,
										mgr.currentX[mgr.activeSlot], mgr.currentY[mgr.activeSlot],
										path[i][0] + ox, path[i][1] + oy)) {
									allCross = false;
									break checkTouch;
								}
							}
						}
						if (allCross) curInside = true;
					}
					polygonState = curInside ? 1 : 0;
				}

				if (polygonState == 0) {
					this.counts[slot] = 0;
				}
				switch (polygonState) {
					case 1:
						break;
					case 2:
						if (!blocked) {
							onHit(slot);
							this.touchInput.touchEnabled = false;
						}
						break;
					default:
						continue;
				}

				if (this.current != slot && this.important[slot]) {
					this.blocked = true;
				}

				this.counts[slot] = this.counts[slot] + 1;
				// Every touched polygon item overwrites current, so the last one wins even over a
				// rectangle chosen earlier.
				this.current = slot;
			}
		}

		// found is set only by rectangle items, so touched polygons alone do not keep blocked set.
		if (!found) {
			this.blocked = false;
		}
		// While suspended and with no rectangle item touched, no slot is marked; addItemWithFlag
		// clears suspended.
		if (!this.suspended || found) {
			this.touched[this.current] = true;
		}
		return this.result;
	}

	public void drawLayerItems(int index) {
		this.layerDrawn[index] = true;
	}

	/**
	 * Calls drawLayerItems for layers 0 through layer that were not yet marked, then clears every
	 * mark so the next call draws them all again.
	 */
	public final void drawPendingLayers() {
		for (int i = 0; i < this.layer + 1; i++) {
			if (!this.layerDrawn[i]) {
				drawLayerItems(i);
			}
		}
		for (int i = 0; i < this.layerDrawn.length; i++) {
			this.layerDrawn[i] = false;
		}
	}
}
