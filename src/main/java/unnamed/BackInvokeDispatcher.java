/*
 * Routes a back gesture to its target by kind: 0 dismisses a Dismissible, 1 performs an
 * ActionCallback, and any other value runs a Runnable.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

public final class BackInvokeDispatcher implements OnBackInvokedCallback {
   public final int kind;
   public final Object target;

   public BackInvokeDispatcher(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onBackInvoked() {
      // The target must have the type its kind expects, or the cast throws ClassCastException.
      switch (kind) {
         case 0:
            ((Dismissible)target).dismiss();
            break;
         case 1:
            ((ActionCallback)target).perform();
            break;
         default:
            ((Runnable)target).run();
      }
   }
}
