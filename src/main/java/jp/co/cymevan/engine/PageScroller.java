/*
 * Keeps a grid of cells laid out row-major in `columns` columns, with `visibleRows` rows shown
 * from `firstRow` down and a sub-row `pixelOffset` for smooth scrolling. `allocate` sizes the
 * per-cell arrays and resets the layout, and `addItem` then appends cells into them. Each frame
 * `handleTouchDirected` reads a TouchManager in three ways. A touch on the strip right of the
 * content jumps to a row. A drag that began inside the anchor rect sets `velocity`. The velocity
 * is then turned into whole-row steps through `scrollByRows`, with overscroll clamped and the
 * leftover offset snapped back to a row boundary. `findHitIndex` turns touches into focus moves
 * and selections, and `redrawVisible` walks the visible cells for subclasses that implement
 * `onDrawStart` and `onDrawEnd`.
 */
package jp.co.cymevan.engine;

import android.graphics.Rect;

/*
 * PageScroller — スクロール可能なセルのグリッド
 */
public abstract class PageScroller {
	private static final int STATE_OUT_OF_BOUNDS = 1;

	/**
	 * Both modes scroll the same way; only MODE_DRAG wraps the cell walk in `redrawVisible` with
	 * `onDrawStart`/`onDrawEnd`.
	 */
	private static final int MODE_DRAG = 0;
	private static final int MODE_FIXED = 1;

	/**
	 * Column of `values` read and written by `getValue`, `setValue` and `getFocusValue`.
	 */
	private static final int COL_VALUE = 0;

	/**
	 * Velocity bounds applied by `applyMomentum`; the inline path in `handleTouchDirected` clamps
	 * to ±300 instead.
	 */
	private static final float VELOCITY_MIN = -400.0f;
	private static final float VELOCITY_MAX = 400.0f;

	private int currentIndex;
	private int lastIndex;
	/**
	 * `addItem` refuses items once `itemCount` reaches this; the arrays hold `capacity` + 2
	 * entries.
	 */
	private int capacity;
	private int limit;
	private int valueCols;

	/**
	 * Divisor in every index-to-row/column split; `allocate` sets it to 1, and it must never be 0.
	 */
	public int columns;

	public boolean needsRelayout;
	public int cellWidth;   /* セル幅 */
	public int cellHeight;   /* セル高さ */
	public int gapX;   /* 横間隔 */
	public int gapY;   /* 縦間隔 */

	public int firstRow;   /* 先頭に表示する行 */
	protected int focusRow;      /* フォーカス行 */
	protected int focusColumn;  /* フォーカス列 */

	public int layoutMode;
	/**
	 * After each scroll step only the remainder modulo `rowStride` is kept, so this stays within
	 * one row; negative means content shifted down.
	 */
	public int pixelOffset;   /* 行内のスクロール画素オフセット */
	private int dragOffset;    /* スクロールバー操作時のつまみ位置 */

	/**
	 * Pixels per frame; positive moves toward later rows, because it is computed as previous minus
	 * current finger position.
	 */
	public float velocity;
	public float friction = 0.7f;  /* 慣性の毎フレーム減衰率 (0.0〜1.0) */
	public float stopThreshold = 4.0f;  /* この速度以下で完全停止 */
	public int snapStep = 3;  /* スナップ時の毎フレーム移動ピクセル数 */
	public int edgeLimit = 10;   /* 端でのはみ出し上限ピクセル */
	/**
	 * -100 is the marker for "no previous drag sample"; the first drag frame then falls back to
	 * the touch manager's previous position.
	 */
	private int lastPos;   /* 前フレームのドラッグ座標 */

	public boolean attached;

	public String[][] cellTexts;   /* セルのテキスト配列 */

	/* 各セルの数値データ [capacity+2][valueCols] */
	private int[][] values;
	private int[] rowOf;                 /* 各セルの行番号 */
	private int[] colOf;                 /* 各セルの列番号 */
	public boolean[] cellValid;            /* セルの有効フラグ */

	private int stateFlag;

	public int totalRows;

	public int itemCount;
	public boolean redraw;

