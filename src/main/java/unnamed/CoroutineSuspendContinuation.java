/*
 * Resumption frame for SuspendTasks.execute: invokeSuspend saves the result, sets the sign bit of
 * label and calls execute again with this continuation.
 */
package unnamed;

public final class CoroutineSuspendContinuation extends BaseContinuation {
   public Throwable exception;
   public Object result;
   public int label;

   @Override
   public final Object invokeSuspend(Object obj) {
      this.result = obj;
      this.label |= Integer.MIN_VALUE;
      return SuspendTasks.execute(null, null, null, this);
   }

   public CoroutineSuspendContinuation(Resumable continuation) {
      super(continuation);
   }
}
