// The plainest declaration a library fragment needs.
package unnamed;

public class PermitSegment {
   public PermitSegment(long id, PermitSegment previous, int pointers) {
   }
}
