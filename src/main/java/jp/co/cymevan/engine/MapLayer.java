/*
 * Loads a packed binary map into the MapData tables and draws the current frame and step as cells
 * cut from a single texture. loadMap fills the tables in file order. drawScaled resolves a run
 * value to a tile record, walks that record's cells and draws each chunk rectangle with its flip
 * bits. advanceFrame and setFrameStep move the step within the frame length, and the coordinate
 * getters read the current tile record through lookupValue. Only lookupValue tolerates missing
 * tables, so loadMap has to run before drawing or stepping.
 */
package jp.co.cymevan.engine;

/**
 * A sprite drawn from a loaded binary map. Frames index runValues, runValues index tileInfo, and
 * tileInfo indexes cellData and chunkTable.
 */
public final class MapLayer extends Sprite {

	public String mapFile = "";
	public int mapEntry = 0;
	public String textureFile = "";
	public int textureEntry = 0;

	/**
	 * This object lasts as long as the sprite: reset and clear null its tables but leave its scale
	 * in place.
	 */
	public MapData mapData = new MapData();
	public long startTime;


	//マップ用の各座標計算
	private int lookupValue(int frameNo, int step, int block, int offset) {
		// A negative index or a missing or empty table reads as 0, so the coordinate getters are
		// usable before loading and after reset or clear.
		if(frameNo < 0 || mapData.frameTable == null || mapData.runValues == null || mapData.frameTable.length == 0 || mapData.runValues.length == 0)return 0;
		// tileInfo holds 10 shorts per entry and frameTable holds 6 per frame. For example, a run
		// value of 3 with block=0 and offset=2 reads tileInfo[32], scaled by the sprite scale.
		return (int)(mapData.tileInfo[(mapData.runValues[step+mapData.frameTable[frameNo*6]]*10) + (block*4)+offset] * scale);
	}

	public MapLayer(TouchManager touchManager) {
		super(touchManager);
		releaseTextures();
		// There is exactly one texture slot, because drawScaled reads every chunk from
		// textures[0].
		textureCount = 1;
		textures = new CachedBitmap[1];
		startTime = System.currentTimeMillis();
	}

	//マップデータ内の変数を消す。
	private static void resetMap(MapLayer mapLayer) {
		// Returns the map to the unloaded state. scale is not touched, so it still applies to the
		// next loadMap.
		MapData mapData = mapLayer.mapData;
		mapData.chunkTable = null;
		mapData.rawBytes = null;
		mapData.tileInfo = null;
		mapData.cellData = null;
		mapData.frameTable = null;
		mapData.runValues = null;
		mapData.patchCount = 0;
		mapData.chunkCount = 0;
		mapData.cellCount = 0;
		mapData.infoCount = 0;
		mapData.frameCount = 0;
		mapData.runCount = 0;
		mapData.frameLength = null;
		mapData.flipped = false;
	}

	//フレーム設定用
	public final int setFrameStep(int step) {
		// Returns the wrapped step. It returns 0 when there are no frame lengths, with frameStep
		// set to 0, and also when the current frame's length is 0, with frameStep left unchanged.
		int wrapped = 0;
		if(mapData.frameLength.length <= 0) {
			frameStep = 0;
		} else {
			if(mapData.frameLength[frame] != 0) {
				// Wraps the step into the frame length. For example, step=7 with length 5 gives
				// step 2.
				frameStep = (wrapped = step % mapData.frameLength[frame]);
			}
		}
		return wrapped;
	}


	public final void reset() {
		resetMap(this);
		super.reset();
	}

	//フレーム描画時要求
	public final void drawFrame(GlCanvas canvas, int x, int y) {
		if(enabled && !loaded) {
			// A negative step is clamped because it is added to the frame's start offset when
			// indexing runValues.
			if(frameStep < 0) frameStep = 0;
			drawScaled(canvas, x, y, 1);
		}
	}