	public boolean keepFocus;

	public boolean dirty;

	public boolean highlighted;
	public boolean nextHighlight;
	public int originX;
	public int originY;
	public boolean momentumEnabled;
	public float dragScale;

	public int visibleRows;
	public int minThumb = 40;
	public boolean innerLayout;
	public int innerPadX;
	public int innerPadY;
	public int innerWidth;
	public int innerHeight;
	public boolean wrapAround;

	public boolean enabled;
	public boolean hasFocus;


	public int lastOffset;
	public boolean forceStop;

	public int[][] hitRects;
	public int hitCount;
	public boolean[] hitActive;
	int[] hitIndex;
	String[] labels;
	public int contentWidth;
	public int contentHeight;
	protected int barTouchWidth;
	/**
	 * Counts frames of the current press; dragging starts once it exceeds 5, and movement over 8
	 * px jumps it straight to 10.
	 */
	public int stableFrames;
	private int[] sampleTimes;
	private int[] sampleX;
	private int[] sampleY;
	private int[] sampleDelta;
	/**
	 * Set only by `setAnchor`; while true, `recalcLayout` and `setOrigin` leave the anchor rect
	 * alone.
	 */
	private boolean layoutLocked;
	/**
	 * Rect in which a press must start to drag-scroll; by default it follows the origin and
	 * content size.
	 */
	private int anchorX;
	private int anchorY;
	private int anchorW;
	private int anchorH;
	protected int rowStride; /* (cellHeight + gapY) */
	private int[][] rowBuf1;
	private int[][] rowBuf2;
	/**
	 * While either of these is non-negative, both scrollbar and drag scrolling are ignored, and
	 * `getScrollbarOffset` reports `dragOffset`.
	 */
	private int snapIndex;
	private int lockIndex;
	private int scratchX;
	private int scratchY;
	/**
	 * Set when a touch moves focus to another cell, and cleared only by a `findHitIndex` call that
	 * finds no visible cell touched.
	 */
	private boolean focusChanged;

	/**
	 * Leaves the cell arrays null, so `allocate` must run before `addItem` or any value access.
	 */
	public PageScroller() {
		this.sampleTimes = new int[100];
		this.sampleX = new int[100];
		this.sampleY = new int[100];
		this.sampleDelta = new int[100];
		this.highlighted = false;
		this.nextHighlight = false;
		this.dragScale = 1.0f;
		this.velocity = 0.0f;
		this.lastPos = -100;
		this.snapIndex = -1;
		this.lockIndex = -1;
		this.scratchX = 0;
		this.scratchY = 0;
		this.stableFrames = 0;
		this.focusChanged = false;
		this.hasFocus = false;
	}

	public PageScroller(int capacity, int valueCols) {
		this();
		this.allocate(capacity, valueCols);
	}

	/**
	 * Shifts `firstRow` by `dir` rows, wrapping or clamping to 0..`maxFirstRow`. It moves
	 * `focusRow` by the distance actually travelled, so focus keeps its screen slot. Returns true
	 * when the result sits on either end.
	 */
	private boolean scrollByRows(int dir) {
		boolean atEdge = false;
		int prevFirst = this.firstRow;
		int maxFirst = maxFirstRow();
		if(this.wrapAround) {
			this.firstRow = CommonUtils.wrapAdd(this.firstRow, maxFirst, dir);
		}
		else {
			this.firstRow = CommonUtils.clampShiftedInt(this.firstRow, 0, maxFirst, dir);
		}
		// Uses the real change, not `dir`, because clamping may shorten the move; for example, 3
		// rows requested at 1 row from the end shifts focus by 1.
		this.focusRow += this.firstRow - prevFirst;
		// Focus can land past the last item on a partial final row. Example: 10 items, 3 columns,
		// focus row 3 column 1 gives index 10 ≥ 10, so focus moves up to row 2.
		if(this.focusRow * this.columns + this.focusColumn >= this.itemCount) {
			--this.focusRow;
		}

		if(this.focusRow < 0) {
			this.focusRow = 0;
			this.focusColumn = 0;
		}

		// When every row fits on screen, `maxFirst` is zero or negative, so the clamp result is
		// overridden to 0.
		if(this.visibleRows >= this.totalRows) {
			this.firstRow = 0;
		}

		if(this.firstRow == 0 || this.firstRow == maxFirst) {
			atEdge = true;
		}

		return atEdge;
	}

