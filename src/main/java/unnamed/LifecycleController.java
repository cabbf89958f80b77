package unnamed;

import com.facebook.react.common.LifecycleState;

/** The host's lifecycle state and the logger of its transitions. */
public final class LifecycleController {
   public LifecycleState state = LifecycleState.BEFORE_CREATE;
   public final LifecycleLogger tracker;

   public LifecycleController(LifecycleLogger tracker) {
      this.tracker = tracker;
   }
}
