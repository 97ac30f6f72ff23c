/*
 * Renders a text string or copies a bitmap into a new ARGB_8888 bitmap whose sides are rounded up
 * to powers of two between 16 and 2048. The source size is kept in imageWidth/imageHeight and the
 * padded size in textureWidth/textureHeight. The text constructor and copyBitmap take the same
 * path: measure, round each side with nextPowerOfTwo, recycle any previous bitmap, allocate, then
 * draw at the top-left corner. reset recycles the bitmap and zeroes textureName, resourceId, data
 * and lastAccessTime, after which isUnused reports true.
 */
package jp.co.cymevan.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * ビットマップキャッシュのエントリ。
 * 文字列やビットマップを2のべき乗サイズのビットマップに描画して保持する。
 * @wiki.class キャッシュエントリ
 * @wiki.desc 2のべき乗サイズのビットマップとテクスチャ幅/高さを管理する。
 */
public final class CachedBitmap {
    /** バイト配列データ */
    public byte[] data;
    /** テクスチャ幅(2のべき乗) */
    public int textureWidth;
    /** テクスチャ高さ(2のべき乗) */
    public int textureHeight;
    /** 使用カウンタ */
    public int resourceId;
    public int nodeIndex;
    /** 参照カウント */
    public int textureName;
    /** 最終アクセス時刻(msec) */
    public long lastAccessTime;
    /** キャッシュキーとなる文字列名 */
    public String key;
    /** 描画元のテキストまたはビットマップの幅 */
    public int imageWidth;
    /** 描画元のテキストまたはビットマップの高さ */
    public int imageHeight;
    /** ビットマップデータ */
    public Bitmap bitmap;

    /** コンストラクタ。作成時刻を現在時刻に設定する。 */
    public CachedBitmap() {
        this.lastAccessTime = System.currentTimeMillis();
    }

    /**
     * テキストからテクスチャを生成してキャッシュエントリを作成する。
     * Paintでテキストサイズを測定し、2のべき乗サイズのビットマップに描画する。
     *
     * @param text 描画するテキスト文字列
     * @param paint テキスト描画に使用するPaintオブジェクト
     */
    public CachedBitmap(String text, Paint paint) {
        this.imageWidth = (int) paint.measureText(text);
        // ascent is negative above the baseline, so descent minus ascent is the full line height;
        // for example, ascent -12 and descent 4 give 16.
        this.imageHeight = (int) (paint.descent() - paint.ascent());
        this.textureWidth = nextPowerOfTwo(this.imageWidth);
        this.textureHeight = nextPowerOfTwo(this.imageHeight);

        recycleBitmap();
        this.bitmap = allocateBitmap();
        final Canvas canvas = new Canvas(bitmap);

        // Drawing the baseline at -ascent puts the top of the glyphs on row 0, so the text fills
        // the top-left imageWidth x imageHeight area and the padding stays transparent.
        canvas.drawText(text, 0, (int) -paint.ascent(), paint);
        this.key = "STR:" + text;
    }

    /**
     * 指定値以上の最小2のべき乗値を算出する。
     * @param size 入力サイズ
     * @return size以上の最小2のべき乗値（最小16、最大2048）
     */
    private static int nextPowerOfTwo(int size) {
        // Starts at 16 and doubles while below size: 100 gives 16, 32, 64, 128, so the result is
        // 128; 0 or 10 give 16; 3000 stops at 2048, so larger sources are clipped when drawn.
        int result = 16;

        while (result < size && result < 2048) {
            result <<= 1;
        }

        return result;
    }

    /** 既存ビットマップをリサイクルしてメモリを解放する */
    private void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * 現在のテクスチャ幅/高さでARGB_8888ビットマップを新規作成する。
     * @return 作成したビットマップ
     */
    private Bitmap allocateBitmap() {
        return Bitmap.createBitmap(textureWidth, textureHeight,
                Bitmap.Config.ARGB_8888);
    }

    /** エントリをリセットしてキャッシュ空き状態に戻す */
    public final void reset() {
        recycleBitmap();
        this.textureName = 0;
        this.resourceId = 0;
        this.data = null;
        this.lastAccessTime = 0;
    }

    /**
     * 指定ビットマップの内容をこのエントリにコピーする。
     * 2のべき乗幅/高さを再計算し、新しいビットマップを作成して描画する。
     *
     * @param source コピー元ビットマップ
     */
    public final void copyBitmap(Bitmap source) {
        this.imageWidth = source.getWidth();
        this.imageHeight = source.getHeight();
        this.textureWidth = nextPowerOfTwo(this.imageWidth);
        this.textureHeight = nextPowerOfTwo(this.imageHeight);

        recycleBitmap();
        this.bitmap = allocateBitmap();

        final Canvas canvas = new Canvas(bitmap);
        // The null paint draws the source unscaled at the origin; the area beyond imageWidth x
        // imageHeight stays transparent.
        canvas.drawBitmap(source, 0, 0, null);
    }

    /** 参照カウントが0以下（未使用状態）かを判定する */
    public final boolean isUnused() {
        return textureName <= 0;
    }
}
