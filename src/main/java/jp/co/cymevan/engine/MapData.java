package jp.co.cymevan.engine;

public final class MapData {

    public short[] chunkTable;
    public byte[] rawBytes;
    public short[] tileInfo;
    public short[] cellData;
    public short[] frameTable;
    public short[] runLengths;
    public float scale = 1;
    public short tableCount;
    public short chunkSize;
    public short cellCount;
    public short infoCount;
    public short frameCount;
    public short runCount;
    public short[] frameLength;
    public boolean flipped = false;
    
    /**
     * Reads j bytes as an unsigned big-endian value. For example, bytes 0x01 0x02 with j=2 give
     * 258.
     */
    static int readBigEndian(byte abyte0[], int i, int j){
        int k = 0;
        for(int l = 0; l < j; l++){
            // Masking already makes each byte 0..255, so the abs call changes nothing.
            k = (k << 8) + Math.abs(abyte0[i + l] & 0xff);
        }
        return k;
	}
}