	/**
	 * Derives the pixel sizes from the cell size, gaps and grid; one trailing gap is dropped, so 3
	 * columns of 50 with gap 5 give 55*3-5 = 160.
	 */
	private void recalcLayout() {
		this.contentWidth = (this.cellWidth + this.gapX) * this.columns - this.gapX;
		this.contentHeight = (this.cellHeight + this.gapY) * this.visibleRows - this.gapY;
		this.rowStride = this.cellHeight + this.gapY;
		if(!this.layoutLocked) {
			this.anchorX = this.originX;
			this.anchorY = this.originY;
			this.anchorW = this.contentWidth;
			this.anchorH = this.contentHeight;
		}

	}

	/**
	 * In wrap-around mode every row can be first, so the range is rows-1. Otherwise it is rows minus
	 * visibleRows. Example: 10 items, 3 columns and 3 visible rows give 4-3 = 1. The result goes
	 * negative when the items fit on screen.
	 */
	private int maxFirstRow() {
		int maxFirst;
		if(this.wrapAround) {
			maxFirst = (this.itemCount + this.columns - 1) / this.columns - 1;
		}
		else {
			maxFirst = (this.itemCount + this.columns - 1) / this.columns - this.visibleRows;
		}

		return maxFirst;
	}

	/**
	 * Uses the focus cell index, so focus must point inside the allocated arrays.
	 */
	public final int getFocusValue() {
		return this.values[this.getFocusIndex()][COL_VALUE];
	}

	public final int getValue(int index) {
		return this.values[index][COL_VALUE];
	}

	/**
	 * Appends in row-major order and returns the new index, or -1 when full. The stored row and
	 * column use the column count at insertion time.
	 */
	public final int addItem(String text) {
		int index;

		if(this.itemCount >= this.capacity) {
			index = -1;
		}
		else {
			index = this.itemCount;
			this.cellTexts[index][0] = text;
			this.rowOf[index] = index / this.columns;
			this.colOf[index] = index % this.columns;
			this.cellValid[index] = true;
			++this.itemCount;
			// Ceiling division: 7 items in 3 columns give 3 rows.
			this.totalRows = (this.itemCount + (this.columns - 1)) / this.columns;
		}

		return index;
	}

	/**
	 * Returns null for indexes outside 0..`itemCount`-1. The top is measured from `firstRow` and
	 * shifted up by `pixelOffset`. Example: index 7, 3 columns, `firstRow` 1, stride 35, offset 10
	 * gives top = `originY` + 35 - 10 = `originY` + 25. `realSize` with `innerLayout` insets the
	 * rect by the inner padding and size.
	 */
	public final Rect getItemRect(int index, boolean realSize) {
		if(index >= this.itemCount || index < 0) {
			return null;
		}

		Rect rect = new Rect();
		if(this.innerLayout && realSize) {
			rect.left = this.originX + (this.cellWidth + this.gapX) * (index % this.columns) + this.innerPadX;
			rect.top = this.originY + (this.cellHeight + this.gapY) * (index / this.columns - this.firstRow) - this.pixelOffset + this.innerPadY;
			rect.right = rect.left + this.innerWidth;
			rect.bottom = rect.top + this.innerHeight;
		}
		else {
			rect.left = this.originX + (this.cellWidth + this.gapX) * (index % this.columns);
			rect.top = this.originY + (this.cellHeight + this.gapY) * (index / this.columns - this.firstRow) - this.pixelOffset;
			rect.right = rect.left + this.cellWidth;
			rect.bottom = rect.top + this.cellHeight;
		}

		return rect;
	}

