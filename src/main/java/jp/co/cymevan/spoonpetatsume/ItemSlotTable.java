package jp.co.cymevan.spoonpetatsume;

/** ゲーム内アイテムのテーブル。 */
public final class ItemSlotTable {
    /** アイテムスロットの数。 */
    int size;

    /** アイテムのID。 */
    int[] slotIds;
    int[] slotCounts;
    int[] slotOffsets;
    int[] slotLevels;
    int[] slotFlags;
    int[] slotTimers;

    public ItemSlotTable(int sz) {
    	size = sz;
    	slotIds = new int[size];
    	slotCounts = new int[size];
    	slotOffsets = new int[size];
    	slotLevels = new int[size];
    	slotFlags = new int[size];
    	slotTimers = new int[size];
    }
}
