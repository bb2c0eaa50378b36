package oracle.ord.media.metadata;

/**
 * String helpers for metadata values.
 */
public class Utils
{
  /**
   * Replaces control characters (below 0x20, and 0x7F) with replacement, then trims.
   */
  public static String cleanAndTrim(String s, char replacement)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++)
      if (chars[i] < 0x20 || chars[i] == 0x7F)
        chars[i] = replacement;
    // trim also strips replacement characters at either end when replacement is ' ' or lower.
    return new String(chars).trim();
  }
}
