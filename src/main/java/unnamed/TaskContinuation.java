package unnamed;

import java.util.function.Function;

/** The end of a chain: a failed task is logged. */
public final class TaskContinuation implements Function<TaskChain, Object> {
   public final int kind;

   public TaskContinuation(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object apply(TaskChain task) {
      if (task.isFaulted()) {
         Logger.error("ReactHost: task failed: " + task.future.handle((result, error) -> error).join());
      }
      return null;
   }
}
