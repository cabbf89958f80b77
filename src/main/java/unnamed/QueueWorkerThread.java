/*
 * Waits for timeouts under ScheduledTimeout.lock and fires each one only after releasing the lock,
 * so onTimedOut never runs while holding it. A null from TimeoutQueue.awaitNext just waits again,
 * and an interrupt is swallowed and the loop restarts; the only exit is the head case, which also
 * clears head.
 */
package unnamed;

import java.util.concurrent.locks.ReentrantLock;

public final class QueueWorkerThread extends Thread {
   public QueueWorkerThread(String name) {
      super(name);
   }

   @Override
   public final void run() {
      while (true) {
         try {
            while (true) {
               ReentrantLock lock = ScheduledTimeout.lock;
               lock.lock();
               ScheduledTimeout next;
               try {
                  next = TimeoutQueue.awaitNext();
                  // Getting the head back ends this thread.
                  if (next == ScheduledTimeout.head) {
                     ScheduledTimeout.head = null;
                     return;
                  }
               } finally {
                  lock.unlock();
               }

               if (next != null) {
                  next.onTimedOut();
               }
            }
         } catch (InterruptedException e) {
         }
      }
   }
}
