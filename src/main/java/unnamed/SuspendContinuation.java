package unnamed;

/**
 * Continuation state for a suspending call of {@link SuspendingTask}; the sign bit of
 * {@code label} marks a resumed call.
 */
public final class SuspendContinuation extends ResumableFrame {
   public final SuspendingTask owner;

   public Object state;
   public int label;
   public Object result;
   public SuspendingTask caller;

   public SuspendContinuation(SuspendingTask owner, Resumable completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit tells owner.invoke this is a resumption, not a fresh call. For example, label
      // 1 becomes 0x80000001.
      label |= Integer.MIN_VALUE;
      return owner.invoke(null, this);
   }
}
