// The plainest declaration a library fragment needs.
package unnamed;

public class PostedTask implements Runnable {
   public PostedTask(Object a, Object b, int kind, boolean flag) {
   }

   @Override
   public void run() {
   }
}