	/**
	 * Discards all items and per-cell data and restores defaults: 1 column, 3 visible rows, 50x30
	 * cells, 5 px gaps, no scroll and detached.
	 */
	public final void allocate(int capacity, int valueCols) {
		this.cellTexts = null;
		this.values = null;
		this.rowOf = null;
		this.colOf = null;
		this.stateFlag = 0;
		this.valueCols = 0;
		this.hitRects = null;
		this.hitActive = null;
		this.hitIndex = null;
		this.hitCount = 0;
		this.capacity = capacity;
		this.limit = capacity + 1;
		this.stateFlag = STATE_OUT_OF_BOUNDS;
		this.keepFocus = false;
		this.cellTexts = new String[capacity + 2][1];
		this.rowBuf1 = new int[capacity + 2][1];
		this.rowBuf2 = new int[capacity + 2][1];
		this.valueCols = valueCols;
		this.values = new int[capacity + 2][valueCols];
		this.rowOf = new int[capacity + 2];
		this.colOf = new int[capacity + 2];
		this.cellValid = new boolean[capacity + 2];
		this.hitRects = null;
		this.hitCount = 0;
		this.hitActive = null;
		this.hitIndex = null;
		this.itemCount = 0;
		this.originX = 0;
		this.originY = 0;
		this.visibleRows = 3;
		this.columns = 1;
		this.cellWidth = 50;
		this.cellHeight = 30;
		this.gapX = 5;
		this.gapY = 5;
		this.lastIndex = -1;
		this.firstRow = 0;
		this.focusColumn = 0;
		this.focusRow = 0;
		this.layoutMode = MODE_DRAG;
		this.velocity = 0.0f;
		this.pixelOffset = 0;
		this.lastPos = -100;
		this.barTouchWidth = 80;
		this.layoutLocked = false;
		// Runs after the size defaults and with the lock cleared, so the content size, stride and
		// anchor match the new grid.
		this.recalcLayout();
		this.attached = false;
		this.redraw = false;
		this.dirty = false;
		this.highlighted = false;
		this.nextHighlight = false;
		this.innerLayout = false;
		this.enabled = true;
		this.momentumEnabled = true;
		this.lastOffset = 0;
		this.totalRows = (this.itemCount + (this.columns - 1)) / this.columns;
	}

	public abstract void onDrawEnd(int x, int y, int width);

	/**
	 * Fixes the drag rect independently of the origin and content size until the next `allocate`.
	 */
	public final void setAnchor(int x, int y, int w, int h) {
		this.anchorX = x;
		this.anchorY = y;
		this.anchorW = w;
		this.anchorH = h;
		this.layoutLocked = true;
	}

	public final void handleTouch(TouchManager mgr) {
		this.handleTouchDirected(mgr, false);
	}

