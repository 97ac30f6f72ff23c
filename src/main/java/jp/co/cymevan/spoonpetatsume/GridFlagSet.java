/*
 * Reads flags of a 25-column grid that is stored from flag 500 up in FlagSet.
 */
package jp.co.cymevan.spoonpetatsume;

public final class GridFlagSet
  extends FlagSet
{
  AlbumScene2 owner;
  
  GridFlagSet(AlbumScene2 scene)
  {
    this.owner = scene;
  }
  
  static int toIndex(int row, int column)
  {
    // Row 2, column 3 gives 553.
    return row * 25 + 500 + column;
  }
  
  final boolean isFlagSet(int row, int column)
  {
    return isSet(toIndex(row, column));
  }
}