	//スケーリング対応描画
	public final void drawScaled(GlCanvas canvas, int x, int y, float scale){
		CachedBitmap bitmap = textures[0];
		float fx = (float)x;
		float fy = (float)y;
		MapData mapData1 = mapData;
		int record = frame;
		int step = frameStep;
		if((mapData1.runValues.length == 0) || (mapData1.frameTable.length == 0)) {
			lastDrawX = (int) fx;
			lastDrawY = (int) fy;
			return;
		}
		// Slot 0 of a frame's six-short row is its start offset in runValues, and the step is
		// added to it.
		record = mapData1.runValues[mapData1.frameTable[record*6]+step];
		int firstCell = mapData1.tileInfo[record*10];
		// The record's first two shorts are the first cell and the cell count. For example, 12 and
		// 3 draw cells 12, 13 and 14.
		for(int cell = firstCell; cell < mapData1.tileInfo[record*10+1]+firstCell; cell++){
			// cellData holds four shorts per cell: chunk index, x, y and flip bits. chunkTable
			// holds four per chunk: source x, y, width and height.
			int chunkPos = mapData1.cellData[cell*4] * 4;
			int cellBits = mapData1.cellData[cell*4+3];
			int drawFlags = 0;
			// The map's flipped flag adds FLAG_EXPAND (0x20), which GlCanvas draws as slightly widened
			// bounds. Cell bits 1 and 2 add the horizontal and vertical flips.
			if(mapData1.flipped) {
				drawFlags |= canvas.FLAG_EXPAND;
			}
			if ((cellBits & 1) != 0) {
				drawFlags |= canvas.FLAG_FLIP_X;
			}
			if ((cellBits & 2) != 0) {
				drawFlags |= canvas.FLAG_FLIP_Y;
			}
			short srcX = mapData1.chunkTable[chunkPos];
			short srcY = mapData1.chunkTable[chunkPos+1];
			short srcW = mapData1.chunkTable[chunkPos+2];
			short srcH = mapData1.chunkTable[chunkPos+3];
			float dstX = mapData1.cellData[cell*4+1] + fx;
			float dstY = mapData1.cellData[cell*4+2] + fy;
			// A flipped cell is moved back by its width or height. For example, x=40 with width 16
			// gives 24 plus the draw x.
			if((cellBits & 1) != 0){
				dstX -= mapData1.chunkTable[chunkPos+2];
			}
			if((cellBits & 2) != 0){
				dstY -= mapData1.chunkTable[chunkPos+3];
			}
			if(scale == 1) {
				canvas.drawSpriteFrameSized(bitmap, srcX, srcY, srcW, srcH, dstX, dstY, drawFlags);
			} else {
				//描画位置を基準に拡大縮小
				float scaledX = (dstX - fx) * scale + fx;
				float scaledY = fy + (dstY - fy) * scale;
				if((drawFlags & canvas.FLAG_RIGHT) != 0){
					scaledX -= srcW * scale;
				}
				if((drawFlags & canvas.FLAG_BOTTOM) != 0){
					scaledY -= srcH * scale;
				}
				if((drawFlags & canvas.FLAG_CENTER_X) != 0){
					scaledX -= srcW * scale / 2.0F;
				}
				if((drawFlags & canvas.FLAG_CENTER_Y) != 0){
					scaledY -= srcH * scale / 2.0F;
				}
				canvas.drawSpriteFrame(bitmap, srcX, srcY, srcW, srcH, scaledX, scaledY, (srcW * scale), (srcH * scale), drawFlags & 0xfffffff0);
			}
		}
		lastDrawX = (int) fx;
		lastDrawY = (int) fy;
	}

	protected final boolean setFrame(int frame, boolean mirrored, int priority) {
		// Frame numbers outside 0 to frameCount-1 are refused, which keeps the later frameLength
		// and frameTable lookups in range.
		return frame < mapData.frameCount && frame >= 0 ? super.setFrame(frame, mirrored, priority) : false;
	}