	/**
	 * `horizontal` reads X instead of Y for drag scrolling; the scrollbar always uses Y.
	 * `forceStop` holds for just this call.
	 */
	public final void handleTouchDirected(TouchManager mgr, boolean horizontal) {
		int slot;
		switch(this.layoutMode) {
		case MODE_DRAG:
		case MODE_FIXED: {
			// The scrollbar only acts when rows overflow the view, nothing is locked, and the grid
			// is attached.
			if(this.enabled && this.visibleRows < this.totalRows && this.lockIndex < 0 && this.snapIndex < 0 && this.attached) {
				// The bar strip lies right of the content, `barTouchWidth` wide and as tall as the
				// content.
				if(mgr.checkTouchSlots(this.originX + this.contentWidth, this.originY, this.barTouchWidth, this.contentHeight)) {
					slot = mgr.activeSlot;
					int thumbLength = this.getScrollbarLength();
					int heightRange = this.contentHeight - thumbLength;
					// Centres the thumb on the finger: thumb 40 with the finger at `originY` + 60
					// gives `dragOffset` 40.
					this.dragOffset = mgr.currentY[slot] - thumbLength / 2 - this.originY;
					this.dragOffset = CommonUtils.clampInt(this.dragOffset, 0, heightRange);
					int rowSpan = this.cellHeight + this.gapY;
					// Maps the thumb position linearly onto the scrollable row range. Example: 10
					// total rows, 3 visible, rowSpan 35, heightRange 80, dragOffset 40 gives
					// 7*35*40/80/35 = 3. When heightRange is 0 the thumb fills the track and cannot
					// move, so the row stays.
					int targetRow = heightRange == 0 ? this.firstRow : (this.totalRows - this.visibleRows) * rowSpan * this.dragOffset / heightRange / rowSpan;
					if(targetRow != this.firstRow) {
						this.scrollByRows(targetRow - this.firstRow);
					}
					// Clears the sub-row offset and velocity so momentum does not pull away from
					// the row chosen by the bar.
					this.pixelOffset = 0;
					this.velocity = 0.0f;
				}
			}

			boolean isDragging;
			if(this.totalRows > this.visibleRows && this.lockIndex < 0 && this.snapIndex < 0 && this.attached && mgr.touchStartedInRect(this.anchorX, this.anchorY, this.anchorW, this.anchorH)) {
				slot = mgr.activeSlot;
				int prevPos = mgr.prevY[slot];
				int pressPos = mgr.startY[slot];
				int currentPos = mgr.currentY[slot];
				if(horizontal) {
					prevPos = mgr.prevX[slot];
					pressPos = mgr.startX[slot];
					currentPos = mgr.currentX[slot];
				}

				// Tells taps from drags: a held touch becomes a drag after 5 frames, or at once
				// when it has moved more than 8 px from the press point.
				++this.stableFrames;
				if(Math.abs(pressPos - currentPos) > 8) {
					this.stableFrames = 10;
				}

				if(this.forceStop) {
					this.stableFrames = 0;
				}

				if(this.stableFrames > 5) {
					if(this.lastPos == -100) {
						this.lastPos = prevPos;
					}

					// Finger movement since the last frame, scaled; moving up 12 px gives velocity
					// +12.
					this.velocity = (float)(this.lastPos - currentPos) * this.dragScale;
					this.lastPos = currentPos;
					isDragging = true;
				}
				else {
					isDragging = false;
				}
			}
			else {
				// No drag is in progress, so the next one re-seeds `lastPos` rather than jumping
				// from a stale position.
				this.stableFrames = 0;
				this.lastPos = -100;
				isDragging = false;
			}

			// This branch is the older inline variant of `applyMomentum`, with a ±300 clamp and an
			// edge test that uses the non-wrap last row.
			if(this.momentumEnabled) {
				this.applyMomentum(isDragging);
				break;
			}

			this.pixelOffset = (int)(this.pixelOffset + this.velocity);
			if(this.pixelOffset != 0) {
				// Truncating division moves whole rows: offset 80 with stride 35 scrolls 2 rows
				// and leaves 10.
				if(this.scrollByRows(this.pixelOffset / this.rowStride)) {
					if(this.firstRow == (this.itemCount + this.columns - 1) / this.columns - this.visibleRows && this.pixelOffset > this.edgeLimit) {
						this.pixelOffset = this.edgeLimit;
					}

					if(this.firstRow == 0 && this.pixelOffset < -this.edgeLimit) {
						this.pixelOffset = -this.edgeLimit;
					}
				}

				this.pixelOffset %= this.rowStride;
			}

			// Snapping moves `snapStep` px per frame toward the nearer boundary. With stride 35,
			// an offset of 20 tests 55%35 = 20 > 17 and climbs to 35, which the next frame
			// converts into a row step. An offset of 10 tests 10 and shrinks to 0.
			if(!isDragging) {
				this.velocity *= this.friction;
				if(this.velocity < this.stopThreshold && this.velocity > -this.stopThreshold) {
					if(Math.abs(this.pixelOffset) < this.snapStep) {
						this.pixelOffset = 0;
					}
					else if((this.pixelOffset + this.rowStride) % this.rowStride > this.rowStride / 2) {
						this.pixelOffset += this.snapStep;
					}
					else {
						this.pixelOffset -= this.snapStep;
					}

					this.velocity = 0.0f;
					break;
				}

				if(this.velocity > 300.0f) {
					this.velocity = 300.0f;
				}
				else if(this.velocity < -300.0f) {
					this.velocity = -300.0f;
				}

				if(this.stopThreshold > Math.abs(this.velocity)) {
					this.pixelOffset = 0;
					this.velocity = 0.0f;
				}
			}
			break;
		}
		default: {
			break;
		}
		}

		this.forceStop = false;
	}

