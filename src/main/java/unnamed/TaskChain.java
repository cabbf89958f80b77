/*
 * Wraps a CompletableFuture so steps can be chained. continueWith and continueWithTask both use
 * handleAsync, so a step runs on the given executor after success or failure. The step gets this
 * TaskChain rather than the raw value or error. continueWithTask then flattens the TaskChain the
 * step returns with thenCompose.
 */
package unnamed;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

/** A small task: each continuation gets the finished task, whether it failed or not. */
public final class TaskChain {
   public final CompletableFuture<Object> future;

   public TaskChain(CompletableFuture<Object> future) {
      this.future = future;
   }

   public static TaskChain forResult(Object result) {
      return new TaskChain(CompletableFuture.completedFuture(result));
   }

   public final Object getResult() {
      // Null both while unfinished and after a failure, so callers use isFaulted to tell a failure
      // from a null result.
      return future.isDone() && !future.isCompletedExceptionally() ? future.join() : null;
   }

   public final boolean isFaulted() {
      return future.isCompletedExceptionally();
   }

   public final TaskChain continueWith(Function<TaskChain, Object> step, Executor executor) {
      return new TaskChain(future.handleAsync((result, error) -> step.apply(this), executor));
   }

   public final TaskChain continueWithTask(Function<TaskChain, TaskChain> step, Executor executor) {
      return new TaskChain(future.handleAsync((result, error) -> step.apply(this), executor).thenCompose(next -> next.future));
   }
}
