// The plainest declaration a library fragment needs.
package unnamed;

public interface ValueReceiver {
   static void dispatch(ValueReceiver receiver, int position, float amount) {
   }
}
