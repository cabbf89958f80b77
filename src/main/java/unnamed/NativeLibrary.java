// The plainest declaration a library fragment needs.
package unnamed;

public final class NativeLibrary {
   public static void initialize() {
   }
}
