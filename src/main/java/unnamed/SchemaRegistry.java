// The plainest declaration a library fragment needs.
package unnamed;

public final class SchemaRegistry {
   public static final SchemaRegistry INSTANCE = new SchemaRegistry();

   public MessageSchema schemaFor(Class type) {
      return null;
   }
}
