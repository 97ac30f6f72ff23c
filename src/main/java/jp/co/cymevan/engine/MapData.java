package jp.co.cymevan.engine;

public final class MapData {

    public short[] chunkTable;
    public byte[] rawBytes;
    public short[] tileInfo;
    public short[] cellData;
    public short[] frameTable;
    public short[] runValues;
    public float scale = 1;
    public short patchCount;
    public short chunkCount;
    public short cellCount;
    public short infoCount;
    public short frameCount;
    public short runCount;
    public short[] frameLength;
    public boolean flipped = false;
    
    /**
     * Reads length bytes as an unsigned big-endian value. For example, bytes 0x01 0x02 with
     * length=2 give 258.
     */
    static int readBigEndian(byte bytes[], int offset, int length){
        int value = 0;
        for(int n = 0; n < length; n++){
            // Masking already makes each byte 0..255, so the abs call changes nothing.
            value = (value << 8) + Math.abs(bytes[offset + n] & 0xff);
        }
        return value;
	}
}
