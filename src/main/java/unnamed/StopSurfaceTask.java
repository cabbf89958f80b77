/*
 * Applied to a ReactInstance, it calls log on host.n with the given method name and "Execute". It
 * then clears the running flag on the surface's handle, the flag SurfaceEntry.start sets. It
 * returns a TaskChain already completed with null, so a step chained after it receives a
 * successful task.
 */
package unnamed;

import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.ReactInstance;

import java.util.function.Function;

/** Stops a surface on its host's instance. */
public final class StopSurfaceTask implements Function<ReactInstance, TaskChain> {
   public final ReactHostImpl host;
   public final String method;
   public final SurfaceEntry surface;
   public final int kind;

   public StopSurfaceTask(ReactHostImpl host, String method, SurfaceEntry surface, int kind) {
      this.host = host;
      this.method = method;
      this.surface = surface;
      this.kind = kind;
   }

   @Override
   public final TaskChain apply(ReactInstance instance) {
      host.n.log(method, "Execute");
      surface.handle.running = false;
      return TaskChain.forResult(null);
   }
}