	//バイナリデータ読み込み
	public final boolean loadMap(byte[] data, int pos) {
		// There are no bounds checks. Short or inconsistent data throws
		// ArrayIndexOutOfBoundsException partway through, leaving the tables partly filled;
		// otherwise the method returns true.
		resetMap(this);
		MapData mapData1 = mapData;
		int count = 0;
		count = (mapData1.chunkCount = (short)(data[pos] & 0xff));
		pos++;
		mapData1.chunkTable = new short[count*4];
		for(int k = 0; k < count*4; k++){
			mapData1.chunkTable[k] = (short)MapData.readBigEndian(data, pos, 1);
			pos++;
		}
		count = (mapData1.patchCount = (short)(data[pos] & 0xff));
		pos++;
		// Chunk values are stored as single bytes. Each patch triple of chunk, field and high byte
		// ORs a high byte in, so a low byte 0x20 patched with 1 becomes 288.
		for(int n = 0; n < count; n++){
			int chunk = MapData.readBigEndian(data, pos, 1);
			pos++;
			int part = MapData.readBigEndian(data, pos, 1);
			pos++;
			mapData1.chunkTable[part+chunk*4] |= MapData.readBigEndian(data, pos, 1) << 8;
			pos++;
		}
		for(int k = 0; k < (mapData1.chunkCount & 0xff)*4; k++){
			mapData1.chunkTable[k] *= mapData1.scale;
		}
		count = (mapData1.infoCount = (short)(data[pos] & 0xff));
		pos++;
		mapData1.tileInfo = new short[count*10];
		// Each tile record is 17 bytes: a two-byte first cell, a signed one-byte cell count and
		// eight two-byte fields.
		for(int n = 0; n < mapData1.infoCount; n++){
			mapData1.tileInfo[n*10] =  (short)MapData.readBigEndian(data, pos, 2);
			pos += 2;
			mapData1.tileInfo[n*10+1] = data[pos];
			pos++;
			for(int field = 2; field <= 9; field++){
				mapData1.tileInfo[n*10+field] = (short)MapData.readBigEndian(data, pos, 2);
				pos += 2;
			}
		}
		count = (short)MapData.readBigEndian(data, pos, 2);
		mapData1.cellCount = (short)count;
		pos += 2;
		mapData1.cellData = new short[count*4];
		// Each cell is 6 bytes. x and y are cast to short so they read as signed: 0xFF 0xF6 gives
		// -10 before scaling.
		for(int c = 0; c < count; c++){
			mapData1.cellData[c*4] = data[pos];
			pos++;
			mapData1.cellData[c*4+1] = (short) ((int)((short)MapData.readBigEndian(data, pos, 2) * mapData1.scale));
			pos += 2;
			mapData1.cellData[c*4+2] = (short) ((int)((short)MapData.readBigEndian(data, pos, 2) * mapData1.scale));
			pos += 2;
			mapData1.cellData[c*4+3] = data[pos];
			pos++;
		}
		mapData1.frameCount = (short)(data[pos] & 0xff);
		pos++;
		mapData1.frameTable = new short[mapData1.frameCount*6];
		// Each frame takes 5 bytes: a two-byte run start, an unsigned length byte and two signed
		// bytes. Slots 4 and 5 of the row stay 0.
		for(int f = 0; f < mapData1.frameCount; f++){
			mapData1.frameTable[f*6] = (short)MapData.readBigEndian(data, pos, 2);
			pos += 2;
			mapData1.frameTable[f*6+1] = data[pos];
			mapData1.frameTable[f*6+1] = (short)(mapData1.frameTable[f*6+1] & 0xff);
			pos++;
			mapData1.frameTable[f*6+2] = data[pos];
			pos++;
			mapData1.frameTable[f*6+3] = data[pos];
			pos++;
		}
		mapData1.runCount = (short)MapData.readBigEndian(data, pos, 2);
		pos += 2;
		mapData1.runValues = new short[mapData1.runCount];
		// Runs are value/count byte pairs expanded into runValues. The counts must add up exactly
		// to runCount, or the array index overflows.
		for(int run = 0; run < mapData1.runCount;){
			int value = MapData.readBigEndian(data, pos, 1);
			pos++;
			int repeat = MapData.readBigEndian(data, pos, 1);
			pos++;
			for(int r = 0; r < repeat; r++){
				mapData1.runValues[run] = (short) value;
				run++;
			}
		}
		mapData1.frameLength = new short[mapData1.frameCount];
		for(int f = 0; f < mapData1.frameCount; f++){
			mapData1.frameLength[f] = mapData1.frameTable[f*6+1];
		}
		return true;
	}

	//読み取り用各種
	public final int readFlag(int frameNo) {
		// readFlag and readAttr read step 0 of whatever frame is passed in. The base and span
		// getters read the current frame and step.
		return lookupValue(frameNo, 0, 0, 2);
	}
	public final void clear() {
		resetMap(this);
		super.clear();
	}
	public final int getCount() {
		int count = 0;
		if(mapData != null){
			count = mapData.frameCount;
		}
		return count;
	}
	public final int readAttr(int frameNo) {
		return lookupValue(frameNo, 0, 0, 3);
	}
	/**
	 * A span is the gap between paired fields: field 2 at 10 and field 4 at 42 give 32. getSpanB
	 * pairs fields 3 and 5.
	 */
	public final int getSpanA() {
		return lookupValue(frame, frameStep, 0, 4) - readBaseA();
	}
	/**
	 * Each block moves 4 fields along, so block 1 reads field 9.
	 */
	public final int readCell(int block) {
		return lookupValue(frame, frameStep, block, 5);
	}
	public final int getSpanB() {
		return readCell(0) - readBaseB();
	}
	//マップのフレーム更新
	public final void advanceFrame(int step) {
		// This calls Sprite's updatePosition, not the override below, so there is no recursion.
		super.updatePosition();
		if(0 < step){
			frameStep = step;
		}else{
			frameStep++;
		}
		// Past the frame's end, a hidden sprite is switched off, a nonzero unmirrored frame drops
		// its priority and reapplies its pose, and any other frame loops to step 0. For example,
		// with length 4, stepping on from 3 reaches 4 and ends the frame.
		if(mapData.frameLength[frame] <= frameStep){
			if(hidden){
				active = false;
				enabled = false;
			}else if(frame != 0 && !mirrored){

				priority = -1;
				setPose(pose);
			}else{
				frameStep = 0;
			}
		}
	}
	//Aの座標
	private int readBaseA() {
		return lookupValue(frame, frameStep, 0, 2);
	}
	//Bの座標
	private int readBaseB() {
		return lookupValue(frame, frameStep, 0, 3);
	}
	public final int getBaseA() {
		return readBaseA();
	}
	public final int getBaseB() {
		return readBaseB();
	}
	//フレームを1つ進める
	public final void updatePosition() {
		advanceFrame(-1);
	}

}
