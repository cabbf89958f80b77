// The plainest declaration a library fragment needs.
package unnamed;

public class FunctionReferenceBase {
   public FunctionReferenceBase(int arity, Class owner, String name, String signature, int flags) {
   }
}
