package jp.co.cymevan.engine;

/**
 * キャッシュノード。
 * @wiki.class キャッシュノード
 * @wiki.desc CachedBitmapを保持するリストノード。
 * @see CachedBitmap
 */
public final class CacheNode {
    /** 直前のノード */
    CacheNode prev;
    /** 次のノード */
    CacheNode next;
    /** スロット番号 */
    public int slot;
    /** キャッシュされたビットマップエントリ */
    CachedBitmap entry;
}
