package jp.co.cymevan.spoonpetatsume;

/** インフォ画像のタップ領域のテーブル。DataLoader が読み、ResultDialog が使う。 */
public final class ItemSlotTable {
    /** 領域の数。 */
    int size;

    /** 画像の左上からの領域の位置と大きさ。 */
    int[] areaLefts;
    int[] areaTops;
    int[] areaWidths;
    int[] areaHeights;
    /** 領域の行き先。1 店舗、2 模様替え、3 遊び場、4 特別、5 占い、0 なし。 */
    int[] areaKinds;
    /**
     * Parallel arrays: index i in every array describes the same area. All arrays have length
     * size, which is fixed here.
     */
    int[] slotTimers;

    /**
     * Zero gives empty arrays. A negative count throws NegativeArraySizeException.
     */
    public ItemSlotTable(int count) {
    	size = count;
    	areaLefts = new int[size];
    	areaTops = new int[size];
    	areaWidths = new int[size];
    	areaHeights = new int[size];
    	areaKinds = new int[size];
    	slotTimers = new int[size];
    }
}
