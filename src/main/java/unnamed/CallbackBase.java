// The plainest declaration a library fragment needs.
package unnamed;

public abstract class CallbackBase {
   public CallbackBase(ValueReceiver receiver) {
   }

   public abstract void forward(int position, float amount);
}
