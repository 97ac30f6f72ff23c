/*
 * Hashes bytes by XORing each one into a 64-bit value and then multiplying, with overflow
 * wrapping.
 */
package jp.co.cymevan.spoonpetatsume;

public final class Fnv1aHash
{
  public static long hash(byte[] bytes)
  {
    long result = -3750763034362895579L;
    for (byte b : bytes) {
      result = (result ^ b) * 1099511628211L;
    }
    return result;
  }
}