	/**
	 * Decays `velocity` by `friction` each frame when not dragging. With 0.7, a speed of 20 runs
	 * 14, 9.8, 6.86, 4.8, 3.36; below 4 it stops and snapping begins.
	 */
	public final void applyMomentum(boolean isDragging) {
		this.pixelOffset = (int)(this.pixelOffset + this.velocity);
		int rowDelta;
		if(this.pixelOffset != 0) {
			rowDelta = this.pixelOffset / this.rowStride;
			if(this.scrollByRows(rowDelta)) {
				int maxFirst = this.maxFirstRow();
				// Wrap-around mode wraps instead of bouncing, so no edge clamp applies there.
				if(!this.wrapAround) {
					if(this.firstRow == maxFirst && this.pixelOffset > this.edgeLimit) {
						this.pixelOffset = this.edgeLimit;
						this.velocity = 0.0f;
					}

					if(this.firstRow == 0 && this.pixelOffset < -this.edgeLimit) {
						this.pixelOffset = -this.edgeLimit;
						this.velocity = 0.0f;
					}
				}
			}

			// Clears the flag once and zeroes the offset and velocity on the first frame that
			// actually crosses a row.
			if(rowDelta != 0) {
				if(this.needsRelayout) {
					this.needsRelayout = false;
					this.resetDrag();
				}
			}

			this.pixelOffset %= this.rowStride;
		}

		if(!isDragging) {
			// Fast enough: decay, then clamp to ±400. Otherwise the offset is snapped toward the
			// nearest row boundary as in the inline path.
			if(-this.stopThreshold >= this.velocity || this.velocity >= this.stopThreshold) {
				this.velocity *= this.friction;
				this.velocity = CommonUtils.clamp(this.velocity, VELOCITY_MIN, VELOCITY_MAX);
			}
			else {
				this.velocity *= this.friction;
				if(Math.abs(this.pixelOffset) < this.snapStep) {
					this.pixelOffset = 0;
				}
				else if((this.pixelOffset + this.rowStride) % this.rowStride > this.rowStride / 2) {
					this.pixelOffset += this.snapStep;
				}
				else {
					this.pixelOffset -= this.snapStep;
				}

				this.velocity = 0.0f;
			}
		}
	}

