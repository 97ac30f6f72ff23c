/*
 * Static helpers used across the engine: null-tolerant string checks, zero padding and
 * byte-limited truncation, date parts read through Calendar, clamping and wrapping arithmetic,
 * fixed-length array shifting, bit tests, sorting by index, and random selection. Every random
 * helper draws from one lazily created Random held in a static field, so all callers share its
 * sequence. Several methods build on each other. The int clamp variants delegate to
 * clampShiftedInt, the weighted pickers total their weights with sumArray before rolling, and
 * removeFirstInt reuses appendInt.
 */
package jp.co.cymevan.engine;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

final public class CommonUtils {
    /**
     * Shared by randomInclusive, randomBetween, shuffle and the pickers through getRandom; it
     * stays null until the first random call.
     */
    private static Random random = null;

    /**
     * 文字列が "" もしくは null の時に true を返す
     */
    public static boolean isEmpty(String text) {
        // Whitespace is not treated as empty, so " " returns false.
        if (text == null || "".equals(text)) {
            return true;
        }

        return false;
    }

    /**
     * 文字列同士を null対応で比較
     */
    public static boolean equalsNullSafe(String a, String b) {
        // Two nulls compare equal; a null against any non-null string is false.
        return (a == null) ? b == null : a.equals(b);
    }

    /**
     * a が b で終わっていなければ a に b を結合して返す.
     * 文字列が null または "" の場合はそのまま返す.
     */
    public static String appendSuffix(String a, String b) {
        // Example: "img" with ".png" gives "img.png", "img.png" stays as is, and null or "" are
        // returned unchanged.
        if (isEmpty(a)) {
            return a;
        }

        if (!a.endsWith(b)) {
            return a + b;
        }

        return a;
    }

    /**
     * text に target が何回含まれているかを数える.
     */
    public static int countOccurrences(String text, String target) {
        if (isEmpty(text)) {
            return 0;
        }

        // Each non-overlapping match removes target.length() chars, so the length drop divided by
        // that length is the count: "abab" with "ab" drops 4 chars, and 4 / 2 = 2.
        return (text.length() - text.replace(target, "").length()) / target.length();
    }

    /**
     * 引き数の整数値を指定桁数のゼロ埋め文字列に変換する.
     */
    public static String zeroPadInt(int val, int digit) {
        // digit is a minimum width: zeroPadInt(42, 5) gives "00042", while 123456 with 5 stays
        // "123456".
        return String.format("%0" + digit + "d", val);
    }

    /**
     * 現在の日時を指定した書式の文字列で取得する.
     */
    public static String formatNow(String format) {
        // The pattern is applied in the default locale and time zone, with a new formatter per
        // call.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date());
    }

    /**
     * 現在の年を取得する.
     */
    public static int currentYear() {
        // Calendar.getInstance with a locale still uses the default time zone, so the year is the
        // one local to the device.
        return getYear(System.currentTimeMillis(), Locale.JAPAN);
    }

    /**
     * 現在の月を取得する.
     */
    public static int currentMonth() {
        return getMonth(System.currentTimeMillis(), Locale.JAPAN);
    }

    /**
     * 現在の日を取得する.
     */
    public static int currentDay() {
        return getDayOfMonth(System.currentTimeMillis(), Locale.JAPAN);
    }

    /**
     * 指定した年月日のミリ秒を取得する.
     */
    public static long dateToMillis(int year, int month, int day) {
        // Calendar.set counts months from 0, unlike the +1 in getMonth, so passing 1 means
        // February. Hour, minute and second keep the current time because only the date fields are
        // set.
        Calendar calendar = Calendar.getInstance(Locale.JAPAN);
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }

