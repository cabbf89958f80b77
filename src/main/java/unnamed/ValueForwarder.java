/*
 * Passes each position and amount to the delegate through ValueReceiver.dispatch; the delegate
 * also goes to the CallbackBase constructor.
 */
package unnamed;

public final class ValueForwarder extends CallbackBase {
   public final ValueReceiver delegate;

   public ValueForwarder(ValueReceiver delegate) {
      super(delegate);
      this.delegate = delegate;
   }

   @Override
   public final void forward(int position, float amount) {
      ValueReceiver.dispatch(this.delegate, position, amount);
   }
}