	/**
	 * Returns a selected cell index, or -1. The first pass moves focus to any touched visible
	 * cell. The second pass runs only when scrolling has nearly stopped and focus was not just
	 * moved, unless `keepFocus` is set. It then selects the focused cell when a pending swipe both
	 * started and is still inside it.
	 */
	public final int findHitIndex(TouchManager mgr) {
		int resultIndex = -1;
		if(!this.attached) {
			return resultIndex;
		}

		this.hasFocus = false;
		boolean touchHit;

		switch(this.layoutMode) {
		case MODE_DRAG:
		case MODE_FIXED: {

			boolean found = false;
			// Covers rows `firstRow` up to `firstRow`+`visibleRows`-1; indexes past the last item
			// get a null rect and are skipped.
			for (int i=this.firstRow * this.columns; i<this.firstRow * this.columns + this.visibleRows * this.columns; i++) {
				Rect itemRect = this.getItemRect(i, true);
				if (itemRect == null) continue;
				if (mgr.checkTouchSlots(itemRect.left, itemRect.top, itemRect.width(), itemRect.height())) {
					int col = i % this.columns;
					int row = i / this.columns;
					if (this.focusColumn != col || this.focusRow != row) {
						// フォーカスが異なる時だけ変更
						this.focusColumn = col;
						this.focusRow = row;
						this.focusChanged = true;
					}
					found = true;
					this.highlighted = true;
					this.hasFocus = true;
					break;
				}
			}
				if (Math.abs(this.velocity) < this.stopThreshold) {
					// 動いていない + 変更されていない時だけ当たり判定
					if (this.focusChanged == false || this.keepFocus == true) {
						Rect r = this.getItemRect(this.focusRow * this.columns + this.focusColumn, true);
						if (r != null) {
							int ax, ay, aw, ah;
							ax = r.left;
							ay = r.top;
							aw = r.width();
							ah = r.height();
							if (mgr.logEvents) mgr.recordEvent(2, ax, ay, aw, ah);
							touchHit = false;
							int i = 0;
							// Checks up to 5 touch slots; the first slot that qualifies becomes
							// the manager's active slot.
							while (i < 5) {
								// 有効なスロットのみ一致判定
								if (!mgr.touchEnabled) {
									touchHit = false;
								} else if (i < 0 || i >= 5) {
									touchHit = false;
								} else {
									// 開始・現在の両点が範囲内
									if (!mgr.swipePending[i]) touchHit = false;
									else if (mgr.startX[i] < ax) touchHit = false;
									else if (mgr.startX[i] > ax + aw) touchHit = false;
									else if (mgr.startY[i] < ay) touchHit = false;
									else if (mgr.startY[i] > ay + ah) touchHit = false;
									else if (mgr.currentX[i] < ax) touchHit = false;
									else if (mgr.currentX[i] > ax + aw) touchHit = false;
									else if (mgr.currentY[i] < ay) touchHit = false;
									else if (mgr.currentY[i] > ay + ah) touchHit = false;
									else {touchHit = true; mgr.activeSlot = i;}
								}
								if (touchHit) break;
								i++;
							}
							if (touchHit) {
								resultIndex = this.focusColumn + this.focusRow * this.columns;
								// Cells whose valid flag is false are never returned, even when
								// hit.
								if (this.cellValid[resultIndex]) {
									return resultIndex;
								}
							}
						}
					}
				}
				if (found == false)
					this.focusChanged = false;
				break;
		}
		default: {
			break;
		}
		}

		return -1;
	}

	/**
	 * Enables touch handling and drawing; `detach` turns both off.
	 */
	public final void attach() {
		this.attached = true;
		this.redraw = true;
	}

	/**
	 * Clamps `row` to 0..`totalRows`-`visibleRows`, so total 10, visible 3 and row 9 give 7.
	 * Unlike `scrollByRows`, it leaves focus and `pixelOffset` as they are.
	 */
	public final void scrollToRow(int row) {
		if(this.totalRows <= this.visibleRows) {
			this.firstRow = 0;
		}
		else {
			this.firstRow = row;
			if(this.firstRow > this.totalRows - this.visibleRows) {
				this.firstRow = this.totalRows - this.visibleRows;
			}
			if(this.firstRow < 0) {
				this.firstRow = 0;
			}
		}
	}

