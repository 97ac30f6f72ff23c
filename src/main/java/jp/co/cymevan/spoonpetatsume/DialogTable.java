package jp.co.cymevan.spoonpetatsume;

/** 背景のテーブル。DataLoader が evt00_data の ENTRY_05_BG から作る。 */
public final class DialogTable {
    /** もようがえ (1400) の一覧に並ぶ背景ID。0 はにわさき (ハウスのかくちょう)。 */
    static final int[] ids = {0, 1, 2, 3, 4, 6};

    /** スペシャル (2100) の一覧に並ぶ ProductCatalog の項目番号 (背景 5, 7, 8)。 */
    static final int[] indices = {4, 5, 6};

    /** 背景の種類。0 にわさき、1 金スプーンで買う部屋、2 ストアで買う部屋。 */
    int[] types;

    /** 背景の名前。 */
    String[] texts;

    /** 金スプーンの値段。にわさきはかくちょうの値段。 */
    int[] values;

    /**
     * The three arrays are indexed alike: entry i of each belongs to background i, and n is the
     * number of backgrounds.
     */
    public DialogTable(int n) {
        types = new int[n];
        texts = new String[n];
        values = new int[n];
    }
}
