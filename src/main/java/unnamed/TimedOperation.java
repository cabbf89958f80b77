/*
 * Adds three mutable long fields, named for a timeout, a start and an end, to TimedBase.
 */
package unnamed;

public final class TimedOperation extends TimedBase {
   public long timeoutMillis;
   public long startMillis;
   public long endMillis;

   public TimedOperation(OperationHost host, OperationSpec spec) {
      super(host, spec);
   }
}
