/*
 * Puts the number between prefix and suffix: ("a", "b", 5) gives "a5b".
 */
package unnamed;

public final class StringUtil {
   public static String concat(String prefix, String suffix, int value) {
      return prefix + value + suffix;
   }
}
