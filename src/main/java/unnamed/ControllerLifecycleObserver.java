/*
 * Mirrors lifecycle start and stop into the holder's visible flag: ON_START sets it, ON_STOP
 * clears it, and every other event leaves it as it is.
 */
package unnamed;

public final class ControllerLifecycleObserver implements LifecycleListener {
   public final ControllerHolder controller;

   @Override
   public final void onStateChanged(LifecycleSource source, LifecycleEvent event) {
      ControllerHolder holder = this.controller;
      holder.getClass();
      if (event == LifecycleEvent.ON_START) {
         holder.visible = true;
      } else if (event == LifecycleEvent.ON_STOP) {
         holder.visible = false;
      }

   }

   public ControllerLifecycleObserver(ControllerHolder controller) {
      this.controller = controller;
   }
}
