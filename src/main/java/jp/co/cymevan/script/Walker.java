/*
 * Scrolls a view box over a larger world by touch, keeping a float world offset plus integer thumb
 * positions for a vertical bar and a horizontal strip. Each update serves one input in priority
 * order: a touch begun on the attached vertical bar, then one on the enabled probe strip, then a
 * drag inside the view bounds when tracking. Only that last branch applies friction and pending
 * velocity, moves and clamps the float position, and maps it back to the thumbs. attach divides by
 * worldH, so setBounds values must be in place first.
 */
package jp.co.cymevan.script;

import jp.co.cymevan.engine.CommonUtils;
import jp.co.cymevan.engine.TouchManager;

public final class Walker {
	public int clipSize;
	public int probeBottom;
	public boolean enabled;
	public int viewDragSlot;
	private int lastY;
	private int lastX;
	private boolean attached;
	private int baseX;
	public float velocityY;
	public float velocityX;
	public float pendingVy;
	public float pendingVx;
	public int boundsX;
	public int boundsY;
	public int boundsW;
	public int boundsH;
	public int worldW;
	public int worldH;
	public int barX;
	public int barY;
	public int barWidth;
	public int barLength;
	public int probeX;
	public int probeY;
	public int probeW;
	public int probeH;
	public int posX;
	public int posY;
	public int stepSize;
	public int thumbSize;
	private boolean draggingX = false;
	private boolean draggingY = false;
	/**
	 * Multiplies each velocity once per update; the constructor replaces the 0.95 default.
	 */
	public float friction = 0.95F;
	public int margin = 4;
	public boolean tracking = true;
	private TouchManager touch;
	public float posXFloat;
	public float posYFloat;
	private int verticalHoldFrames;
	private int horizontalHoldFrames;
	private boolean verticalPaging;
	private boolean horizontalPaging;
	public float scaleX;
	public float scaleY;

	public Walker(TouchManager touchManager, int bx, int by, int bw, int bh, int ww, int wh, float f) {
		this.touch = touchManager;
		setBounds(bx, by, bw, bh, ww, wh);
		this.posXFloat = 0.0F;
		this.posYFloat = 0.0F;
		this.friction = f;
		this.verticalHoldFrames = 0;
		this.horizontalHoldFrames = 0;
		this.verticalPaging = false;
		this.horizontalPaging = false;
		this.scaleX = 1.0F;
		this.scaleY = 1.0F;
	}

