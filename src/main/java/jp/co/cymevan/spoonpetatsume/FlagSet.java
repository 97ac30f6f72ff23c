/*
 * Packs 1600 on/off flags into 50 ints, with flag n at bit n%32 of word n/32, and prints them as
 * grouped digits.
 */
package jp.co.cymevan.spoonpetatsume;

public class FlagSet
{
  int size = 1600;
  int[] bits = new int[50];
  
  private static void appendIf(StringBuilder builder, int index, int period, String separator)
  {
    // Fires after each group's last index, e.g. at 4, 9 and 14 for period 5.
    if (index % period == -1 + period) {
      builder.append(separator);
    }
  }
  
  public final boolean set(int flag)
  {
    int word = flag >> 5;
    // Negative flags give a negative word and fail here, as do flags from 1600 up.
    if ((word >= 0) && (this.bits.length > word))
    {
      this.bits[word] |= 1 << (flag & 0x1f);
      return true;
    }
    return false;
  }
  
  public final boolean clear(int flag)
  {
    int word = flag >> 5;
    if ((word >= 0) && (this.bits.length > word))
    {
      this.bits[word] &= ~(1 << (flag & 0x1f));
    }
    return false;
  }
  
  // a negative flag asks whether the flag with the opposite number is cleared
  public final boolean isSet(int flag)
  {
    if (flag >= 0) {
      return (this.bits[flag / 32] & 1 << (flag & 0x1f)) != 0;
    }
    // Example: isSet(-37) reads bit 5 of word 1 and is true when flag 37 is clear.
    int k = flag * -1;
    return (1 << (k & 0x1f) & this.bits[k / 32]) == 0;
  }
  
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < 32 * this.bits.length; i++)
    {
      if (isSet(i)) {
        builder.append(1);
      } else {
        builder.append(0);
      }
      // Index 9 gets two spaces; every 30 digits there is a line break, and every 60 a blank line.
      appendIf(builder, i, 5, " ");
      appendIf(builder, i, 10, " ");
      appendIf(builder, i, 30, "\n");
      appendIf(builder, i, 60, "\n");
    }
    return builder.toString();
  }
}