    /**
     * 日の整数を取得
     */
    public static int getDayOfMonth(long millis, Locale locale) {
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 月の整数を取得
     * Calendar は0始まりなので+1する
     */
    public static int getMonth(long millis, Locale locale) {
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(millis);
        // MONTH is 0 for January, so the +1 below makes January 1.
        int month = calendar.get(Calendar.MONTH);

        return month + 1;
    }

    /**
     * 年の整数を取得
     */
    public static int getYear(long millis, Locale locale) {
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 指定したミリ秒の日時を指定した書式の文字列に変換
     */
    public static String formatDate(String format, long millis) {
        Date date = new Date(millis);
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    /**
     * 2点間の距離を算出する.
     */
    public static double distance(double x0, double y0, double x1, double y1) {
        // Plain Euclidean distance; (0,0) to (3,4) gives 5.0.
        return Math.sqrt(Math.pow((x1 - x0), 2) + Math.pow((y1 - y0), 2));
    }

    /**
     * 物体同士が衝突しているか判定する.
     */
    public static boolean rectanglesOverlap(
        int lx1, int ly1, int rx1, int ry1, // 画像1の左上x, 左上y, 右下x, 右下y
        int lx2, int ly2, int rx2, int ry2  // ↑画像2
    ) {
        int xLeftRight, yTopBtm, xRightLeft, yBtmTop;

        // The shared region runs from the larger left and top edges to the smaller right and
        // bottom edges.
        xLeftRight = Math.max(lx1, lx2);
        yTopBtm = Math.max(ly1, ly2);
        xRightLeft = Math.min(rx1, rx2);
        yBtmTop = Math.min(ry1, ry2);

        // The >= 0 test makes touching rectangles count as overlapping: (0,0,10,10) and
        // (10,0,20,10) share x = 10 and return true.
        if (xRightLeft - xLeftRight >= 0 && yBtmTop - yTopBtm >= 0) {
            return true;
        }
        return false;
    }

    /**
     * 値を min～max の範囲に収める.
     */
    public static float clamp(float x, float min, float max) {
        // If min exceeds max, max wins because it is applied last.
        return Math.min(Math.max(x, min), max);
    }

    /**
     * 値を min～max の範囲に収める.
     */
    public static int clampInt(int x, int min, int max) {
        return Math.min(Math.max(x, min), max);
    }

    /**
     * x から f を引いた値を min～max の範囲に収める.
     */
    public static float clampShiftedFloat(float x, float min, float max, float f) {
        return Math.min(Math.max(x - f,  min), max);
    }

    /**
     * x に f を足した値を min～max の範囲に収める. (オーバーフローしないよう long で計算)
     */
    public static int clampShiftedInt(int x, int min, int max, int f) {
        // Widening to long keeps x + f from wrapping before the clamp: x = Integer.MAX_VALUE, f =
        // 1 and max = 100 give 100 rather than a negative sum.
        return (int)Math.min(Math.max((long)x + f,  min), max);
    }

    /**
     * x から f を引いた値を min～max の範囲に収める.
     */
    public static int clampShiftedBackInt(int x, int min, int max, int f) {
        return clampShiftedInt(x, min, max, -f);
    }

    /**
     * n を1減らし、0未満にならないようにする.
     */
    public static int clampNonNegativeMinusOne(int n) {
        // Example: 5 becomes 4, and 0 stays 0.
        return clampShiftedInt(n, 0, Integer.MAX_VALUE, -1);
    }

    /**
     * value に delta を加え、0～max の範囲で循環させる.
     */
    public static int wrapAdd(int value, int max, int delta) {
        // Results cycle through 0..max, so the cycle length is max + 1; max = -1 makes it 0, and 0
        // is returned rather than dividing by zero.
        int range = max + 1;
        if (range == 0) {
            return 0;
        }

        // Java % keeps the dividend's sign, so a negative result is lifted by range: value 3, max
        // 4 and delta -5 give -2 % 5 = -2, then 3.
        int ret = (value + delta) % range;
        if (ret < 0) {
            ret += range;
        }

        return ret;
    }

    /**
     * 配列の複製を作成する.
     */
    public static int[] copyArray(int[] array) {
        int[] dupArray = null;
        // A null input stays null; any other input gets a new array, so later writes never reach
        // the source.
        if (array == null) {
            dupArray = null;
        } else if (array.length == 0) {
            dupArray = new int[0];
        } else {
            dupArray = new int[array.length];
            System.arraycopy(array, 0, dupArray, 0, array.length);
        }
        return dupArray;
    }

    /**
     * 配列の全要素を指定値で埋める.
     */
    public static void fillArray(int[] array, int fill) {
        for (int i = 0; i < array.length; i++) {
            array[i] = fill;
        }
    }

    /**
     * 配列の合計を算出する.
     */
    private static int sumArray(int[] array) {
        // Gives the weighted pickers the total weight that bounds their roll.
        int sum = 0;
        for (int idx = 0; idx < array.length; idx++) {
            sum += array[idx];
        }
        return sum;
    }

    /**
     * version文字列を解析して利用・比較しやすいint配列に変換する.
     * 数値以外の要素が含まれている場合は未対応（空の配列を返す)
     */
    public static int[] parseVersion(String version) {
        if (isEmpty(version)) {
            return new int[0];
        }

        // The -1 limit keeps trailing empty parts, so "1.2." yields an empty element that fails to
        // parse and returns an empty array. "1.10.3" gives {1, 10, 3}.
        String[] elements = version.split("\\.", -1);
        int[] versions = new int[elements.length];

        try {
            for (int idx = 0; idx < versions.length; idx++) {
                // Any non-numeric part, such as "1.2b", aborts the whole parse.
                versions[idx] = Integer.parseInt(elements[idx]);
            }
        } catch (NumberFormatException e) {
            return new int[0];
        }

        return versions;
    }

    /**
     * 確率判定を行う
     * chance N/Mを表す。 Nが高いほど確率は高まる。Ｍは分母。
     */
    public static boolean rollChance(int chance, int maxChance) {
        // roll spans 0..maxChance-1 and succeeds when it is below chance, giving chance/maxChance
        // odds. With chance 3 of 10, rolls 0, 1 and 2 succeed.
        int roll = randomInclusive(maxChance - 1);
        return roll <= (chance - 1);
    }

    /**
     * 重みつきランダム選定を行う
     */
    public static int pickWeighted(int[] rates, int[] values) {
        int sum = sumArray(rates);

        // pick falls in 0..sum-1, one slot per unit of weight.
        int pick = randomInclusive(sum - 1);

        for (int i = 0; i < rates.length; i++) {
            // Subtracting each weight walks cumulative bands: rates {1, 3} give sum 4, pick 0 ends
            // at index 0 and picks 1 to 3 end at index 1, so the odds are 1/4 and 3/4.
            pick -= rates[i];
            if (pick < 0) {
                // pickしたランダムを結果として返す
                return values[i];
            }
        }

        // ifは最低1回は通る想定で、ここには来ないはず
        return values[-1];
    }

    /**
     * 重みつきランダム選定を行い、選ばれた添字を返す
     */
    public static int pickWeightedIndex(int[] choices) {
        int sum = sumArray(choices);

        int pick = randomInclusive(sum - 1);

        for (int i = 0; i < choices.length; i++) {
            // Same banding as pickWeighted, but the position itself is returned instead of a
            // paired value.
            pick -= choices[i];
            if (pick < 0) {
                // pickしたランダムを結果として返す
                return i;
            }
        }

        // ifは最低1回は通る想定で、ここには来ないはず
        return -1;
    }

    /**
     * 配列からランダムに1要素を選ぶ
     */
    public static int pickRandom(int[] values) {
        // Each element has equal odds. values must not be empty, since randomInclusive(-1) would
        // give nextInt a bound of 0.
        int pickIndex = randomInclusive(values.length - 1);
        return values[pickIndex];
    }

    /**
     * 固定長の配列について、pushする。(先頭に値をセットし、末尾要素は切り捨てる)
     */
    public static void pushFirstFloat(float[] array, float value) {
        // Arrays of length 0 or 1 are left untouched, so a one-element array never takes the new
        // value.
        if (array == null || array.length <= 1) {
            return;
        }

        // System.arraycopy handles overlapping source and destination as if through a temporary
        // copy, so a shift right by one keeps order: {a, b, c} with v becomes {v, a, b}.
        System.arraycopy(array, 0, array, 1, array.length - 1);
        array[0] = value;
    }

    /**
     * 固定長の配列について、先頭要素を取得してpollする。(先頭要素を返して、他を1つずつfrontにずらした形になる)
     */
    public static float pollFirstFloat(float[] array) {
        float value = array[0];

        if (array == null || array.length <= 1) {
            return value;
        }

        // {a, b, c} returns a and leaves {b, c, 0}; the freed last slot is reset to 0.
        System.arraycopy(array, 1, array, 0, array.length - 1);
        array[array.length - 1] = 0;
        return value;
    }

    /**
     * 固定長の配列について、pushする。(先頭に値をセットし、末尾要素は切り捨てる)
     */
    public static void pushFirstInt(int[] array, int value) {
        if (array == null || array.length <= 1) {
            return;
        }

        System.arraycopy(array, 0, array, 1, array.length - 1);
        array[0] = value;
    }

    /**
     * 固定長の配列について、先頭要素を取得してpollする。(先頭要素を返して、他を1つずつfrontにずらした形になる)
     */
    public static int removeFirstInt(int[] array) {
        int value = array[0];
        // Shifting left and appending 0 matches pollFirstFloat for ints: {a, b, c} returns a and
        // leaves {b, c, 0}.
        appendInt(array, 0);
        return value;
    }

    /**
     * 固定長の配列について、append。先頭要素を捨てて末尾に追加する
     */
    public static int[] appendInt(int[] array, int value) {
        if (array == null || array.length <= 1) {
            return array;
        }

        // Changes the array in place and returns the same reference: {a, b, c} with v becomes {b,
        // c, v}.
        System.arraycopy(array, 1, array, 0, array.length - 1);
        array[array.length - 1] = value;

        return array;
    }

    /**
     * BitFlagからFlag取得
     */
    public static boolean hasFlags(int src, int flag) {
        // True when any bit of flag is set in src, not all of them: src 0b0101 with flag 0b0110 is
        // true.
        return (src & flag) != 0;
    }

    /**
     * UTF-8換算のバイト数が maxBytes を超えないように文字列を切り詰める.
     */
    public static String truncateToBytes(String src, int maxBytes) {
        if (isEmpty(src)) {
            return src;
        }

        int bytes = 0;
        int wordLength = 0;
        int offset = 0;

        // i advances by offset + 1, so a surrogate pair is consumed as one unit and never split.
        for (int i = 0; i < src.length(); i += offset + 1) {
            char c = src.charAt(i);
            // Byte widths follow UTF-8: up to 0x7F takes one byte, up to 0x7FF takes two, and
            // other BMP chars take three.
            if (c <= 0x007f) {
                offset = 0;
                wordLength = 1;
            } else if (c <= 0x07FF) {
                offset = 0;
                wordLength = 2;
            } else if (0xD7FF < c && c <= 0xDFFF) {
                // サロゲートペアは2文字で4バイト
                offset = 1;
                wordLength = 4;
            } else {
                offset = 0;
                wordLength = 3;
            }

            // The cut falls before the char that would pass the limit: "aあ" with maxBytes 3 needs
            // 1 + 3 bytes, so "a" is returned.
            if (bytes + wordLength > maxBytes) {
                return src.substring(0, i);
            }

            bytes += wordLength;
        }

        return src;
    }

    /**
     * lowInclusive～highInclusive の乱数を取得
     */
    public static int randomBetween(int lowInclusive, int highInclusive) {
        // An empty or reversed range returns lowInclusive instead of throwing.
        if (highInclusive <= lowInclusive) {
            return lowInclusive;
        }

        // The bound is the size of the range: 3..5 calls nextInt(3), and its result 0..2 is
        // shifted to 3..5.
        return lowInclusive + getRandom().nextInt(highInclusive + 1 - lowInclusive);
    }

    /**
     * 0～highInclusive の乱数を取得
     */
    public static int randomInclusive(int highInclusive) {
        // highInclusive must be at least 0, because nextInt needs a positive bound.
        return getRandom().nextInt(highInclusive + 1);
    }

    /**
     * Randomインスタンスの取得
     */
    public static Random getRandom() {
        // Created on first use; later calls reuse the same instance.
        if (random == null) {
            random = new Random();
        }

        return random;
    }

    /**
     * byte配列をビット列とみなし、指定位置のビットが立っているか判定する
     */
    public static boolean hasBit(byte[] src, int start) {
        if (start < 0) {
            return false;
        }

        // Bits are numbered from the least significant bit within each byte: start 10 reads byte 1
        // with mask 1 << 2, which is 0x04.
        int index = start / 8;

        if (src.length <= index) {
            return false;
        }

        int bit = (start & 0x07);

        // The byte is sign-extended to int, but masks for bits 0 to 7 still test the matching bit,
        // so bit 7 works.
        if ((src[index] & (1 << bit)) != 0) {
            return true;
        }

        return false;
    }

    /**
     * byte配列をビット列とみなし、指定位置のビットが配列の範囲内か判定する
     */
    public static boolean hasBitSlot(byte[] src, int start) {
        if (start < 0) {
            return false;
        }

        // Uses the same index math as hasBit but only checks that the byte exists: start 16 with a
        // two-byte array is false.
        int index = start / 8;

        if (src.length <= index) {
            return false;
        }

        return true;
    }

    /**
     * Stringの配列から、start～parcelCount-1 の範囲で str と一致する要素の添字を返す。見つからなければ-1
     */
    public static int indexOfFrom(String[] parcels, int parcelCount, String str, int start) {
        int i = start;
        for (; i < parcelCount; i++) {
            String curStr = parcels[i];
            // A null entry matches a null str. The scan stops at parcelCount, which may be less
            // than the array length.
            if (curStr == null ? str == null : curStr.equals(str)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stringの配列から str と一致する要素の添字を返す。見つからなければ-1
     */
    public static int indexOf(String[] parcels, String str) {
        return indexOfFrom(parcels, parcels.length, str, 0);
    }

    /**
     * Bitmapが未解放なら解放する。null の時は false を返す
     */
    public static boolean recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        // Returns true for any non-null bitmap, including one that was recycled earlier.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return true;
    }

    /**
     * 例外を無視してストリームを閉じる
     */
    public static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                // An IOException from close is swallowed, and a null stream is ignored.
                is.close();
            } catch (IOException e) {
                // NOP
            }
        }
    }

    /**
     * 例外を無視してストリームを閉じる
     */
    public static void closeQuietly(OutputStream os) {
        if (os != null) {
            try {
                // Same behaviour as the InputStream overload: an IOException is swallowed and a
                // null stream is ignored.
                os.close();
            } catch (IOException e) {
                // NOP
            }
        }
    }

    /***
     * シャッフルします。
     */
    public static void shuffle(int[] array) {
        // Fisher–Yates: each position, working back from the end, swaps with a random position at
        // or before it, which gives every ordering equal odds.
        for (int i = array.length - 1; i > 0; i --) {
            int next = randomInclusive(i);
            int tmp = array[next];
            array[next] = array[i];
            array[i] = tmp;
        }
    }

    /**
     * 配列内の要素を小さい順に並び替え、元の添字を返却する。(numpyのargsort)。
     */
    public static int[] argsort(int[] src) {
        if (src == null) {
            return new int[0];
        }
        if (src.length == 0) {
            return new int[0];
        }

        // Works on a copy, so src is never reordered.
        int[] values = CommonUtils.copyArray(src);
        int[] indexes = new int[values.length];
        indexes[0] = 0;

        // Insertion sort that moves each original index along with its value.
        for (int i = 1; i < values.length; i++) {
            int x1 = values[i];
            int j;
            for (j = i; j > 0; j--) {
                int x2 = values[j - 1];
                // Strict < stops at equal values, so ties keep their original order. {30, 10, 20}
                // yields {1, 2, 0}.
                if (x1 < x2) {
                    // swap values
                    values[j] = values[j - 1];
                    values[j - 1] = x1;

                    // swap indexes
                    indexes[j] = indexes[j - 1];
                } else {
                    break;
                }
            }
            // Index i goes into the slot where its value settled after the shifts.
            indexes[j] = i;
        }

        return indexes;
    }

    /**
     * 配列内の要素を小さい順に並び替え、元の添字を返却する。(numpyのargsort)。
     * skip と等しい要素の個数分だけ先頭の添字を除く。
     */
    public static int[] argsortSkipping(int[] src, int skip) {
        if (src == null) {
            return new int[0];
        }
        if (src.length == 0) {
            return new int[0];
        }

        // Counts how many sorted positions to drop from the front of the result.
        int skipCount = 0;
        for (int i = 0; i < src.length; i++) {
            if (src[i] == skip) {
                skipCount++;
            }
        }

        int[] values = CommonUtils.copyArray(src);
        int[] indexes = new int[values.length];
        indexes[0] = 0;

        for (int i = 1; i < values.length; i++) {
            int x1 = values[i];
            int j;
            for (j = i; j > 0; j--) {
                int x2 = values[j - 1];
                if (x1 < x2) {
                    // swap values
                    values[j] = values[j - 1];
                    values[j - 1] = x1;

                    // swap indexes
                    indexes[j] = indexes[j - 1];
                } else {
                    break;
                }
            }
            indexes[j] = i;
        }

        // The first skipCount sorted indexes are dropped: {5, -1, 3, -1} with skip -1 sorts to {1,
        // 3, 2, 0} and returns {2, 0}.
        if (skipCount > 0) {
            int[] indexes2 = new int[indexes.length - skipCount];
            System.arraycopy(indexes, skipCount, indexes2, 0, indexes2.length);
            indexes = indexes2;
        }

        return indexes;
    }

    /**
     * たとえば-1 % 4 結果が-1ということは無いようにする。
     */
    public static int floorMod(int x, int mod) {
        // Example: -1 mod 4 gives -1 from %, and adding 4 gives 3.
        int ret = x % mod;

        if (ret < 0) {
            ret += mod;
        }

        return ret;
    }

}