	/**
	 * Does not resize the anchor, which keeps the size from the last `recalcLayout`.
	 */
	public final void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
		if(!this.layoutLocked) {
			this.anchorX = this.originX;
			this.anchorY = this.originY;
		}

	}

	public abstract void onDrawStart(int x, int y, int width, int height);

	public final void detach() {
		this.attached = false;
		this.redraw = false;
	}

	/**
	 * Row-major split: index 7 with 3 columns gives row 2, column 1.
	 */
	public final void setFocusIndex(int index) {
		this.focusColumn = index % this.columns;
		this.focusRow = index / this.columns;
	}

	public final void setCellSize(int width, int height) {
		this.cellWidth = width;
		this.cellHeight = height;
		this.recalcLayout();
	}

	public final int getFocusIndex() {
		return this.focusColumn + this.focusRow * this.columns;
	}

	public final void setGap(int gapX, int gapY) {
		this.gapX = gapX;
		this.gapY = gapY;
		this.recalcLayout();
	}

	/**
	 * Does nothing until `redraw` is set by `attach`. A negative offset shows a partial row above
	 * (row -1), and a positive one shows an extra row below.
	 */
	public final void redrawVisible() {
		int startIndex = this.firstRow * this.columns;
		int endRow = this.visibleRows;
		int startRow = 0;
		if(this.pixelOffset < 0) {
			startRow = -1;
		}
		else if(this.pixelOffset > 0) {
			startRow = 0;
			endRow = endRow + 1;
		}

		if(this.redraw) {
			int row;
			switch(this.layoutMode) {
			case MODE_DRAG: {
				this.onDrawStart(this.originX, this.originY, this.contentWidth, this.contentHeight);
				row = startRow;
				while(row < endRow) {
					int col = 0;
					while(col < this.columns) {
						this.currentIndex = startIndex + col + this.columns * row;
						// Row -1 can yield negative indexes, and the last row can run past the
						// item count; both are skipped.
						if(this.currentIndex >= 0) {
							if(this.currentIndex < this.itemCount) {
								Rect rect = this.getItemRect(this.currentIndex, false);
								int left = rect.left;
								int top = rect.top;
								int width = rect.width();
								int height = rect.height();
							}
						}
						++col;
					}
					++row;
				}

				this.onDrawEnd(this.originX, this.originY, (this.cellWidth + this.gapX) * this.columns - this.gapX);
				break;
			}
			case MODE_FIXED: {
				row = startRow;
				while(row < endRow) {
					int col = 0;
					while(col < this.columns) {
						this.currentIndex =  startIndex + col + this.columns * row;
						if(this.currentIndex >= 0) {
							if(this.currentIndex < this.itemCount) {
								Rect rect = this.getItemRect(this.currentIndex, false);
								int left = rect.left;
								int top = rect.top;
								int width = rect.width();
								int height = rect.height();
							}
						}
						++col;
					}
					++row;
				}
				break;
			}
			}

			// Takes the highlight requested for the next frame once the frame has been walked.
			this.highlighted = this.nextHighlight;
		}
	}

	/**
	 * Recomputes `totalRows` from the new column count; stored per-cell row and column values stay
	 * as they were at insertion.
	 */
	public final void setGrid(int rows, int cols) {
		this.visibleRows = rows;
		this.columns = cols;
		this.recalcLayout();
		this.totalRows = (this.itemCount + (this.columns - 1)) / this.columns;
	}

	/**
	 * Outside bar locking, the thumb offset is proportional to `firstRow`. When the thumb is
	 * enlarged to `minThumb`, the track is shortened by the enlargement. Example: height 100, full
	 * content 345, thumb 28, track 88, `firstRow` 7 gives 88*245/345 = 62.
	 */
	public final int getScrollbarOffset(){
		int thumbOffset;
		if(this.snapIndex >= 0) {
			thumbOffset = this.dragOffset;
		}
		else {
			int totalHeight = this.contentHeight;
			int thumb = this.contentHeight * this.contentHeight / ((this.cellHeight + this.gapY) * this.totalRows - this.gapY);
			int trackLength = thumb < this.minThumb ? totalHeight - (this.minThumb - thumb) : totalHeight;
			thumbOffset = trackLength * ((this.cellHeight + this.gapY) * this.firstRow) / ((this.cellHeight + this.gapY) * this.totalRows - this.gapY);
		}

		return thumbOffset;
	}

	public final void setValue(int index, int value) {
		this.values[index][COL_VALUE] = value;
	}

	/**
	 * Visible height squared over full content height, floored at `minThumb`: 10000/345 = 28,
	 * raised to 40.
	 */
	public final int getScrollbarLength() {
		int thumbLength = this.contentHeight * this.contentHeight / ((this.cellHeight + this.gapY) * this.totalRows - this.gapY);
		if(thumbLength < this.minThumb) {
			thumbLength = this.minThumb;
		}

		return thumbLength;
	}

	/**
	 * Equals `contentWidth`; it is computed from the current fields rather than the cached value.
	 */
	public final int getRowWidth() {
		return this.cellWidth * this.columns + this.gapX * (this.columns - 1);
	}

	/**
	 * Stops all motion and aligns the view to a row boundary at once.
	 */
	public final void resetDrag() {
		this.pixelOffset = 0;
		this.velocity = 0.0f;
	}
}
