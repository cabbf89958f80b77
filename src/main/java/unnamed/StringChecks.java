// The plainest declaration a library fragment needs.
package unnamed;

public final class StringChecks {
   public static boolean matchesName(String value, String name) {
      return false;
   }
}
