// The plainest declaration a library fragment needs.
package unnamed;

import java.util.concurrent.locks.ReentrantLock;

public class ScheduledTimeout {
   public static final ReentrantLock lock = new ReentrantLock();
   public static ScheduledTimeout head;

   public void onTimedOut() {
   }
}
