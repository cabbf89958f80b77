// The plainest declaration a library fragment needs.
package unnamed;

public final class TimeoutQueue {
   public static ScheduledTimeout awaitNext() throws InterruptedException {
      return null;
   }
}
