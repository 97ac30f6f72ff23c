package jp.co.cymevan.engine;

/**
 * A sprite drawn from a loaded binary map. Frames index runLengths, runLengths index tileInfo, and
 * tileInfo indexes cellData and chunkTable.
 */
public final class MapLayer extends Sprite {

	public String prefix = "";
	public int prefixMode = 0;
	public String suffix = "";
	public int suffixMode = 0;

	public MapData mapData = new MapData();
	public long startTime;


	//マップ用の各座標計算
	private int lookupValue(int i, int j, int k, int l) {
		// A negative index or a missing or empty table reads as 0, so the coordinate getters are
		// usable before loading and after reset or clear.
		if(i < 0 || mapData.frameTable == null || mapData.runLengths == null || mapData.frameTable.length == 0 || mapData.runLengths.length == 0)return 0;
		// tileInfo holds 10 shorts per entry and frameTable holds 6 per frame. For example, a run
		// value of 3 with k=0 and l=2 reads tileInfo[32], scaled by the sprite scale.
		return (int)(mapData.tileInfo[(mapData.runLengths[j+mapData.frameTable[i*6]]*10) + (k*4)+l] * scale);
	}

	public MapLayer(TouchManager touchManager) {
		super(touchManager);
		releaseTextures();
		// The map draws from exactly one texture, slot 0.
		textureCount = 1;
		textures = new CachedBitmap[1];
		startTime = System.currentTimeMillis();
	}

	//マップデータ内の変数を消す。
	private static void resetMap(MapLayer mapLayer) {
		MapData mapData = mapLayer.mapData;
		mapData.chunkTable = null;
		mapData.rawBytes = null;
		mapData.tileInfo = null;
		mapData.cellData = null;
		mapData.frameTable = null;
		mapData.runLengths = null;
		mapData.tableCount = 0;
		mapData.chunkSize = 0;
		mapData.cellCount = 0;
		mapData.infoCount = 0;
		mapData.frameCount = 0;
		mapData.runCount = 0;
		mapData.frameLength = null;
		mapData.flipped = false;
	}

	//フレーム設定用
	public final int setFrameStep(int f) {
		int temp = 0;
		// With no frames loaded the step resets to 0. A frame of length 0 leaves the step
		// unchanged, and the method returns 0 in both cases.
		if(mapData.frameLength.length <= 0) {
			frameStep = 0;
		} else {
			if(mapData.frameLength[frame] != 0) {
				// Wraps the step into the frame length. For example, f=7 with length 5 gives step
				// 2.
				frameStep = (temp = f % mapData.frameLength[frame]);
			}
		}
		return temp;
	}


	public final void reset() {
		resetMap(this);
		super.reset();
	}

