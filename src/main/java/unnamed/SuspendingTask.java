// The plainest declaration a library fragment needs.
package unnamed;

public interface SuspendingTask {
   Object invoke(Object arg, Resumable continuation);
}
