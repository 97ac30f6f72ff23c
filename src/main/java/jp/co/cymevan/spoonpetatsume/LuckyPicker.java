/*
 * Builds a 28-entry table of rotated values from the current date, then picks from it either at
 * random or at an index derived from the date.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.CommonUtils;

/**
	* 日付に応じた選出を行います。
	*/
public final class LuckyPicker {
	/** 選出テーブル */
	private static int[] pickTable = new int[28];

	/**
	 * テーブルからランダムに1つ選出します。
	 */
	public static int randomPick() {
		return pickTable[CommonUtils.randomInclusive(27)];
	}

	/** 日付から決まるずらし量で選出テーブルを作ります。 */
	static void initTable(int size) {
		int seed = (CommonUtils.currentYear() + CommonUtils.currentMonth() * 2 + CommonUtils.currentDay() * 3) % size;
		for(int i=0; i<28; ++i) {
			// Values rotate through 0..size-1: size 10 with seed 4 gives 4,5,…,9,0,1,…. A zero
			// size makes % throw.
			pickTable[i] = (i + seed) % size;
		}
	}

	/**
	 * 日付から決まる選出結果を取得します。
	 */
	public static int currentPick() {
		// Because 17 and 28 share no factor, any 28 consecutive date sums land on every slot
		// exactly once.
		int index = ((CommonUtils.currentYear() + CommonUtils.currentMonth() + CommonUtils.currentDay()) * 17) % 28;
		return pickTable[index];
	}

	/** 指定された値が日付から決まる選出結果と一致するかどうかを返します。 */
	public static boolean isPicked(int characterId) {
		return characterId == currentPick();
	}

}
