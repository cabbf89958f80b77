// The plainest declaration a library fragment needs.
package unnamed;

public abstract class BaseContinuation implements Resumable {
   public final Resumable completion;

   public BaseContinuation(Resumable completion) {
      this.completion = completion;
   }

   public abstract Object invokeSuspend(Object result);
}
