// The plainest declaration a library fragment needs.
package unnamed;

public class ProximityEvent implements Runnable {
   public ProximityEvent(ProximitySensorListener listener, boolean near, int kind) {
   }

   @Override
   public void run() {
   }
}
