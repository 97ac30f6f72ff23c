package jp.co.cymevan.spoonpetatsume;

/**
 * レイアウト座標の計算を行います。
 */
public final class LayoutUtil {
    /** 対象をその範囲の中央に置く座標を計算します。
     * @param size 対象のサイズ
     * @param min 領域の左端
     * @param max 領域の右端
     * @return 中央に置いたときの左端座標
     */
    public static int centerInRange(int size, int min, int max) {
        // Integer division truncates: size 10 in 0..25 gives 0 + 15 / 2 = 7. If size is larger
        // than the range, the result lies left of min: size 30 in 0..20 gives -5.
        return min + (max - min - size) / 2;
    }

    /** 比率で指定された位置に対象の中心を置く座標を計算します。
     * @param size 対象のサイズ
     * @param idx 分子
     * @param max 領域の幅
     * @param den 分母
     * @return 計算結果の座標
     */
    public static int positionFraction(int size, int idx, int max, int den) {
        // Multiplying before dividing keeps precision: idx 1, max 300, den 3, size 40 gives 100 -
        // 20 = 80. A den of 0 throws ArithmeticException.
        return idx * max / den - size / 2;
    }

    /** 領域をグリッドに区切り、指定番目の区画の中央に置く座標を計算します。
     * @param size 対象のサイズ
     * @param min 領域の左端
     * @param max 領域の右端
     * @param idx 区画のインデックス
     * @param total 領域全体の分割数
     * @return 計算結果の座標
     */
    public static int spreadPosition(int size, int min, int max, int idx, int total) {
        // Cell width is truncated, so leftover pixels collect at the right end. With min 0, max
        // 100, total 3, idx 1 and size 10, the cell is 33..66 and the result is 44.
        return total == 0 ? 0 : min + centerInRange(size, (max - min) / total * idx, (max - min) / total * (idx + 1));
    }

    /** den個を等間隔に並べた際に左からidx番目の位置を算出します。
     * @param size 対象のサイズ
     * @param min 領域の左端
     * @param max 領域の右端
     * @param idx 対象のインデックス
     * @param den 並べる個数
     * @return 計算結果の座標
     */
    public static int distributeSpacing(int size, int min, int max, int idx, int den) {
        // The free space is split into den + 1 equal gaps. With min 0, max 100, size 20, den 3 and
        // idx 1, the gap is 40 / 4 = 10, so x = 20 + 2 * 10 = 40. The guard only catches den ==
        // -1.
        return (den + 1) == 0 ? 0 : (idx * size + min) + (max - min - size * den) / (den + 1) * (idx + 1);
    }
}