	//フレーム描画時要求
	public final void drawFrame(GlCanvas canvas, int x, int y) {
		if(enabled && !loaded) {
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
		int i = frame;
		int j = frameStep;
		// With no frame data nothing is drawn, but the draw position is still recorded.
		if((mapData1.runLengths.length == 0) || (mapData1.frameTable.length == 0)) {
			loopCount = (int) fx;
			loopLimit = (int) fy;
			return;
		}
		// The frame's start offset plus the step gives the run entry. That entry's tileInfo record
		// gives the first cell index and the cell count.
		i = mapData1.runLengths[mapData1.frameTable[i*6]+j];
		int l = mapData1.tileInfo[i*10];
		for(int i1 = l; i1 < mapData1.tileInfo[i*10+1]+l; i1++){
			// Each cell has 4 shorts: chunk number, x offset, y offset and flip bits. Each chunk
			// has 4 shorts: source x, y, width and height.
			int j1 = mapData1.cellData[i1*4] * 4;
			int k1 = mapData1.cellData[i1*4+3];
			int l1 = 0;
			// Bit 0x20 mirrors the whole map. Cell bits 1 and 2 add 0x40 and 0x80 for horizontal
			// and vertical flips.
			if(mapData1.flipped) {
				l1 |= 0x20;
			}
			if ((k1 & 1) != 0) {
				l1 |= 0x40;
			}
			if ((k1 & 2) != 0) {
				l1 |= 0x80;
			}
			short f1 = mapData1.chunkTable[j1];
			short f2 = mapData1.chunkTable[j1+1];
			short f3 = mapData1.chunkTable[j1+2];
			short f4 = mapData1.chunkTable[j1+3];
			float f5 = (mapData1.cellData[i1*4+1] + fx) - 0;
			float f6 = (mapData1.cellData[i1*4+2] + fy) - 0;
			// A flipped cell is drawn from its far edge, so its width or height is subtracted to
			// keep it in place.
			if((k1 & 1) != 0){
				f5 -= mapData1.chunkTable[j1+2];
			}
			if((k1 & 2) != 0){
				f6 -= mapData1.chunkTable[j1+3];
			}
			if(scale == 1) {
				canvas.drawSpriteFrameSized(bitmap, f1, f2, f3, f4, f5, f6, l1);
			} else {
				//描画位置を基準に拡大縮小
				float f7 = (f5 - (fx - 0)) * scale + (fx - 0);
				float f8 = (fy - 0) + (f6 - (fy - 0)) * scale;
				if((l1& 4) != 0){
					f7 -= f3 * scale;
				}
				if((l1& 8) != 0){
					f8 -= f4 * scale;
				}
				if((l1 & 1) != 0){
					f7 -= f3 * scale / 2.0F;
				}
				if((l1 & 2) != 0){
					f8 -= f4 * scale / 2.0F;
				}
				// Only the flip bits are passed on. The low four bits are the anchor flags already
				// applied above.
				canvas.drawSpriteFrame(bitmap, f1, f2, f3, f4, f7, f8, (f3 * scale), (f4 * scale), l1 & 0xfffffff0);
			}
		}
		loopCount = (int)(fx - 0);
		loopLimit = (int)(fy - 0);
	}

	protected final boolean setFrame(int i, boolean b, int j) {
		// Frame numbers outside 0..frameCount-1 are rejected without changing the sprite.
		return i < mapData.frameCount && i >= 0 ? super.setFrame(i, b, j) : false;
	}

	//バイナリデータ読み込み
	public final boolean loadMap(byte abyte0[], int i) {
		// Clears old tables first, so a load that throws partway leaves the map empty rather than
		// mixed.
		resetMap(this);
		MapData mapData1 = mapData;
		int j = 0;
		j = (mapData1.chunkSize = (short)(abyte0[i] & 0xff));
		i++;
		mapData1.chunkTable = new short[j*4];
		for(int k = 0; k < j*4; k++){
			mapData1.chunkTable[k] = (short)MapData.readBigEndian(abyte0, i, 1);
			i++;
		}
		j = (mapData1.tableCount = (short)(abyte0[i] & 0xff));
		i++;
		for(int l = 0; l < j; l++){
			int j1 = MapData.readBigEndian(abyte0, i, 1);
			i++;
			int i2 = MapData.readBigEndian(abyte0, i, 1);
			i++;
			// Patch records set the high byte of a chunk entry. They must come before scaling so
			// that the full 16-bit value is scaled.
			mapData1.chunkTable[i2+j1*4] |= MapData.readBigEndian(abyte0, i, 1) << 8;
			i++;
		}
		for(int k1 = 0; k1 < (mapData1.chunkSize & 0xff)*4; k1++){
			mapData1.chunkTable[k1] *= mapData1.scale;
		}
		j = (mapData1.infoCount = (short)(abyte0[i] & 0xff));
		i++;
		mapData1.tileInfo = new short[j*10];
		for(int l1 = 0; l1 < mapData1.infoCount; l1++){
			mapData1.tileInfo[l1*10] =  (short)MapData.readBigEndian(abyte0, i, 2);
			i += 2;
			// The cell count is one signed byte. A value above 127 becomes negative, and the draw
			// loop then draws nothing.
			mapData1.tileInfo[l1*10+1] = abyte0[i];
			i++;
			for(int i3 = 2; i3 <= 9; i3++){
				mapData1.tileInfo[l1*10+i3] = (short)MapData.readBigEndian(abyte0, i, 2);
				i += 2;
			}
		}
		j = (short)MapData.readBigEndian(abyte0, i, 2);
		mapData1.cellCount = (short)j;
		i += 2;
		mapData1.cellData = new short[j*4];
		for(int l2 = 0; l2 < j; l2++){
			mapData1.cellData[l2*4] = abyte0[i];
			i++;
			mapData1.cellData[l2*4+1] = (short) ((int)((short)MapData.readBigEndian(abyte0, i, 2) * mapData1.scale));
			i += 2;
			mapData1.cellData[l2*4+2] = (short) ((int)((short)MapData.readBigEndian(abyte0, i, 2) * mapData1.scale));
			i += 2;
			mapData1.cellData[l2*4+3] = abyte0[i];
			i++;
		}
		mapData1.frameCount = (short)(abyte0[i] & 0xff);
		i++;
		mapData1.frameTable = new short[mapData1.frameCount*6];
		for(int j3 = 0; j3 < mapData1.frameCount; j3++){
			mapData1.frameTable[j3*6] = (short)MapData.readBigEndian(abyte0, i, 2);
			i += 2;
			mapData1.frameTable[j3*6+1] = abyte0[i];
			// The frame length is read unsigned (0..255). The other frame bytes stay signed.
			mapData1.frameTable[j3*6+1] = (short)(mapData1.frameTable[j3*6+1] & 0xff);
			i++;
			mapData1.frameTable[j3*6+2] = abyte0[i];
			i++;
			mapData1.frameTable[j3*6+3] = abyte0[i];
			i++;
		}
		mapData1.runCount = (short)MapData.readBigEndian(abyte0, i, 2);
		i += 2;
		mapData1.runLengths = new short[mapData1.runCount];
		// Runs are value/count byte pairs expanded into runLengths. The counts must add up exactly
		// to runCount, or the array index overflows.
		for(int k3 = 0; k3 < mapData1.runCount;){
			int l3 = MapData.readBigEndian(abyte0, i, 1);
			i++;
			int i4 = MapData.readBigEndian(abyte0, i, 1);
			i++;
			for(int j4 = 0; j4 < i4; j4++){
				mapData1.runLengths[k3] = (short) l3;
				k3++;
			}
		}
		mapData1.frameLength = new short[mapData1.frameCount];
		for(int l4 = 0; l4 < mapData1.frameCount; l4++){
			mapData1.frameLength[l4] = mapData1.frameTable[l4*6+1];
		}
		return true;
	}

	//読み取り用各種
	public final int readFlag(int i) {
		return lookupValue(i, 0, 0, 2);
	}
	public final void clear() {
		resetMap(this);
		super.clear();
	}
	public final int getCount() {
		int i = 0;
		if(mapData != null){
			i = mapData.frameCount;
		}
		return i;
	}
	public final int readAttr(int i) {
		return lookupValue(i, 0, 0, 3);
	}
	public final int getSpanA() {
		return lookupValue(frame, frameStep, 0, 4) - readBaseA();
	}
	public final int readCell(int i) {
		return lookupValue(frame, frameStep, i, 5);
	}
	public final int getSpanB() {
		return readCell(0) - readBaseB();
	}
	//マップのフレーム更新
	public final void advanceFrame(int i) {
		super.updatePosition();
		if(0 < i){
			frameStep = i;
		}else{
			frameStep++;
		}
		// At the end of a frame, a hidden sprite switches off. A non-zero frame that is not
		// mirrored re-applies its pose. Otherwise the frame loops to step 0.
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