	public final void update() {
		int barTouched = 0;

		// dragging the vertical bar
		if (this.attached) {
			if (this.touch.touchStartedInRect(this.barX, this.barY, this.barWidth, this.barLength)) {
				// Centres the thumb on the finger; its position is kept within the bar length
				// and mapped to world units.
				this.posY = this.touch.currentY[this.touch.activeSlot] - this.thumbSize / 2 - this.barY;
				this.posY = CommonUtils.clampInt(this.posY, 0, this.barLength - this.thumbSize);
				// Integer mapping; for example bar length 200, world height 400 and thumb at 50
				// give world offset 100.
				this.posYFloat = (this.worldH * this.posY / this.barLength);
				this.verticalHoldFrames++;
				// Zeroed so no momentum remains when the bar is released.
				this.velocityY = 0.0F;
				barTouched = 1;
			} else {
				this.verticalHoldFrames = 0;
				this.verticalPaging = false;
			}
		}

		// A bar touch skips strip and view handling for this update.
		if (barTouched == 0) {
			// dragging the horizontal bar; a touch beside the thumb pages toward it
			if (this.enabled) {
				if (this.touch.touchStartedInRect(this.probeX, this.probeY, this.probeW, this.probeH)) {
					// On the first update of a touch, a touch outside the rectangle built from
					// probeX, posX - margin, probeW and probeBottom starts paging; otherwise the
					// thumb is dragged from its current posX.
					if (this.horizontalHoldFrames == 0) {
						if (!this.touch.touchStartedInRect(this.probeX, this.posX - margin, this.probeW, this.probeBottom)) {
							this.horizontalPaging = true;
						} else {
							this.baseX = this.posX;
						}
					}
					// Paging steps on the first update and then every update once the hold passes
					// 0.3 seconds of frames (18 at 60 fps). Each step moves stepSize toward the
					// touch and stops on it: stepSize 40, probeY 10, touch at 100 goes from posX 0
					// to 40, then 70 instead of 80.
					if (this.horizontalPaging && (this.horizontalHoldFrames == 0 || this.horizontalHoldFrames > 0.3F * this.touch.framesPerSecond)) {
						if (this.touch.currentX[this.touch.activeSlot] > this.posX + this.stepSize / 2 + this.probeY) {
							this.posX += this.stepSize;
							if (this.touch.currentX[this.touch.activeSlot] < this.posX + this.stepSize / 2 + this.probeY) {
								this.posX = this.touch.currentX[this.touch.activeSlot] - this.stepSize / 2 - this.probeY;
							}
						} else if (this.touch.currentX[this.touch.activeSlot] < this.posX + this.stepSize / 2 + this.probeY) {
							this.posX -= this.stepSize;
							if (this.touch.currentX[this.touch.activeSlot] > this.posX + this.stepSize / 2 + this.probeY) {
								this.posX = this.touch.currentX[this.touch.activeSlot] - this.stepSize / 2 - this.probeY;
							}
						}
					} else if (!this.horizontalPaging) {
						// Dragging moves the thumb by the finger's displacement since the touch
						// began.
						this.posX = this.baseX + this.touch.currentX[this.touch.activeSlot] - this.touch.startX[this.touch.activeSlot];
					}
					if (this.posX < 0) {
						this.posX = 0;
					}
					if (this.posX > this.probeH - this.stepSize) {
						this.posX = this.probeH - this.stepSize;
					}
					// posX spans 0 to probeH - stepSize and maps linearly onto worldW.
					this.posXFloat = (this.worldW * this.posX / this.probeH);
					this.horizontalHoldFrames++;
					this.velocityX = 0.0F;
					barTouched = 1;
				} else {
					this.horizontalHoldFrames = 0;
					this.horizontalPaging = false;
				}
			}

			if (barTouched == 0) {
				this.viewDragSlot = -1;
				if (this.tracking) {
					if (this.touch.touchStartedInRect(this.boundsX, this.boundsY, this.boundsW, this.boundsH)) {
						this.viewDragSlot = this.touch.activeSlot;
						// Only axes where the world is larger than the view can scroll.
						if (this.boundsW < this.worldW) {
							int dx = Math.abs(this.touch.startX[this.viewDragSlot] - this.touch.currentX[this.viewDragSlot]);
							// A 14-pixel dead zone from the touch start; once dragging starts on
							// an axis it continues until the touch leaves the bounds. lastX is
							// seeded from prevX, so the first drag update uses only the latest
							// movement.
							if (!this.draggingX && 14 >= dx) {
								this.velocityX = 0.0F;
							} else {
								if (!this.draggingX) {
									this.lastX = this.touch.prevX[this.touch.activeSlot];
								}
								this.draggingX = true;
								this.velocityX = (this.touch.currentX[this.touch.activeSlot] - this.lastX) * this.scaleX;
								this.lastX = this.touch.currentX[this.touch.activeSlot];
							}
						}
						if (this.boundsH < this.worldH) {
							int dy = Math.abs(this.touch.startY[this.viewDragSlot] - this.touch.currentY[this.viewDragSlot]);
							if (!this.draggingY && 14 >= dy) {
								this.velocityY = 0.0F;
							} else {
								if (!this.draggingY) {
									this.lastY = this.touch.prevY[this.touch.activeSlot];
								}
								this.draggingY = true;
								this.velocityY = (this.touch.currentY[this.touch.activeSlot] - this.lastY) * this.scaleY;
								this.lastY = this.touch.currentY[this.touch.activeSlot];
							}
						}
					} else {
						this.draggingX = false;
						this.draggingY = false;
					}
				}

				// Friction also applies right after a drag velocity is set, so a 10-pixel finger
				// move with friction 0.95 scrolls 9.5, in the opposite direction.
				if (this.velocityX != 0.0F) this.velocityX *= this.friction;
				if (this.velocityY != 0.0F) this.velocityY *= this.friction;

				// Pending velocities replace the decayed ones after friction, so they act at full
				// strength for one update.
				if (this.pendingVx != 0.0F) {
					this.velocityX = this.pendingVx;
					this.pendingVx = 0.0F;
				}
				if (this.pendingVy != 0.0F) {
					this.velocityY = this.pendingVy;
					this.pendingVy = 0.0F;
				}

				if (this.velocityX != 0.0F) this.posXFloat -= this.velocityX;
				if (this.velocityY != 0.0F) this.posYFloat -= this.velocityY;

				this.posXFloat = CommonUtils.clamp(this.posXFloat, 0.0F, this.worldW - this.boundsW);
				this.posYFloat = CommonUtils.clamp(this.posYFloat, 0.0F, this.worldH - this.boundsH);

				// Thumbs are derived from the float position so they follow momentum scrolling
				// too.
				this.posX = (int)(this.posXFloat * this.probeH / this.worldW);
				this.posY = (int)(this.barLength * this.posYFloat / this.worldH);
			}
		}
	}

	/**
	 * Also clears any pending vertical velocity, so the next fling is horizontal only.
	 */
	public final void setPendingVx(float v) {
		this.pendingVx = v;
		this.pendingVy = 0.0F;
	}

	public final void attach(int x, int y, int length) {
		this.attached = true;
		this.barX = x;
		this.barY = y;
		this.barWidth = 60;
		this.barLength = length;
		// Thumb length is proportional to the view's share of the world; for example bar length 200,
		// bounds 100 and world 400 give 50, and clipSize is at least 64.
		this.thumbSize = this.barLength * this.boundsH / this.worldH;
		// For example a thumb of 50 plus twice the margin of 4 gives 58, raised to 64.
		this.clipSize = this.thumbSize + this.margin * 2;
		this.clipSize = CommonUtils.clampInt(this.clipSize, 64, Integer.MAX_VALUE);
	}

	/**
	 * thumbSize and clipSize, computed by attach, are not recomputed here.
	 */
	public final void setBounds(int bx, int by, int bw, int bh, int ww, int wh) {
		this.boundsX = bx;
		this.boundsY = by;
		this.boundsW = bw;
		this.boundsH = bh;
		this.worldW = ww;
		this.worldH = wh;
	}
}
