/*
 * Maps index 0, 1 or 2 to a music name; others throw.
 */
package jp.co.cymevan.spoonpetatsume;

public final class BgmNames
{
  public static final String[] bgmNames = { "bgm_asobi", "bgm_fortune", "bgm_main" };
  
  public static final String getBgmName(int index)
  {
    return bgmNames[index];
  }
}
