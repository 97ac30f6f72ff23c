/*
 * Holds eight products as parallel arrays, so the position returned by indexOfProduct selects one
 * product's id, name, gold flag, price, linked ids and icon in every array. Positions 0 to 3 are
 * gold-spoon products with positive prices. The other four have price 0.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CommonUtils;

/**
 * 課金まわりのクラス
 */
public final class ProductCatalog {
	/**
	 * 課金項目ID
	 */
	public final String[] productIds = {
		"spoonpetatsume_1",
		"spoonpetatsume_2",
		"spoonpetatsume__3",
		"spoonpetatsume_4",
		"spoonpetatsume_11",
		"spoonpetatsume_12",
		"spoonpetatsume_13",
		"test_non_consumable",
	};
	/** 項目数 */
	public final int productCount = productIds.length;

    /** 項目名 */
    public final String[] productNames = {
    	"50金スプーン",
    	"120金スプーン",
    	"200金スプーン",
    	"300金スプーン",
    	"",
    	"",
    	"",
		"非消費型テスト",
    };

    /** 金スプーンかどうかのフラグ */
    public final boolean[] goldFlags = {
    	true,
    	true,
    	true,
    	true,
    	false,
    	false,
    	false,
    	false,
    };

    /** 価格 */
    public int[] prices = {
    	50,
    	120,
    	200,
    	300,
    	0,
    	0,
    	0,
    	0,
    };

	/** 項目に紐付くステージID */
	public int[][] grantedItems = {
		new int[] {},
		new int[] {},
		new int[] {},
		new int[] {},
		new int[] {5},
		new int[] {7},
		new int[] {8},
		new int[] {},
	};

	/** 項目に紐付くアイテムID */
	public int[][] revokedItems = {
		new int[] {},
		new int[] {},
		new int[] {},
		new int[] {},
		new int[] {},
		new int[] {},
		new int[] {},
		new int[] {},
	};

	/** 項目のアイコンID */
	public int[] iconIds = {
		114,
		116,
		118,
		120,
		114,
		114,
		114,
		114,
	};

	/**
	 * 指定されたIDの項目の価格を取得する。
	 * @param productId 項目ID
	 * @return 項目の価格。取得出来ない場合には-1。
	 */
	public final int getPriceOf(String productId) {
	    int catalogIndex = indexOfProduct(productId);
	    // An unknown id returns -1, so callers can tell it apart from the 0 price of non-gold
	    // products.
	    return catalogIndex < 0 ? -1 : prices[catalogIndex];
	}

    /** ID指定による項目のインデックスを取得する。 */
    public final int indexOfProduct(String p) {
        // An empty id returns -1 before the scan. Otherwise the scan is linear and case-sensitive,
        // and the first equal id wins.
        if(CommonUtils.isEmpty(p)) {
            return -1;
        }

        for(int i=0; i<productIds.length; ++i) {
            if(productIds[i].equals(p)) {
                return i;
            }
        }
        return -1;
    }
}
