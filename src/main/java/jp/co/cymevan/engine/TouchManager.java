/*
 * Central engine helper that tracks up to five touch points, answers hit-test queries against
 * them, keeps a pooled linked list of GL textures, and does byte, file, asset and text-layout work
 * for the rest of the engine. Touch callbacks (onTouchDown, moveTouch, onTouchUp, cancelTouch)
 * fill per-slot arrays, and query methods such as isTouchInRect and hasClickInArea read those
 * arrays and record the matching slot in activeSlot. Textures go through uploadTexture and are
 * linked into a list built by initNodes, so initNodes must run and gl must be set before any
 * texture call. That list lets releaseAllTextures drop every GL handle and updateTextures rebuild
 * each one from its kept bitmap, encoded bytes or resource id. wrapText and the draw methods share
 * an inline markup in which %r ends a line and %c, %w, %h and %R carry further meaning.
 */
package jp.co.cymevan.engine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.opengl.GLUtils;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public final class TouchManager {
	/** Last string length read by readString */
	public static int lastStringLength = 0;
	/** Set when wrapText inserted a page break */
	public static boolean pageBroken;
	/** Temp buffer for wrapText chunk append */
	private static String pendingChunk;
	/**
	 * Four RGB triples, each channel in 0–255.
	 */
	static final int[][] colorTable = { { 0x00, 0x78, 0xFF }, { 0xFF, 0x3C, 0x3C }, { 0xC8, 0xB4, 0x00 }, { 0x00, 0xFF, 0x5A } };
	/**
	 * Sentinel end of the texture list; entries are reached from here by following prev until
	 * tail.
	 */
	CacheNode head;
	/**
	 * Sentinel start of the texture list; linkTexture inserts each new node just after it, on the
	 * next side.
	 */
	CacheNode tail;
	/**
	 * Text trail of touch phases ("Began", " Moved", " End", " Click", " Cancel") plus hit-test
	 * details, restarted on every touch down.
	 */
	public String touchLog;
	/**
	 * Next free row in pendingEvents; recordEvent fills that row and then increments this count.
	 */
	int recordCount;
	/**
	 * Number of rows of polygons and polygonFlags that addPolygon has filled so far.
	 */
	int polygonCount;
	public int pressedKeys;
	public int heldKeys;
	public boolean dirty;
	public int saveResult;
	public String errorMessage;
	/**
	 * Fixed pool of list nodes indexed by CachedBitmap.nodeIndex; a node whose entry is null is
	 * free.
	 */
	private CacheNode[] nodePool;
	/**
	 * Path of the last PNG that saveBitmapPng wrote successfully.
	 */
	private String lastSavedPath;
	/** OpenGL ES */
	GL10 gl;
	/** Single-bit flag values */
	public final int flagBit16;
	/**
	 * Each flag field below holds a single power of two equal to 2 raised to the number in its
	 * name, for example 131072 = 1 << 17.
	 */
	public final int flagBit17;
	public final int flagBit18;
	public final int flagBit19;
	public final int flagBit20;
	public final int flagBit24;
	public final int flagBit25;
	public final int flagBit26;
	public final int flagBit27;
	public boolean logEvents;
	/**
	 * Page storage below has 68 slots, each loaded by loadPage and emptied by clearSlot.
	 */
	public int pageSize;
	public byte[][] pageData;
	public int[] pageEntryCounts;
	public int[][][] pageEntries;
	public String[][] pageTexts;
	public int[] pageLengths;
	/**
	 * Per-slot pointer id; -1 marks a slot with no finger down.
	 */
	protected int[] touchIds;
	boolean[] clicked;
	boolean[] dragged;
	boolean[] quickSwipe;
	public boolean[] clickPending;
	public boolean[] dragPending;
	public boolean[] swipePending;
	/**
	 * Time of the touch down in milliseconds; 0 means the slot is inactive, and every query tests
	 * this field.
	 */
	public long[] touchDownTime;
	public int[] startX;
	public int[] startY;
	public int[] currentX;
	public int[] currentY;
	public int[] prevX;
	public int[] prevY;
	public int[] clickX;
	public int[] clickY;
	public int activeSlot;
	public int[] spareX;
	public int pointerCount;
	/**
	 * Running sum of moves since the touch down, so it equals the current position minus the start
	 * position.
	 */
	public int[] totalDeltaX;
	public int[] totalDeltaY;
	public float framesPerSecond;
	public int pendingState;
	private boolean initialized;
	protected int poolSize;
	/**
	 * Longest press in milliseconds that can still count as a click or a drag in onTouchUp.
	 */
	public int clickTimeout;
	/**
	 * A click needs less than this many pixels of movement on each axis.
	 */
	public int clickSlop;
	/**
	 * A touch released within this many milliseconds of going down is marked as a quick swipe.
	 */
	public int swipeTimeout;
	/**
	 * Index 0 holds the down time and index 1 the release time of the latest quick swipe.
	 */
	private long[] swipeTimes;
	public boolean touchEnabled;
	/**
	 * Slot that touchStartedInRect skips; -1 skips none.
	 */
	private int ignoredSlot;
	/**
	 * Filled by hasTwoTouches with the first two active slots in index order.
	 */
	public int[] twoFingerSlots;
	/**
	 * 256 rows of five ints each: an event type followed by the four arguments passed to
	 * recordEvent.
	 */
	int[][] pendingEvents;
	int[][][] polygons;
	int[] polygonFlags;
	/**
	 * Holds at most 1000 strings.
	 */
	private String[] stringBuffer;
	/**
	 * Only the last two entries are read, by composeIconImage, as the 246 by 164 box the base
	 * image is scaled into.
	 */
	private final int[] iconSize;
	/**
	 * Five slots, so drawText and measureTextWidth handle at most five %r-separated lines.
	 */
	private String[] lineBuffer;
	/**
	 * Up to 20 %R annotation runs of one line in drawWrappedText.
	 */
	private String[] segmentText;
	/**
	 * One more slot than segmentText, so a -1 end marker still fits after the widths of up to 20
	 * base-text pieces.
	 */
	private int[] segmentOffsets;
	public com.a.a.b.a.a service;
	public Context context;
	/** Random generator */
	public Random random;
	protected int layer;

	/**
	 * Sets every default and array size; the frameRate argument then replaces the default 20
	 * frames per second, and the random generator is seeded from the clock so each run differs.
	 */
	public TouchManager(Context context, float frameRate) {
		flagBit16 = 65536;
		flagBit17 = 131072;
		flagBit18 = 262144;
		flagBit19 = 524288;
		flagBit20 = 1048576;
		flagBit24 = 16777216;
		flagBit25 = 33554432;
		flagBit26 = 67108864;
		flagBit27 = 134217728;
		logEvents = false;
		pageSize = 64;
		pageData = new byte[68][];
		pageEntryCounts = new int[68];
		pageEntries = new int[68][][];
		pageTexts = new String[68][];
		pageLengths = new int[68];
		touchIds = new int[5];
		clicked = new boolean[5];
		dragged = new boolean[5];
		quickSwipe = new boolean[5];
		clickPending = new boolean[5];
		dragPending = new boolean[5];
		swipePending = new boolean[5];
		touchDownTime = new long[5];
		startX = new int[5];
		startY = new int[5];
		currentX = new int[5];
		currentY = new int[5];
		prevX = new int[5];
		prevY = new int[5];
		clickX = new int[5];
		clickY = new int[5];
		activeSlot = 0;
		spareX = new int[5];
		pointerCount = 0;
		totalDeltaX = new int[5];
		totalDeltaY = new int[5];
		this.framesPerSecond = 20.0F;
		pendingState = 0;
		initialized = false;
		poolSize = 768;
		clickTimeout = 1400;
		clickSlop = 64;
		swipeTimeout = 1600;
		swipeTimes = new long[5];
		touchEnabled = true;
		ignoredSlot = -1;
		twoFingerSlots = new int[2];
		pendingEvents = new int[256][5];
		polygons = new int[256][][];
		polygonFlags = new int[256];
		stringBuffer = new String[1000];
		iconSize = new int[] { 286, 242, 246, 164 };
		lineBuffer = new String[5];
		segmentText = new String[20];
		segmentOffsets = new int[21];
		// Marks all five touch slots as free.
		for (int i = 0; i < 5; i++) {
			this.touchIds[i] = -1;
		}
		this.service = null;
		this.context = context;
		this.framesPerSecond = frameRate;
		this.initialized = false;
		this.random = new Random();
		this.random.setSeed(System.currentTimeMillis());
		this.layer = 1;
	}

	/**
	 * Writes the low width bytes of value big-endian, most significant byte first, and returns
	 * width so callers can advance their offset; value 0x1234 with width 2 gives 0x12 then 0x34.
	 */
	public static int writeInt(int value, byte[] output, int offset, int width) {
		for (int i = 0; i < width; i++) {
			output[i + offset] = (byte) ((value >> ((width - (i + 1)) * 8)) & 0xFF);
		}
		return width;
	}

	/**
	 * Same big-endian layout as writeInt, fixed at eight bytes.
	 */
	public static int writeLong(long value, byte[] output, int offset) {
		for (int i = 0; i < 8; i++) {
			output[i + offset] = (byte) ((value >> ((8 - (i + 1)) * 8)) & 0xFF);
		}
		return 8;
	}

	/**
	 * Writes a two-byte big-endian length followed by the bytes of value, and returns the total
	 * written; "ab" becomes 00 02 then the two bytes and returns 4, while null or "" becomes a
	 * zero length and returns 2.
	 */
	public static int writeString(String value, byte[] output, int offset) {
		if (value == null || value.equals("")) {
			writeInt(0, output, offset, 2);
			return 2;
		}
		byte[] data = value.getBytes();
		writeInt(data.length, output, offset, 2);
		System.arraycopy(data, 0, output, offset + 2, data.length);
		return 2 + data.length;
	}

	/**
	 * Splits input at each "%r" into at most segments.length pieces, blanks the unused slots and
	 * returns the count filled; "A%rB%rC" into five slots gives A, B, C, "", "" and returns 3.
	 */
	public static int splitSegments(String input, String[] segments) {
		int count = 0;
		String remaining = input;
		int idx = 0;
		while (idx < segments.length) {
			int sep = remaining.indexOf("%r");
			if (sep >= 0) {
				// When the array fills up before the text ends, whatever is left after the last
				// split is dropped; "A%rB%rC" into two slots gives A and B.
				segments[idx] = remaining.substring(0, sep);
				remaining = remaining.substring(sep + 2);
				idx++;
				count = idx;
			} else {
				// Last piece, or the whole input if it has no %r; an empty input still counts as
				// one line.
				segments[idx] = remaining;
				count = idx + 1;
				idx = segments.length;
			}
		}
		for (int k = count; k < segments.length; k++) {
			segments[k] = "";
		}
		return count;
	}

	/**
	 * Allows 36 pixels per line, the line count being the number of %r reported by
	 * CommonUtils.countOccurrences plus one; "a%rb" gives 72.
	 */
	public static int calcTextHeight(String text) {
		int lineCount = CommonUtils.countOccurrences(text, "%r") + 1;
		int cellSize = 36;
		return lineCount * cellSize;
	}

	/**
	 * Reads length bytes big-endian into an int; the mask keeps each byte in 0–255, so 0xFF adds
	 * 255 rather than -1.
	 */
	public static int readInt(byte[] data, int offset, int length) {
		int result = 0;
		for (int i = 0; i < length; i++) {
			result = (result << 8) + Math.abs(data[i + offset] & 255);
		}
		return result;
	}

	public static long readLong(byte[] data, int offset) {
		long result = 0L;
		for (int i = 0; i < 8; i++) {
			result = (result << 8) + Math.abs(data[i + offset] & 255);
		}
		return result;
	}

	/**
	 * Appends ".png" when the name lacks it and decodes the asset; a missing asset gives null.
	 */
	public static Bitmap loadBitmapAsset(Context context, String name) {
		AssetManager assets = context.getAssets();
		Bitmap bitmap = null;
		try {
			String path = name.endsWith(".png") ? name : name + ".png";
			InputStream input = assets.open(path);
			bitmap = BitmapFactory.decodeStream(input);
			closeQuietly(input);
		} catch (IOException e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Draws pixels into a new bitmap with the red and blue channels swapped by the color matrix
	 * and with the rows flipped vertically.
	 */
	public static Bitmap createFlippedBitmap(int[] pixels, int width, int height, Bitmap.Config config) {
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] { 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F })));
		Bitmap result = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(result);
		Matrix matrix = new Matrix();
		// Mirrors around y = 0 and then shifts down by height, so source row 0 lands on the bottom
		// row.
		matrix.postScale(1.0F, -1.0F);
		matrix.postTranslate(0.0F, height);
		canvas.concat(matrix);
		canvas.drawBitmap(pixels, 0, width, 0, 0, width, height, false, paint);
		return result;
	}

	/**
	 * Scans again from the start after every replacement, so matches formed by earlier
	 * replacements are also replaced; replacing "aa" with "a" turns "aaa" into "aa" and then into
	 * "a".
	 */
	public static String replaceAll(String input, String search, String replace) {
		String result = input;
		int idx;
		while ((idx = result.indexOf(search)) >= 0) {
			String left = result.substring(0, idx) + replace;
			String right = result.substring(idx + search.length());
			result = left + right;
		}
		return result;
	}

	/**
	 * Turns prose into %r-broken lines no wider than 1024 pixels at the canvas's current size,
	 * then puts a %w%c page break into every run of three %r that no %c resets; pageBroken reports
	 * whether any page break was added.
	 */
	public static String wrapText(String input, GlCanvas canvas) {
		int lineLimit = 1024;
		int fontSize = canvas.textSize;
		pageBroken = false;
		// Protect abbreviations, then break lines after sentence ends
		String processed = replaceAll(input, ".. ", "&&&");
		// The titles get the same protection, so "Mr. Smith" stays on one line.
		if (processed.indexOf("Mr. ") >= 0) {
			processed = replaceAll(processed, "Mr. ", "Mr__");
		}
		if (processed.indexOf("Mrs. ") >= 0) {
			processed = replaceAll(processed, "Mrs. ", "Mrs__");
		}
		if (processed.indexOf("Ms. ") >= 0) {
			processed = replaceAll(processed, "Ms. ", "Ms__");
		}
		if (processed.indexOf(". ") >= 0) {
			// Each sentence end becomes ".&&%r"; the "&&" is turned into a space further down,
			// giving ". %r", and that space is dropped again, leaving the ".%r" which the
			// page-break pass searches for.
			processed = replaceAll(processed, ". ", ".&&%r");
		}
		if (processed.indexOf("Mr__") >= 0) {
			processed = replaceAll(processed, "Mr__", "Mr. ");
		}
		if (processed.indexOf("Mrs__") >= 0) {
			processed = replaceAll(processed, "Mrs__", "Mrs. ");
		}
		if (processed.indexOf("Ms__") >= 0) {
			processed = replaceAll(processed, "Ms__", "Ms. ");
		}
		processed = replaceAll(processed, "&&&", ".. ");
		if (processed.indexOf("! ") >= 0) {
			processed = replaceAll(processed, "! ", "!&&%r");
		}
		if (processed.indexOf("? ") >= 0) {
			processed = replaceAll(processed, "? ", "?&&%r");
		}
		if (processed.indexOf("&&") >= 0) {
			processed = replaceAll(processed, "&&", " ");
		}
		if (processed.indexOf(" %r") >= 0) {
			processed = replaceAll(processed, " %r", "%r");
		}
		// This runs after sentence detection, so a space written as %s never causes a break.
		if (processed.indexOf("%s") >= 0) {
			processed = replaceAll(processed, "%s", " ");
		}
		String remaining = processed;
		String result = "";
		// Each pass appends one line to result; measuring happens on stripMarkup output so inline
		// codes take no width.
		while (remaining != null && !remaining.equals("")) {
			if (canvas.measureTextAtCurrentSize(stripMarkup(remaining)) > lineLimit) {
				// The first choice is an existing %r, taken only when the text before it fits.
				int brkIdx = remaining.indexOf("%r");
				if (brkIdx >= 0) {
					String candidate = remaining.substring(0, brkIdx);
					if (canvas.measureTextAtCurrentSize(stripMarkup(candidate)) <= lineLimit) {
						pendingChunk = candidate + "%r";
						remaining = remaining.substring(brkIdx + 2);
						result = result + pendingChunk;
						continue;
					}
				}
				// The second choice cuts at the first %c when the text before it fits.
				int colIdx = remaining.indexOf("%c");
				if (colIdx >= 0) {
					String candidate = remaining.substring(0, colIdx);
					if (canvas.measureTextAtCurrentSize(stripMarkup(candidate)) <= lineLimit) {
						pendingChunk = candidate + "%c";
						remaining = remaining.substring(colIdx + 2);
						result = result + pendingChunk;
						continue;
					}
				}
				// Break at the last space that still fits
				int prevSpace = 0;
				int spaceIdx = 0;
				// The scan starts at index 1 and measures the prefix up to each later space,
				// keeping the last space whose prefix still fits.
				while (spaceIdx >= 0) {
					spaceIdx = remaining.indexOf(" ", spaceIdx + 1);
					String measureStr2 = spaceIdx < 0 ? remaining : remaining.substring(0, spaceIdx);
					if (canvas.measureTextAtCurrentSize(stripMarkup(measureStr2)) > lineLimit) {
						spaceIdx = -1;
					} else {
						prevSpace = spaceIdx;
					}
				}
				// No space fits, so the rest is appended as one over-wide line and the loop ends.
				if (prevSpace == 0) {
					pendingChunk = remaining;
					remaining = null;
				} else {
					String candidate = remaining.substring(0, prevSpace);
					pendingChunk = candidate + "%r";
					// A %h in the finished chunk is repeated at the head of the next line so that
					// it carries over.
					if (pendingChunk.indexOf("%h") >= 0) {
						remaining = "%h" + remaining.substring(prevSpace + 1);
					} else {
						remaining = remaining.substring(prevSpace + 1);
					}
				}
				result = result + pendingChunk;
			} else {
				result = result + remaining;
				remaining = null;
			}
		}
		// Insert %w%c page breaks
		int[] breakPos = new int[3];
		int brkCount = 0;
		int searchFrom = 0;
		int lastIdx = 0;
		// lastIdx marks where the current page begins, and brkCount counts the %r since then.
		while (true) {
			int idx = result.indexOf("%r", searchFrom);
			if (idx < 0) {
				return result;
			}
			int colIdx = result.indexOf("%c", searchFrom);
			// A %c before the next %r starts a new page count.
			if (colIdx >= 0 && colIdx < idx) {
				searchFrom = colIdx + 2;
				lastIdx = searchFrom;
				brkCount = 0;
				continue;
			}
			searchFrom = idx + 2;
			brkCount++;
			if (brkCount >= 3) {
				pageBroken = true;
				String clipped = result.substring(0, searchFrom);
				// indexOf gives the first end mark of each kind after lastIdx, and the largest of
				// the three wins; "A. B. C. D." is now "A.%rB.%rC.%rD.", the first ".%r" at index
				// 1 wins, and the result is "A.%w%cB.%rC.%rD.".
				breakPos[0] = clipped.indexOf(".%r", lastIdx);
				breakPos[1] = clipped.indexOf("!%r", lastIdx);
				breakPos[2] = clipped.indexOf("?%r", lastIdx);
				if (breakPos[0] < breakPos[1]) {
					breakPos[0] = breakPos[1];
				}
				if (breakPos[0] < breakPos[2]) {
					breakPos[0] = breakPos[2];
				}
				if (breakPos[0] >= 0) {
					// The sentence mark is kept and its following "%r" (3 chars with the mark) is
					// replaced by "%w%c". The search resumes 6 past the mark, after the inserted code.
					result = result.substring(0, breakPos[0] + 1) + "%w%c" + result.substring(breakPos[0] + 3);
					searchFrom = breakPos[0] + 6;
					lastIdx = searchFrom;
					brkCount = 0;
					continue;
				}
				// No sentence end on this page, so the third %r itself becomes "%w%c...";
				// searchFrom then sits on the inserted %c, which starts a new page count on the
				// next pass.
				result = result.substring(0, searchFrom - 2) + "%w%c..." + result.substring(searchFrom);
				lastIdx = searchFrom;
				brkCount = 0;
			}
		}
	}

	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Copies length bytes from src starting at offset into dst starting at 0.
	 */
	public static void copyBytesInto(byte[] dst, byte[] src, int offset, int length) {
		System.arraycopy(src, offset, dst, 0, length);
	}

	/**
	 * Computes for C and D the cross product against line AB; a product of zero or more means both
	 * are on the same side or at least one lies on the line.
	 */
	public static boolean onSameSide(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy) {
		float d1 = (ax - bx) * (cy - ay) + (ay - by) * (ax - cx);
		float d2 = (ax - bx) * (dy - ay) + (ay - by) * (ax - dx);
		return d1 * d2 >= 0.0F;
	}

	/**
	 * PNG ignores the quality argument; an exception just returns false, and the stream is closed
	 * in every case.
	 */
	private boolean saveBitmapPng(Bitmap bitmap, String path) {
		boolean success = false;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path, false);
			success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			if (success) {
				lastSavedPath = path;
			}
		} catch (Exception e) {
			success = false;
			e.toString();
		} finally {
			CommonUtils.closeQuietly(out);
		}
		return success;
	}

	public static boolean rectsIntersect(Rect a, Rect b) {
		return a.left < b.right && a.right > b.left && a.top < b.bottom && a.bottom > b.top;
	}

	/**
	 * After upload, only the GL texture handle (in textureName) and the resource id (in resourceId)
	 * are kept; the bitmap is recycled. updateTextures uses that id to reload the texture.
	 */
	private boolean loadResourceInto(CachedBitmap target, int resId) {
		// A resource that does not decode returns false and leaves target unchanged.
		Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resId);
		if (decoded == null) {
			return false;
		}
		target.copyBitmap(decoded);
		decoded.recycle();
		target.key = "create from id = " + resId;
		target.textureName = uploadTexture(target.bitmap);
		target.resourceId = resId;
		target.data = null;
		target.bitmap.recycle();
		target.bitmap = null;
		return true;
	}

	/**
	 * Returns the column for idx in a grid width wide whose odd rows run right to left; with width
	 * 4, idx 5 is row 1 and column 1, which becomes 4 - 1 - 1 = 2.
	 */
	public static int serpentineIndex(int idx, int width) {
		return (idx % width) * (1 - (idx / width) % 2) + (width - 1 - idx % width) * ((idx / width) % 2);
	}

	/**
	 * The reverse of copyBytesInto: src from index 0 into dst at offset; returns length so callers
	 * can advance an offset.
	 */
	public static int copyBytesFrom(byte[] src, byte[] dst, int offset, int length) {
		System.arraycopy(src, 0, dst, offset, length);
		return length;
	}

	/**
	 * Builds a 300 by 300 image from four layers drawn in order: tiled background, centered
	 * ribbon, base image scaled into the icon box, and two copies of the paper image; returns null
	 * only when the base file is absent.
	 */
	private Bitmap composeIconImage(Context ctx, String baseFile, String bgFile, String ribbonFile, String paperFile) {
		String path = baseFile.endsWith(".png") ? baseFile : baseFile + ".png";
		if (!fileExists(path)) {
			return null;
		}
		int canvasSize = 300;
		int border = 20;
		Bitmap output = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// Tile the background over the whole canvas
		Bitmap tiled = loadBitmapAsset(ctx, bgFile);
		// Tiling starts 20 pixels above and left of the canvas, so the tile pattern is shifted by
		// that amount.
		float offsetX = -border;
		float offsetY = -border;
		float tileW = tiled.getWidth();
		float tileH = tiled.getHeight();
		while (offsetX < canvasSize) {
			while (offsetY < canvasSize) {
				canvas.drawBitmap(tiled, offsetX, offsetY, paint);
				offsetY += tileH;
			}
			offsetX += tileW;
			offsetY = -border;
		}
		Bitmap ribbon = loadBitmapAsset(ctx, ribbonFile);
		int rWidth = ribbon.getWidth();
		int rHeight = ribbon.getHeight();
		int rx = centerOffset(rWidth);
		int ry = centerOffset(rHeight);
		canvas.drawBitmap(ribbon, rx, ry, paint);
		Bitmap baseImg = loadPngFile(baseFile);
		int imgWidth = baseImg.getWidth();
		int imgHeight = baseImg.getHeight();
		int baseWidth = iconSize[2];
		int baseHeight = iconSize[3];
		Rect src = new Rect(0, 0, imgWidth, imgHeight);
		// The 246 by 164 box is centered: (300 - 246) / 2 = 27 and (300 - 164) / 2 = 68.
		int dstX = centerOffset(baseWidth);
		int dstY = centerOffset(baseHeight);
		Rect dst = new Rect(dstX, dstY, dstX + baseWidth, dstY + baseHeight);
		canvas.drawBitmap(baseImg, src, dst, paint);
		Bitmap paperImg = loadBitmapAsset(ctx, paperFile);
		int paperWidth = paperImg.getWidth();
		int paperHeight = paperImg.getHeight();
		int px = centerOffset(paperWidth);
		// The paper image sits 115 pixels above center and is drawn 120 pixels left and 135 pixels
		// right of the centered x.
		int py = centerOffset(paperHeight) - 115;
		canvas.drawBitmap(paperImg, px - 120, py, paint);
		canvas.drawBitmap(paperImg, px + 135, py, paint);
		// All four loaded bitmaps are recycled; only the composed output is returned.
		CommonUtils.recycleBitmap(tiled);
		CommonUtils.recycleBitmap(ribbon);
		CommonUtils.recycleBitmap(baseImg);
		CommonUtils.recycleBitmap(paperImg);
		return output;
	}

	/**
	 * Reads what writeString writes; a zero length or one above maxLen gives null, and only a
	 * successful read updates lastStringLength, so a caller can step 2 + lastStringLength bytes
	 * past the string.
	 */
	public static String readString(byte[] data, int offset, int maxLen) {
		int len = readInt(data, offset, 2);
		if (len <= 0 || len > maxLen) {
			return null;
		}
		byte[] buf = new byte[len];
		System.arraycopy(data, offset + 2, buf, 0, len);
		lastStringLength = len;
		try {
			return new String(buf, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static void insertImageIntoGallery(Context context, String imagePath) {
		// The media scanner adds the file to the gallery (a MediaStore row naming the file in
		// "_data" is refused from Android 10 on).
		MediaScannerConnection.scanFile(context, new String[] { imagePath }, new String[] { "image/png" }, null);
	}

	/**
	 * True only if File.renameTo succeeds; null paths or exceptions give false.
	 */
	private static boolean renameFile(String from, String to) {
		boolean success = false;
		if (from != null && to != null) {
			try {
				File src = new File(from);
				File dst = new File(to);
				new StringBuilder("rename file:").append(src).append(" > ").append(dst);
				if (src.renameTo(dst)) {
					success = true;
				}
			} catch (Exception e) {
				success = false;
			}
		}
		return success;
	}

	/**
	 * Flushes and syncs the descriptor before reporting success, so true means the bytes reached
	 * storage.
	 */
	public static boolean writeFileBytes(String filePath, byte[] data) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);
			fos.write(data);
			fos.flush();
			fos.getFD().sync();
		} catch (Exception e) {
			return false;
		} finally {
			CommonUtils.closeQuietly(fos);
		}
		return true;
	}

	/**
	 * Offset that centers a length of size within the 300-pixel canvas of composeIconImage.
	 */
	private static int centerOffset(int size) {
		return (300 - size) / 2;
	}

	public static boolean fileExists(String filePath) {
		return new File(filePath).exists();
	}

	/**
	 * Null when the external cache directory is unavailable, which buildShareImage and
	 * deleteCacheFilesMatching treat as failure.
	 */
	private String getExternalCacheDirPath() {
		File cacheDir = context.getExternalCacheDir();
		return cacheDir == null ? null : cacheDir.getAbsolutePath();
	}

	/**
	 * A fixed folder under the shared external storage root, used for gallery screenshots.
	 */
	public static String getSaveFilePath(String fileName) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		return root + "/SpoonpetAtsume/" + fileName;
	}

	public static boolean deleteFile(String filePath) {
		boolean success = false;
		try {
			File f = new File(filePath);
			success = f.delete();
		} catch (Exception e) {
		}
		return success;
	}

	/**
	 * Returns true when the parent directory was missing and mkdirs was called, even if mkdirs
	 * failed, and false when it already existed.
	 */
	public static boolean ensureParentDir(String filePath) {
		File f = new File(filePath);
		File parent = f.getParentFile();
		boolean created;
		if (parent.exists()) {
			created = false;
		} else {
			parent.mkdirs();
			created = true;
		}
		return created;
	}

	/**
	 * Same as loadBitmapAsset, but reads from the file system instead of the assets.
	 */
	private static Bitmap loadPngFile(String name) {
		Bitmap bitmap = null;
		try {
			String path = name.endsWith(".png") ? name : name + ".png";
			InputStream input = new FileInputStream(path);
			bitmap = BitmapFactory.decodeStream(input);
			closeQuietly(input);
		} catch (IOException e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Removes the zero-width codes before measuring; %r and %c are left in.
	 */
	private static String stripMarkup(String text) {
		String result = text;
		result = replaceAll(result, "%is:", "");
		result = replaceAll(result, "%ie", "");
		result = replaceAll(result, "%h", "");
		result = replaceAll(result, "%S", "");
		result = replaceAll(result, "%w", "");
		result = replaceAll(result, "%F", "");
		return result;
	}

	/**
	 * Save bitmap as PNG; returns 0 on success, 1 on failure,
	 * 2 or 3 when storage permission is missing
	 */
	public final int saveScreenshot(Activity activity, Bitmap bitmap, String saveName) {
		// A named save goes to the app files directory with no permission check, while an unnamed
		// one goes to shared storage, needs the write permission and is passed to the media
		// scanner.
		if (bitmap == null) {
			return 1;
		}
		String savePath;
		boolean useGallery;
		if (saveName == null) {
			boolean granted = ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
			if (!granted) {
				errorMessage = "外部ストレージへのアクセスが%r許可されていないため%r保存できませんでした";
				// Returns 2 when the platform asks for a rationale before a new permission
				// request, and 3 otherwise; errorMessage is set in both cases.
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
					return 2;
				}
				return 3;
			}
			String timestamp = CommonUtils.formatNow("yyyyMMdd_HHmmss");
			String fileName = timestamp + ".png";
			savePath = getSaveFilePath(fileName);
			useGallery = true;
		} else {
			String tmpFile = saveName + ".png";
			savePath = getFilePath(tmpFile);
			useGallery = false;
		}
		ensureParentDir(savePath);
		if (saveBitmapPng(bitmap, savePath)) {
			if (useGallery) {
				insertImageIntoGallery(activity, savePath);
			}
			return 0;
		}
		return 1;
	}

	public final int saveBufferScreenshot(Activity activity, GameLoopView view, String saveName) {
		// The result code of saveScreenshot is also kept in saveResult so it can be read later.
		saveResult = saveScreenshot(activity, view.bitmaps[0], saveName);
		return saveResult;
	}

	/**
	 * Upload bitmap as texture, returns texture ID
	 */
	public final int uploadTexture(Bitmap bitmap) {
		// Needs gl set and must be called on the GL thread; textures are linear-filtered and
		// clamped on both axes. The bitmap is not recycled here, so the caller does that.
		int[] texHandles = new int[1];
		gl.glGenTextures(1, texHandles, 0);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texHandles[0]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		return texHandles[0];
	}

	/** Calculate text render width */
	public final int measureTextWidth(GlCanvas canvas, String text) {
		// Width of the widest of at most five %r lines; an empty string gives 0.
		int count = splitSegments(text, lineBuffer);
		int width = 0;
		for (int i = 0; i < count; i++) {
			width = Math.max(width, canvas.measureTextAtCurrentSize(lineBuffer[i]));
		}
		return width;
	}

	/**
	 * Build composite PNG in the external cache dir, returns its path or null on failure
	 */
	public final String buildShareImage(Context context, String baseFile, String bgFile, String ribbonFile, String paperFile) {
		// The cache file name starts with __TMP_FILE__ and ends with a timestamp, one per second.
		String fileName = "__TMP_FILE__" + CommonUtils.formatNow("yyyyMMdd_HHmmss");
		String fileName2 = fileName + ".png";
		String cacheDir = getExternalCacheDirPath();
		String outputPath = cacheDir == null ? null : cacheDir + "/" + fileName2;
		if (outputPath == null) {
			return null;
		}
		Bitmap bitmap = composeIconImage(context, baseFile, bgFile, ribbonFile, paperFile);
		if (bitmap == null) {
			return null;
		}
		try {
			if (!saveBitmapPng(bitmap, outputPath)) {
				outputPath = null;
			}
		} finally {
			// The composed bitmap is recycled whether or not the save succeeded.
			CommonUtils.recycleBitmap(bitmap);
		}
		return outputPath;
	}

	/**
	 * Create texture from bitmaps[0] of the view, returns null if it is missing
	 */
	public final CachedBitmap createTextureFromBuffer(GameLoopView view) {
		// The copied bitmap is kept in the entry, not recycled, so updateTextures can upload it
		// again; nodeIndex becomes -1 when the pool is full.
		Bitmap src = view.bitmaps[0];
		if (src == null) {
			return null;
		}
		CachedBitmap cached = new CachedBitmap();
		cached.copyBitmap(src);
		cached.key = "create from buffer size = ss";
		cached.textureName = uploadTexture(cached.bitmap);
		cached.resourceId = 0;
		cached.data = null;
		cached.nodeIndex = linkTexture(cached);
		return cached;
	}

	protected final void updateTextures() {
		// Walks from head.prev toward tail, oldest linked entry first, and gives each entry a new
		// GL handle from whichever source it kept: a bitmap first, else the encoded bytes, else
		// the resource id.
		CacheNode current = head.prev;
		while (current != tail) {
			if (current.entry.bitmap != null) {
				current.entry.textureName = uploadTexture(current.entry.bitmap);
			} else if (current.entry.data != null) {
				// Encoded bytes are decoded only for the upload, and the bitmap is dropped again
				// right after it.
				Bitmap decoded = BitmapFactory.decodeByteArray(current.entry.data, 0, current.entry.data.length);
				current.entry.copyBitmap(decoded);
				decoded.recycle();
				current.entry.textureName = uploadTexture(current.entry.bitmap);
				current.entry.bitmap.recycle();
				current.entry.bitmap = null;
			} else if (current.entry.resourceId != 0) {
				loadResourceInto(current.entry, current.entry.resourceId);
			}
			current = current.prev;
		}
	}

	/**
	 * Empties a page slot; pageTexts is left as it is.
	 */
	public final void clearSlot(int slot) {
		pageData[slot] = null;
		pageEntryCounts[slot] = 0;
		pageEntries[slot] = null;
		pageLengths[slot] = 0;
	}

	/**
	 * On release, the slot can be flagged as a click (short press that moved less than clickSlop
	 * pixels on each axis), a drag (short press that ended away from its start) and a quick swipe;
	 * the slot is then freed.
	 */
	protected final void onTouchUp(int touchIndex, int x, int y) {
		if (this.touchIds[touchIndex] >= 0) {
			this.touchLog = this.touchLog + " End";
			// Movement is checked against the last move position before the up point is applied,
			// while clickX and clickY take the up point; a press at (100,100), moved to (130,100)
			// and released at (132,100) after 500 ms counts as a click, a drag and a quick swipe.
			if (System.currentTimeMillis() - this.touchDownTime[touchIndex] < this.clickTimeout && Math.abs(this.currentX[touchIndex] - this.startX[touchIndex]) < this.clickSlop && Math.abs(this.currentY[touchIndex] - this.startY[touchIndex]) < this.clickSlop) {
				this.clicked[touchIndex] = true;
				this.clickX[touchIndex] = x;
				this.clickY[touchIndex] = y;
				this.touchLog += " Click";
			}
			this.prevX[touchIndex] = this.currentX[touchIndex];
			this.prevY[touchIndex] = this.currentY[touchIndex];
			this.currentX[touchIndex] = x;
			this.currentY[touchIndex] = y;
			this.totalDeltaX[touchIndex] += this.currentX[touchIndex] - this.prevX[touchIndex];
			this.totalDeltaY[touchIndex] += this.currentY[touchIndex] - this.prevY[touchIndex];
			if (System.currentTimeMillis() - this.touchDownTime[touchIndex] < this.swipeTimeout) {
				this.quickSwipe[touchIndex] = true;
				this.swipeTimes[0] = this.touchDownTime[touchIndex];
				this.swipeTimes[1] = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - this.touchDownTime[touchIndex] < this.clickTimeout && (this.currentX[touchIndex] != this.startX[touchIndex] || this.currentY[touchIndex] != this.startY[touchIndex])) {
				this.dragged[touchIndex] = true;
			}
			// Zeroing the down time makes every query treat this slot as free.
			this.touchDownTime[touchIndex] = 0L;
			this.touchIds[touchIndex] = -1;
		}
	}

	/**
	 * Overwrites the slot even if it was active, and restarts touchLog.
	 */
	protected final void onTouchDown(int touchIndex, int touchId, int x, int y) {
		this.touchLog = "Began";
		this.touchIds[touchIndex] = touchId;
		this.startX[touchIndex] = x;
		this.startY[touchIndex] = y;
		this.prevX[touchIndex] = x;
		this.prevY[touchIndex] = y;
		this.currentX[touchIndex] = x;
		this.currentY[touchIndex] = y;
		this.totalDeltaX[touchIndex] = 0;
		this.totalDeltaY[touchIndex] = 0;
		this.touchDownTime[touchIndex] = System.currentTimeMillis();
	}

	/**
	 * Draws at most five %r lines; an empty line draws nothing but still moves y down by
	 * lineHeight.
	 */
	public final void drawText(GlCanvas canvas, String text, int x, int y, int lineHeight, int flags) {
		if (text == null) {
			return;
		}
		int count = splitSegments(text, lineBuffer);
		for (int i = 0; i < count; i++) {
			if (lineBuffer[i] != null && !lineBuffer[i].equals("")) {
				canvas.drawText(lineBuffer[i], (float) x, (float) y, flags);
			}
			y += lineHeight;
		}
	}

	/**
	 * Deletes the GL texture, unlinks the node so linkTexture can reuse it, and lets the entry
	 * reset itself; null is ignored.
	 */
	public final void releaseTexture(CachedBitmap bt) {
		if (bt == null) {
			return;
		}
		if (bt.textureName != 0) {
			int[] handles = new int[1];
			handles[0] = bt.textureName;
			gl.glDeleteTextures(1, handles, 0);
		}
		if (bt.nodeIndex >= 0) {
			int idx = bt.nodeIndex;
			nodePool[idx].entry = null;
			// Joins the two neighbours of the node to each other, taking it out of the list.
			nodePool[idx].next.prev = nodePool[idx].prev;
			nodePool[idx].next.prev.next = nodePool[idx].next;
			nodePool[idx].next = null;
			nodePool[idx].prev = null;
			bt.nodeIndex = 0;
		}
		bt.reset();
	}

	/**
	 * Stores a copy of the first count points shifted by the offset; polygons has 256 rows, one
	 * per call.
	 */
	public final void addPolygon(int[][] points, int count, int offsetX, int offsetY) {
		this.polygons[this.polygonCount] = new int[count][2];
		for (int i = 0; i < count; i++) {
			this.polygons[this.polygonCount][i][0] = points[i][0] + offsetX;
			this.polygons[this.polygonCount][i][1] = points[i][1] + offsetY;
		}
		this.polygonFlags[this.polygonCount] = 1;
		this.polygonCount++;
	}

	/**
	 * True when a slot has been down for at most 200 ms, its horizontal travel lies in [minDx,
	 * maxDx] and its vertical travel lies within 300 pixels up or down; minDx 100 with a large
	 * maxDx detects a rightward flick.
	 */
	public final boolean isSwipeGesture(int minDx, int maxDx) {
		if (!this.touchEnabled) {
			return false;
		}
		for (int slot = 0; slot < 5; slot++) {
			if (this.touchDownTime[slot] != 0L && System.currentTimeMillis() - this.touchDownTime[slot] <= 200L && this.currentX[slot] - this.startX[slot] >= minDx && this.currentX[slot] - this.startX[slot] <= maxDx && this.currentY[slot] - this.startY[slot] >= -300 && this.currentY[slot] - this.startY[slot] <= 300) {
				this.activeSlot = slot;
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests the current position of an active slot with inclusive edges, so x = 10 and w = 20
	 * accept 10 through 30.
	 */
	public final boolean isTouchInRect(int slot, int x, int y, int w, int h) {
		if (!this.touchEnabled) {
			return false;
		}
		if (slot < 0 || slot >= 5) {
			return false;
		}
		if (this.touchDownTime[slot] == 0L) {
			return false;
		}
		if (this.currentX[slot] < x) {
			return false;
		}
		if (this.currentX[slot] > x + w) {
			return false;
		}
		if (this.currentY[slot] < y) {
			return false;
		}
		if (this.currentY[slot] > y + h) {
			return false;
		}
		this.activeSlot = slot;
		return true;
	}

	/**
	 * Load a page file into a slot: 4-byte data length, 2-byte entry count, an (offset, length)
	 * pair for each entry, then the data
	 */
	public final boolean loadPage(int slot, String name) {
		// The header is 6 bytes and each entry 8, so with 2 entries the data starts at byte 22 and
		// everything from there on is copied into the slot.
		boolean success = false;
		byte[] data = loadFile(name);
		if (data != null) {
			clearSlot(slot);
			this.pageLengths[slot] = readInt(data, 0, 4);
			pageData[slot] = new byte[this.pageLengths[slot]];
			pageEntryCounts[slot] = readInt(data, 4, 2) & 0xFFFF;
			this.pageEntries[slot] = new int[pageEntryCounts[slot]][2];
			for (int i = 0; i < pageEntryCounts[slot]; i++) {
				this.pageEntries[slot][i][0] = readInt(data, i * 8 + 6, 4);
				this.pageEntries[slot][i][1] = readInt(data, i * 8 + 6 + 4, 4);
			}
			System.arraycopy(data, pageEntryCounts[slot] * 8 + 6, pageData[slot], 0, data.length - (pageEntryCounts[slot] * 8 + 6));
			success = true;
		}
		return success;
	}

	/**
	 * Both names go through getSavePath, so the rename happens in the app files directory with the
	 * suffix CommonUtils.appendSuffix adds.
	 */
	public final boolean renameSave(String oldName, String newName) {
		String oldPath = getSavePath(oldName);
		String newPath = getSavePath(newName);
		return renameFile(oldPath, newPath);
	}

	public final boolean saveData(String fileName, byte[] data) {
		FileOutputStream fos = null;
		boolean success = false;
		try {
			// MODE_PRIVATE replaces any existing file in the app files directory, the same
			// directory getFilePath resolves, so loadData reads it back.
			fos = this.context.openFileOutput(fileName + ".sav", Context.MODE_PRIVATE);
			fos.write(data);
			fos.flush();
			fos.getFD().sync();
			success = true;
		} catch (Exception e) {
			success = false;
		} finally {
			CommonUtils.closeQuietly(fos);
		}
		return success;
	}

	/** Only a missing file is re-created (zero-filled) when initOnFail is set */
	public final boolean loadData(String fileName, byte[] output, boolean initOnFail) {
		// Reads the whole file into output in 1024-byte chunks; a file longer than output fails
		// with an exception and returns false, and a shorter one leaves the rest of output as it
		// was.
		FileInputStream fis = null;
		boolean success = false;
		boolean notFound = false;
		byte[] buf = new byte[1024];
		try {
			String path = getFilePath(fileName + ".sav");
			fis = new FileInputStream(path);
			int readCount = 0;
			int pos = 0;
			while (true) {
				readCount = fis.read(buf);
				if (readCount <= 0) {
					break;
				}
				System.arraycopy(buf, 0, output, pos, readCount);
				pos += readCount;
			}
			success = true;
		} catch (FileNotFoundException e) {
			success = false;
			notFound = true;
		} catch (Exception e) {
			success = false;
		} finally {
			CommonUtils.closeQuietly(fis);
		}
		// A missing file with initOnFail set zeroes the whole buffer and writes it back, so the
		// result is then that of saveData.
		if (notFound && initOnFail) {
			Arrays.fill(output, (byte) 0);
			success = saveData(fileName, output);
		}
		return success;
	}

	/**
	 * Deletes every plain file in the external cache directory whose name contains neither
	 * keywords[0] nor keywords[1], so the keywords name the files to keep; the array needs at
	 * least two entries, and an empty keyword matches nothing.
	 */
	public final boolean deleteCacheFilesMatching(String[] keywords) {
		boolean success = true;
		String cacheDirPath = getExternalCacheDirPath();
		if (cacheDirPath == null) {
			success = false;
		} else {
			File cacheDir = new File(cacheDirPath);
			if (!cacheDir.isDirectory()) {
				success = false;
			} else {
				File[] files = cacheDir.listFiles();
				for (File file : files) {
					boolean match = true;
					int m = 0;
					while (m < 2) {
						if (!CommonUtils.isEmpty(keywords[m]) && file.getName().contains(keywords[m])) {
							match = false;
							m = 2;
						} else {
							m++;
						}
					}
					if (match && file.isFile()) {
						file.delete();
					}
				}
			}
		}
		return success;
	}

	/**
	 * A name without a dot gets ".evt" when it starts with "evt" and ".bin" otherwise, so "evt012"
	 * becomes "evt012.evt" and "map" becomes "map.bin".
	 */
	public final byte[] loadFile(String name) {
		String fileName = name;
		if (!fileName.contains(".")) {
			if (fileName.startsWith("evt")) {
				fileName += ".evt";
			} else {
				fileName += ".bin";
			}
		}
		return loadAssetBytes(fileName);
	}

	/**
	 * Takes the first free pool node from index 1 up, so index 0 is never handed out; returns -1
	 * when all poolSize nodes are in use.
	 */
	public final int linkTexture(CachedBitmap bt) {
		int idx = 1;
		while (idx < poolSize) {
			if (nodePool[idx].entry == null) {
				break;
			}
			idx++;
		}
		int result;
		if (idx >= poolSize) {
			result = -1;
		} else {
			result = idx;
			// Splices the node in between tail and its old next neighbour, so newer entries sit
			// nearer tail.
			tail.next.prev = nodePool[idx];
			nodePool[idx].next = tail.next;
			nodePool[idx].prev = tail;
			tail.next = nodePool[idx];
			nodePool[idx].entry = bt;
		}
		return result;
	}

	/**
	 * Frees each GL handle but keeps the entries linked and their textureName values unchanged, so
	 * updateTextures can rebuild them later.
	 */
	protected final void releaseAllTextures() {
		CacheNode current = head.prev;
		while (current != tail) {
			if (current.entry.textureName != 0) {
				int[] handles = new int[1];
				handles[0] = current.entry.textureName;
				gl.glDeleteTextures(1, handles, 0);
			}
			current = current.prev;
		}
	}

	/**
	 * Frees the slot without setting click, drag or swipe flags.
	 */
	protected final void cancelTouch(int touchIndex) {
		if (this.touchIds[touchIndex] >= 0) {
			this.touchLog = this.touchLog + " Cancel";
			this.touchIds[touchIndex] = -1;
			this.touchDownTime[touchIndex] = 0L;
		}
	}

	protected final void moveTouch(int touchIndex, int x, int y) {
		if (this.touchIds[touchIndex] >= 0) {
			this.touchLog = this.touchLog + " Moved";
			this.prevX[touchIndex] = this.currentX[touchIndex];
			this.prevY[touchIndex] = this.currentY[touchIndex];
			this.currentX[touchIndex] = x;
			this.currentY[touchIndex] = y;
			// Adds only the step since the last position, keeping the totals equal to current
			// minus start.
			this.totalDeltaX[touchIndex] += this.currentX[touchIndex] - this.prevX[touchIndex];
			this.totalDeltaY[touchIndex] += this.currentY[touchIndex] - this.prevY[touchIndex];
		}
	}

	/**
	 * Writes to row recordCount of the 256-row table; the query methods log type 0 for
	 * current-position checks, 1 for click checks and 3 for start-position checks.
	 */
	public final void recordEvent(int eventType, int p1, int p2, int p3, int p4) {
		pendingEvents[recordCount][0] = eventType;
		pendingEvents[recordCount][1] = p1;
		pendingEvents[recordCount][2] = p2;
		pendingEvents[recordCount][3] = p3;
		pendingEvents[recordCount][4] = p4;
		recordCount++;
	}

	/** Draw lines split by %r; text between %R pairs is drawn small above the base text */
	public final void drawWrappedText(GlCanvas canvas, String text, int x, int y, int lineHeight, int flags) {
		// Only lines with text are drawn and move y down by lineHeight, unlike drawText, which
		// moves y for empty lines too.
		if (text == null) {
			return;
		}
		String[] lines = text.split("%r");
		int baseSize = canvas.textSize;
		int subSize = baseSize / 2;
		int i = 0;
		while (i < lines.length) {
			if (lines[i] != null && !lines[i].equals("")) {
				canvas.setTextSize(baseSize);
				String[] runs = segmentText;
				int[] offsets = segmentOffsets;
				// Even parts make up the base text and odd parts are small annotations; for
				// "AB%Rxy%RCD" the base is "ABCD", the only annotation is "xy" and offsets hold
				// the widths of "AB" and "ABCD".
				String[] parts = lines[i].split("%R");
				StringBuffer sb = new StringBuffer();
				int runCount = 0;
				int offsetCount = 0;
				for (int p = 0; p < parts.length; p++) {
					if (p % 2 == 0) {
						sb.append(parts[p]);
						offsets[offsetCount] = canvas.measureTextAtCurrentSize(sb.toString());
						offsetCount++;
					} else {
						runs[runCount] = parts[p];
						runCount++;
					}
				}
				if (runCount < runs.length) {
					runs[runCount] = null;
				}
				if (offsetCount < offsets.length) {
					offsets[offsetCount] = -1;
				}
				String baseText = sb.toString();
				canvas.drawText(baseText, (float) x, (float) y, flags);
				int j = 0;
				while (j < segmentText.length) {
					if (segmentText[j] == null) {
						break;
					}
					canvas.setTextSize(baseSize);
					// An annotation is normally shifted left by half of one reference glyph at
					// base size; one that contains a space gets no shift.
					int shiftX = -canvas.measureTextAtCurrentSize("あ") / 2;
					if (segmentText[j].contains(" ")) {
						shiftX = 0;
					}
					int shiftY = 0;
					// The same alignment flags that placed the base text shift each annotation,
					// using the base text width and height.
					if ((flags & canvas.FLAG_RIGHT) != 0) {
						shiftX -= canvas.measureTextAtCurrentSize(baseText);
					}
					if ((flags & canvas.FLAG_CENTER_X) != 0) {
						shiftX -= canvas.measureTextAtCurrentSize(baseText) / 2;
					}
					if ((flags & canvas.FLAG_BOTTOM) != 0) {
						shiftY = 0 - canvas.getTextHeight();
					}
					if ((flags & canvas.FLAG_CENTER_Y) != 0) {
						shiftY -= canvas.getTextHeight() / 2;
					}
					canvas.setTextSize(subSize);
					// Annotation j is drawn at half size, centered on the end of the j-th base
					// piece and bottom-aligned at the base y.
					int tx = shiftX + (segmentOffsets[j] + x);
					int ty = shiftY + y;
					canvas.drawText(segmentText[j], (float) tx, (float) ty, canvas.FLAG_CENTER_X | canvas.FLAG_BOTTOM);
					j++;
				}
				y += lineHeight;
			}
			i++;
		}
	}

	/**
	 * Hit-tests the released click point of each slot with clickPending set, inclusive of the
	 * edges; the first hit stores its slot in activeSlot.
	 */
	public final boolean hasClickInArea(int x, int y, int w, int h) {
		boolean result = false;
		if (this.logEvents) {
			this.recordEvent(1, x, y, w, h);
		}
		if (this.touchEnabled) {
			for (int i = 0; i < 5; i++) {
				boolean hit = false;
				if (!this.touchEnabled) {
					hit = false;
				} else if (!this.clickPending[i]) {
					hit = false;
				} else {
					// Each tested click adds its point and the rectangle to touchLog, and a hit
					// adds a marker as well.
					this.touchLog += "？" + this.clickX[i] + "," + this.clickY[i] + "(" + x + "," + y + "," + w + "," + h + ")";
					if (this.clickX[i] < x) {
						hit = false;
					} else if (this.clickX[i] > x + w) {
						hit = false;
					} else if (this.clickY[i] < y) {
						hit = false;
					} else if (this.clickY[i] > y + h) {
						hit = false;
					} else {
						this.activeSlot = i;
						this.touchLog += "！！！";
						hit = true;
					}
				}
				if (hit) {
					result = true;
					i = 5;
				}
			}
		}
		return result;
	}

	public final byte[] loadAssetBytes(String path) {
		byte[] result = null;
		InputStream input = null;
		try {
			AssetManager assets = context.getAssets();
			input = assets.open(path);
			// The buffer is sized from available() and filled by one read; an empty or missing
			// asset gives null.
			int avail = input.available();
			if (avail > 0) {
				result = new byte[avail];
				input.read(result);
			} else {
				result = null;
			}
		} catch (IOException e) {
			result = null;
		} finally {
			closeQuietly(input);
		}
		return result;
	}

	/**
	 * Keeps a private copy of the encoded bytes instead of the bitmap, so updateTextures can
	 * decode and upload the image again.
	 */
	public final CachedBitmap createTextureFromBytes(byte[] data, int offset, int length) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		CachedBitmap bt = new CachedBitmap();
		bt.copyBitmap(bitmap);
		bitmap.recycle();
		bt.key = "create from buffer size = " + length;
		bt.textureName = uploadTexture(bt.bitmap);
		bt.resourceId = 0;
		bt.bitmap.recycle();
		bt.bitmap = null;
		bt.data = new byte[length];
		System.arraycopy(data, offset, bt.data, 0, length);
		bt.nodeIndex = linkTexture(bt);
		return bt;
	}

	/**
	 * Links the two sentinels straight to each other, leaving the list empty, and allocates every
	 * pool node; this must run before any texture is linked, and again if poolSize changes.
	 */
	protected final void initNodes() {
		head = new CacheNode();
		tail = new CacheNode();
		head.prev = tail;
		head.next = null;
		tail.prev = null;
		tail.next = head;
		nodePool = new CacheNode[poolSize];
		for (int i = 0; i < poolSize; i++) {
			nodePool[i] = new CacheNode();
		}
	}

	/**
	 * Like checkTouchSlots but tests where each active touch started rather than where it is now,
	 * and skips ignoredSlot.
	 */
	public final boolean touchStartedInRect(int x, int y, int w, int h) {
		if (this.logEvents) {
			this.recordEvent(3, x, y, w, h);
		}
		if (this.touchEnabled) {
			for (int i = 0; i < 5; i++) {
				boolean hit = false;
				if (!this.touchEnabled) {
					hit = false;
				} else if (i < 0 || i >= 5) {
					hit = false;
				} else if (this.touchDownTime[i] == 0L) {
					hit = false;
				} else if (this.startX[i] < x) {
					hit = false;
				} else if (this.startX[i] > x + w) {
					hit = false;
				} else if (this.startY[i] < y) {
					hit = false;
				} else if (this.startY[i] > y + h) {
					hit = false;
				} else {
					this.activeSlot = i;
					hit = true;
				}
				if (hit && i != ignoredSlot) {
					this.activeSlot = i;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Existence is tested by opening the asset and closing it again.
	 */
	public final boolean assetExists(String name) {
		boolean exists = true;
		InputStream input = null;
		try {
			AssetManager assets = context.getAssets();
			input = assets.open(name);
		} catch (IOException e) {
			exists = false;
		} finally {
			closeQuietly(input);
		}
		return exists;
	}

	public final boolean hasPendingClick() {
		boolean result = false;
		if (this.touchEnabled) {
			for (int i = 0; i < 5; i++) {
				if (this.clickPending[i]) {
					this.activeSlot = i;
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns at the first slot whose current position is inside the rectangle; a disabled touch
	 * gives false through isTouchInRect.
	 */
	public final boolean checkTouchSlots(int x, int y, int w, int h) {
		boolean result = false;
		if (this.logEvents) {
			this.recordEvent(0, x, y, w, h);
		}
		for (int i = 0; i < 5; i++) {
			if (this.isTouchInRect(i, x, y, w, h)) {
				this.activeSlot = i;
				return true;
			}
		}
		return result;
	}

	public final boolean hasActiveTouch() {
		if (this.touchEnabled) {
			for (int i = 0; i < 5; i++) {
				if (this.touchDownTime[i] != 0L) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A touch inside the rectangle counts only in its first 200 ms; otherwise this falls back to a
	 * pending click inside it.
	 */
	public final boolean isTouchInAreaOrClick(int x, int y, int w, int h) {
		if (this.logEvents) {
			this.recordEvent(0, x, y, w, h);
		}
		for (int i = 0; i < 5; i++) {
			if (this.isTouchInRect(i, x, y, w, h) && System.currentTimeMillis() - this.touchDownTime[i] <= 200L) {
				this.activeSlot = i;
				return true;
			}
		}
		return this.hasClickInArea(x, y, w, h);
	}

	public final boolean fileExistsInFiles(String fileName) {
		String path = getFilePath(fileName);
		return new File(path).exists();
	}

	/** Returns 2 for a click in the area, 1 for a held touch in it, else 0 */
	public final int touchAreaState(int x, int y, int w, int h) {
		// A pending click in the area wins over a held touch.
		int result = 0;
		if (this.logEvents) {
			this.recordEvent(0, x, y, w, h);
		}
		if (this.touchEnabled) {
			if (this.hasClickInArea(x, y, w, h)) {
				return 2;
			}
			for (int i = 0; i < 5; i++) {
				if (this.touchDownTime[i] != 0L && this.currentX[i] >= x && this.currentX[i] <= x + w && this.currentY[i] >= y && this.currentY[i] <= y + h) {
					this.activeSlot = i;
					result = 1;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Stores the first two active slots in index order; fewer than two active slots gives false.
	 */
	public final boolean hasTwoTouches() {
		int count = 0;
		for (int i = 0; i < 5; i++) {
			if (this.touchDownTime[i] != 0L) {
				if (count == 2) {
					break;
				}
				this.twoFingerSlots[count] = i;
				count++;
			}
		}
		if (count < 2) {
			return false;
		}
		if (this.touchDownTime[this.twoFingerSlots[0]] == 0L) {
			return false;
		}
		if (this.touchDownTime[this.twoFingerSlots[1]] == 0L) {
			return false;
		}
		return true;
	}

	/** Read a file from the app files directory; returns null if missing or empty */
	public final byte[] loadFromSd(String fileName) {
		// Reads from the app files directory; the buffer is sized by available(), and a missing or
		// empty file gives null.
		byte[] data = null;
		FileInputStream fis = null;
		try {
			String path = getFilePath(fileName);
			if (!fileExists(path)) {
				new StringBuilder("!loadBufferFromSd:").append(path).append(", notfound");
			} else {
				fis = new FileInputStream(path);
				BufferedInputStream bis = new BufferedInputStream(fis);
				int avail = fis.available();
				if (avail <= 0) {
					new StringBuilder("!loadBufferFromSd:").append(path).append(", empty file");
				} else {
					new StringBuilder("loadBufferFromSd:").append(path).append(", found");
					data = new byte[avail];
					bis.read(data);
				}
			}
		} catch (Exception e) {
			new StringBuilder().append(e.toString());
		} finally {
			closeQuietly(fis);
		}
		return data;
	}

	/**
	 * Returns "" when the package lookup throws.
	 */
	public final String getVersionName() {
		String ver = "";
		try {
			Context ctx = context;
			PackageManager pm = ctx.getPackageManager();
			PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
			ver = info.versionName;
		} catch (Exception e) {
		}
		return ver;
	}

	/** Create texture by drawable resource name */
	public final CachedBitmap createTextureFromResource(String name) {
		// Looks up the drawable id by name in this package; null comes back when the resource does
		// not decode, and otherwise the entry is linked into the texture list.
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		CachedBitmap bt = new CachedBitmap();
		if (!loadResourceInto(bt, id)) {
			return null;
		}
		bt.nodeIndex = linkTexture(bt);
		return bt;
	}

	public final String getFilePath(String fileName) {
		File filesDir = context.getFilesDir();
		return filesDir.getAbsolutePath() + "/" + fileName;
	}

	public final String getSavePath(String fileName) {
		String path = getFilePath(fileName);
		// The save name's path passes through CommonUtils.appendSuffix with ".png".
		path = CommonUtils.appendSuffix(path, ".png");
		return path;
	}
}
