// The plainest declaration a library fragment needs.
package unnamed;

public class TimedBase {
   public TimedBase(OperationHost host, OperationSpec spec) {
   }
}
