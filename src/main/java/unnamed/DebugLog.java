// The plainest declaration a library fragment needs.
package unnamed;

public final class DebugLog {
   public static void report(Class source, String format, Object... args) {
   }
}
