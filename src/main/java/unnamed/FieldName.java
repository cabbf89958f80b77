// The plainest declaration a library fragment needs.
package unnamed;

public final class FieldName {
   public static FieldName of(String name) {
      return null;
   }
}
